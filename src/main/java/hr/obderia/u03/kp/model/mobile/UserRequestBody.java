/*
 * Request payload that identifies a mobile installation, optionally with a PIN, a push
 * registration id and an app version. Each constructor fills only the fields it names and leaves
 * the rest null.
 */
package hr.obderia.u03.kp.model.mobile;

import hr.obderia.u03.kp.model.AbstractEntity;

public class UserRequestBody extends AbstractEntity {

	private static final long serialVersionUID = 1317128892511181020L;
	
	/**
	 * Kept as a char array, and the constructors, getter and setter all pass the same array
	 * reference, so changes to the array show through.
	 */
	private char[] pin;
	private String instalationId;
	private String registartionId;
	private String appVersion;
	
	public UserRequestBody() {
		super();
	}
	
	public UserRequestBody(char[] pin) {
		super();
		this.pin = pin;
	}
	
	public UserRequestBody(String instalationId) {
		super();
		this.instalationId = instalationId;
	}

	public UserRequestBody(char[] pin, String instalationId) {
		super();
		this.pin = pin;
		this.instalationId = instalationId;
	}

	/**
	 * GoogleCloudMessagingHandler.register sends this form with the push token, while unregister
	 * sends the installation-id-only form and leaves registartionId null.
	 */
	public UserRequestBody(String instalationId, String registartionId) {
		super();
		this.instalationId = instalationId;
		this.registartionId = registartionId;
	}

	public char[] getPin() {
		return pin;
	}
	
	public void setPin(char[] pin) {
		this.pin = pin;
	}
	
	public String getInstalationId() {
		return instalationId;
	}
	
	public void setInstalationId(String installationId) {
		this.instalationId = installationId;
	}

	public String getRegistartionId() {
		return registartionId;
	}

	public void setRegistartionId(String registartionId) {
		this.registartionId = registartionId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
