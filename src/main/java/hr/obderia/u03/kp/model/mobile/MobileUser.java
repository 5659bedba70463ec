/*
 * Describes the user of this mobile installation, with its PIN, installation id, failed-attempt
 * count, security level and app version, linked to a User. It implements Serializable directly
 * rather than extending AbstractEntity, and fixes its own serialVersionUID.
 */
package hr.obderia.u03.kp.model.mobile;

import hr.obderia.u03.kp.model.User;

import java.io.Serializable;

public class MobileUser implements Serializable {

	private static final long serialVersionUID = -7272020110324020865L;

	private String pin;

	private String instalationId;

	/**
	 * Starts at 0, and only the setter changes it.
	 */
	private int failAttemptCount;

	private String securityLevel;

	private String appVersion;

	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getInstalationId() {
		return instalationId;
	}

	public void setInstalationId(String instalationId) {
		this.instalationId = instalationId;
	}

	public int getFailAttemptCount() {
		return failAttemptCount;
	}

	public void setFailAttemptCount(int failAttemptCount) {
		this.failAttemptCount = failAttemptCount;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
