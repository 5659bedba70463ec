/*
 * Keeps state for the life of the app process that several screens share: the active account, the
 * installation id, a saved PIN and a pending message to open after reauthentication.
 */
package hr.obderia.u03.kp;

import android.accounts.Account;
import android.app.Application;

public class PretinacApplication extends Application {

	private Account activeAccount;
	/**
	 * Set together and cleared together; PretinacActivity opens that message once the stored
	 * security level reaches the minimum.
	 */
	private String reauthenticationMessageUuid, reauthenticationMinSecurityLevel;
	private String instalationId;

	/**
	 * Held as the array it was given; the getter returns that same array.
	 */
	private char[] savedPin;

	public String getReauthenticationMinSecurityLevel() {
		return reauthenticationMinSecurityLevel;
	}

	public void setReauthenticationMinSecurityLevel(String reauthenticationMinSecurityLevel) {
		this.reauthenticationMinSecurityLevel = reauthenticationMinSecurityLevel;
	}

	public String getReauthenticationMessageUuid() {
		return reauthenticationMessageUuid;
	}

	public void setReauthenticationMessageUuid(String reauthenticationMessageUuid) {
		this.reauthenticationMessageUuid = reauthenticationMessageUuid;
	}

	public char[] getSavedPin() {
		return savedPin;
	}

	public void setSavedPin(char[] savedPin) {
		this.savedPin = savedPin;
	}

	public void setActiveAccount(Account activeAccount) {
		this.activeAccount = activeAccount;
	}

	public Account getActiveAccount() {
		return activeAccount;
	}

	public void setInstalationId(String instalationId) {
		this.instalationId = instalationId;
	}

	public String getInstalationId() {
		return instalationId;
	}

}
