package hr.obderia.u03.kp.model;

/**
 * The sender of a message: a full name and a short name for the list.
 */
public class Sender extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private String name;

	private String shortName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

}
