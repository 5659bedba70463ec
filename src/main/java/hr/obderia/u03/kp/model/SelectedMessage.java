package hr.obderia.u03.kp.model;

/**
 * A checked message with the values needed to act on it or roll an action back. Two selected
 * messages are equal when their uuids are equal.
 */
public class SelectedMessage extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private final String uuid;
	private String status;
	private String state;
	private boolean highlighted;
	private int mapId;
	private String securityLevel;

	public SelectedMessage(String uuid) {
		this.uuid = uuid;
	}

	public SelectedMessage(String uuid, String status, String state, boolean highlighted, int mapId,
			String securityLevel) {
		this.uuid = uuid;
		this.status = status;
		this.state = state;
		this.highlighted = highlighted;
		this.mapId = mapId;
		this.securityLevel = securityLevel;
	}

	public String getUuid() {
		return uuid;
	}

	public String getStatus() {
		return status;
	}

	public String getState() {
		return state;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public int getMapId() {
		return mapId;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SelectedMessage)) return false;
		return uuid != null ? uuid.equals(((SelectedMessage) o).uuid) : ((SelectedMessage) o).uuid == null;
	}

	@Override
	public int hashCode() {
		return uuid != null ? uuid.hashCode() : 0;
	}

}
