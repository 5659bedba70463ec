/*
 * Serializable holder for one e-mail address, its confirmation code and an activity marker, all
 * plain strings with no checks; toString comes from AbstractEntity.
 */
package hr.obderia.u03.kp.model;

/**
 * An e-mail class.
 */
public class EMail extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private String eMailAddress;

	private String confirmationCode;

	/**
	 * A String, not a boolean, and null until set.
	 */
	private String eMailActive;

	public String getEMailAddress() {
		return eMailAddress;
	}

	public void setEMailAddress(String eMailAddress) {
		this.eMailAddress = eMailAddress;
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public void setConfirmationCode(String confirmationCode) {
		this.confirmationCode = confirmationCode;
	}

	public String getEMailActive() {
		return eMailActive;
	}

	public void setEMailActive(String eMailActive) {
		this.eMailActive = eMailActive;
	}

}
