/*
 * Registers this installation with the server using the PIN and session cookie, then sets up the
 * local account. The response's personalized maps are synced when its map flag is set. An Android
 * account named after the user is added, with the installation id and oib as extras. saveData
 * makes it active and stores the security level if the account was newly added or a
 * reauthentication message uuid is non-empty. Returns the cookie it was given.
 */
package hr.obderia.u03.kp.request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.mobile.UserInitializeResponse;
import hr.obderia.u03.kp.model.mobile.UserRequestBody;
import hr.obderia.u03.kp.provider.PretinacDatasource;

/**
 * User initialize request
 */
public class UserInitializeRequest extends AbstractRequest<String>{

	private final String cookie;

	private final PretinacApplication application;

	private final char[] pin;

	public UserInitializeRequest(PretinacApplication application, String cookie, char[] pin){
		// Passes the static activity field, so the base class keeps whatever activity the last
		// constructed request stored.
		super(String.class,cookie,activity);
		this.application = application;
		this.cookie = cookie;
		this.pin = pin;

	}

	@Override
	public String loadDataFromNetwork() throws Exception {

		UserRequestBody userRequestBody = new UserRequestBody(pin);
		// The app version is sent as the fixed value "1".
		userRequestBody.setAppVersion("1");
		UserInitializeResponse responseProxy = getRestTemplate().postForObject(
				"https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/user/initialize", userRequestBody, UserInitializeResponse.class);

		// The datasource is obtained from the application context, since this request has no
		// activity field of its own.
		PretinacDatasource datasource =  PretinacDatasource.getInstance(application.getApplicationContext());
		if (responseProxy.getPersonalization() != null && responseProxy.getPersonalization().isMapFlag()) {
			datasource.syncMaps(responseProxy.getPersonalization().getPersonalizedMapList());
		}

		AccountManager accountManager = AccountManager.get(application);
		Account account = new Account(responseProxy.getName(), application.getResources()
				.getString(R.string.account_type));

		Bundle bundle = new Bundle();
		bundle.putString("kp_account_istalation_id", responseProxy.getInstalationId());
		bundle.putString("kp_account_oib", responseProxy.getOib());
		// addAccountExplicitly returns false if the account cannot be added, for example when it
		// already exists. Data is then saved only if the application, reached through the static
		// activity, holds a non-empty reauthentication message uuid.
		if (accountManager.addAccountExplicitly(account, null, bundle)
				|| !((PretinacApplication) activity.getApplication()).getReauthenticationMessageUuid().isEmpty()) {
			saveData(responseProxy,account);
		}

		return cookie;

	}

	/**
	 * Sets the active account and installation id on the application, then overwrites any security
	 * level, such as the default "2" from MessageSyncRequest, with the server's value.
	 */
	private void saveData(UserInitializeResponse responseProxy, Account account) {
		application.setActiveAccount(account);
		application.setInstalationId(responseProxy.getInstalationId());
		SharedPreferences shPref = application.getSharedPreferences("securityLevelPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shPref.edit();
		editor.putString("securityLevel",responseProxy.getSecurityLevel());
		editor.commit();
	}

}
