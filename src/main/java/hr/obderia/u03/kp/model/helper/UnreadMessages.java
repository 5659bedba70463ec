/*
 * Accumulates unread-message counts per folder and per map id. Each count starts at zero and
 * changes only through the addTo methods.
 */
package hr.obderia.u03.kp.model.helper;

import hr.obderia.u03.kp.model.AbstractEntity;

import java.util.HashMap;
import java.util.Map;

public class UnreadMessages extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	private int inbox;
	private int archived;
	private int trash;
	private int highlighted;
	private Map<Integer, Integer> map = new HashMap<Integer, Integer>();

	public int getInbox() {
		return inbox;
	}

	public void addToInbox(int inbox) {
		this.inbox += inbox;
	}

	public int getArchived() {
		return archived;
	}

	public void addToArchived(int archived) {
		this.archived += archived;
	}

	public int getTrash() {
		return trash;
	}

	public void addToTrash(int trash) {
		this.trash += trash;
	}

	public int getHighlighted() {
		return highlighted;
	}

	public void addToHighlighted(int highlighted) {
		this.highlighted += highlighted;
	}

	public Map<Integer, Integer> getMap() {
		return map;
	}

	public void setMap(Map<Integer, Integer> map) {
		this.map = map;
	}

	/**
	 * Adds to the running total for a map id and treats a missing id as zero: addToMap(3, 2) then
	 * addToMap(3, 5) leaves 7 under key 3, and a negative quantity lowers it.
	 */
	public void addToMap(int mapId, int quantity) {
		int currentQuantity = map.containsKey(mapId) ? map.get(mapId) : 0;
		map.put(mapId, (currentQuantity + quantity));
	}

}
