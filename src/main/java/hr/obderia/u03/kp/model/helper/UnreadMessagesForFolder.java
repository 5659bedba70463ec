/*
 * Holds one unread count for a folder given as a string, along with a map id and a highlighted
 * flag that is also kept as a string.
 */
package hr.obderia.u03.kp.model.helper;

import hr.obderia.u03.kp.model.AbstractEntity;

public class UnreadMessagesForFolder extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	private String folder;
	/**
	 * Both ints default to 0 and both strings to null until their setters run.
	 */
	private int numOfUnreadMessages;
	private int mapId;
	private String highlighted;

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public int getNumOfUnreadMessages() {
		return numOfUnreadMessages;
	}

	public void setNumOfUnreadMessages(int numOfUnreadMessages) {
		this.numOfUnreadMessages = numOfUnreadMessages;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public String getHighlighted() {
		return highlighted;
	}

	public void setHighlighted(String highlighted) {
		this.highlighted = highlighted;
	}
	
}
