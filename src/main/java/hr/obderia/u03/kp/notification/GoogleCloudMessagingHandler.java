/*
 * Registers and unregisters this installation for push messages with the server, and caches the
 * resulting token. register runs only when Google Play services are available and no token is
 * cached for the current app version; it then fetches a Firebase instance-id token on a RoboSpice
 * request, posts it with the installation id and caches it. unregister posts the installation id
 * alone and clears the cache. The token and app version sit together in package-named shared
 * preferences, and the request listeners flip the push-notification preference when a request
 * fails.
 */
package hr.obderia.u03.kp.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.mobile.UserRequestBody;
import hr.obderia.u03.kp.request.AbstractRequest;

import org.apache.commons.lang3.BooleanUtils;

public class GoogleCloudMessagingHandler {

    /**
     * Request code passed to the error dialog, so the activity can tell that dialog's result
     * apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    private static final String TAG = "GoogleCloudMessagingHandler";
    /**
     * Keys in the package-named preferences. The token counts only while the stored app version
     * equals the running one.
     */
    private static final String GCM_REG_ID_KEY = "kp.gcm.registration.id";
    private static final String GCM_APP_VERSION_KEY = "kp.gcm.app.version";

    public static void register(PretinacActivity activity) {

        if (checkPlayServices(activity)) {

            // Read on the calling thread before the request starts, and final so that the
            // anonymous request can use it.
            final String instalationId = ((PretinacApplication) activity.getApplication()).getInstalationId();
            // Empty when nothing is cached or the app version changed since caching. A non-empty
            // id means this version is already registered, so nothing is sent.
            String registrationId = getRegistrationId(activity);

            if (registrationId.isEmpty()) {

                // Inside the request below, "activity" would name AbstractRequest's static field.
                final PretinacActivity finalActivity = activity;
                finalActivity.getSpiceManager()
                        .execute(new AbstractRequest<String>(String.class, finalActivity.getCookie(), null) {

                                     @Override
                                     public String loadDataFromNetwork() throws Exception {

                                         // The token is awaited on this request's own thread, so the
                                         // post below runs off the main thread, and a failed token
                                         // fetch, a failed post or a refusal reaches the failure
                                         // listener. Nothing is stored then, so the next register
                                         // call tries again.
                                         String registerationId = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
                                         Log.i("TESTGCM", "instalationId: " + instalationId + " registrationId: " + registerationId);
                                         // BooleanUtils.isFalse is true only for FALSE, so a null
                                         // answer counts as accepted.
                                         if (BooleanUtils.isFalse(getRestTemplate().postForObject("https://mailbox.example/KorisnickiPretinac/mobile/secure/home/user/gcm",
                                                 new UserRequestBody(instalationId, registerationId), Boolean.class))) {
                                             throw new SpiceException("Fail to register user.");
                                         }
                                         // Reached only when the server did not answer FALSE, so a
                                         // refused token is never cached.
                                         storeRegistrationId(finalActivity, registerationId);

                                         // The returned text is only logged by
                                         // OnGCMRegisterRequestListener.
                                         return finalActivity.getString(R.string.gcm_user_register);
                                     }
                                 },
                                new OnGCMRegisterRequestListener(finalActivity));
            }
        } else {

            Log.e(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Unlike register, runs without checking Play services or the cached token, so it posts even
     * when nothing is cached.
     */
    public static void unregister(final PretinacActivity activity) {

        activity.getSpiceManager()
                .execute(new AbstractRequest<String>(String.class, activity.getCookie(), activity) {
                             @Override
                             public String loadDataFromNetwork() throws Exception {

                                 // Read inside loadDataFromNetwork, on the request's own thread.
                                 final String installationId = ((PretinacApplication) activity.getApplication()).getInstalationId();

                                 // The body carries only the installation id, with registartionId
                                 // left null, whereas register posts to the same path with both
                                 // set. As in register, only a FALSE answer counts as a refusal.
                                 if (BooleanUtils.isFalse(getRestTemplate().postForObject("https://mailbox.example/KorisnickiPretinac/mobile/secure/home/user/gcm",
                                         new UserRequestBody(installationId), Boolean.class))) {
                                     throw new SpiceException("Fail to unregister user.");
                                 }

                                 // Writing a null string removes the token key, so the next
                                 // register call finds no cached token and registers again.
                                 storeRegistrationId(activity, null);
                                 return activity.getString(R.string.gcm_user_unregister);
                             }
                         },
                        new OnGCMUnregisterRequestListener(activity));
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable problem shows the Play
     * services error dialog and still returns false, so register does nothing on that call.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the cached token only when it was saved under the running app version; otherwise it
     * returns an empty string, not null.
     */
    private static String getRegistrationId(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(GCM_REG_ID_KEY, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(GCM_APP_VERSION_KEY, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    // get application version
    private static int getAppVersion(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Writes token and app version together with commit, which writes synchronously. In register
     * this runs on the request thread.
     */
    private static void storeRegistrationId(Activity activity, String registrationId) {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(activity);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_REG_ID_KEY, registrationId);
        editor.putInt(GCM_APP_VERSION_KEY, appVersion);
        editor.commit();
    }


    private static class OnGCMUnregisterRequestListener implements RequestListener<String> {

        private final Activity activity;

        public OnGCMUnregisterRequestListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onRequestFailure(SpiceException e) {

            Log.e(TAG, "Fail to connect GCM service", e);
            Toast.makeText(activity, "Greška prilikom odjave notifikacija.", Toast.LENGTH_SHORT).show();
            // Sets the push preference back to true after a failed unregister, so
            // GcmBroadcastReceiver, which reads the same key, keeps showing notifications.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putBoolean(activity.getString(R.string.pushNotificationKey), true).commit();
        }

        @Override
        public void onRequestSuccess(String result) {
            Log.i(TAG, result);
        }
    }

    private static class OnGCMRegisterRequestListener implements RequestListener<String> {

        private final Activity activity;

        public OnGCMRegisterRequestListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onRequestFailure(SpiceException e) {

            Log.e(TAG, "Fail to connect GCM service", e);
            Toast.makeText(activity, "Greška prilikom registriranja notifikacija", Toast.LENGTH_SHORT).show();
            // A failed registration turns the push preference off, the mirror of the unregister
            // failure. The cached token stays empty, so a later register call tries again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putBoolean(activity.getString(R.string.pushNotificationKey), false).commit();
        }

        @Override
        public void onRequestSuccess(String result) {
            // Success only logs the text returned by the request.
            Log.i(TAG, result);
        }
    }
}
