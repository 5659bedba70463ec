/*
 * Unregisters this installation on the server, then wipes local user data. That covers the Android
 * account, both preference files, the user database, and the application's installation id, active
 * account and saved PIN. Local cleanup runs only after the post returns, so if the post throws,
 * nothing local is removed. Returns HTTP 200 when done.
 */
package hr.obderia.u03.kp.request;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.model.mobile.UserRequestBody;

import java.net.HttpURLConnection;

/**
 * User uninitialize request
 */
public class UserUninitalizeRequest extends AbstractRequest<Integer> {

    private final Activity activity;
    private final PretinacApplication application;

    public UserUninitalizeRequest(Activity activity, String cookie) {
        super(Integer.class, cookie, activity);
        this.activity = activity;
        this.application = (PretinacApplication) activity.getApplication();
    }

    @Override
    public Integer loadDataFromNetwork() throws Exception {

        // The body carries only the installation id, so it must be built before
        // setInstalationId(null) below.
        UserRequestBody requestBodyProxy = new UserRequestBody(application.getInstalationId());

        getRestTemplate()
                .postForObject(
                        "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/user/uninitialize",
                        requestBodyProxy, Integer.class);

        AccountManager accountManager = AccountManager.get(application);
        // No callback or handler is given, so removal finishes asynchronously and its result is
        // not awaited.
        accountManager.removeAccount(application.getActiveAccount(), null, null);
        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
        // Clearing the package-named file drops LAST_SYNC_TIMESTAMP, so a later sync starts from
        // 0.
        editor.clear().commit();
        SharedPreferences shPref = application.getSharedPreferences("securityLevelPreferences", Context.MODE_PRIVATE);
        editor = shPref.edit();
        editor.clear();
        editor.commit();
        application.deleteDatabase("kp.user.database");

        application.setInstalationId(null);
        application.setActiveAccount(null);
        application.setSavedPin(null);
        return HttpURLConnection.HTTP_OK;
    }
}
