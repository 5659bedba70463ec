/*
 * Runs a message sync: downloads the message list, upserts each message locally, then reloads the
 * user's maps and records the sync time. The constructor shows a notice whenever no security level
 * is stored. loadDataFromNetwork then stores the default level "2" before any network call, so
 * later constructions skip the notice. The returned Response carries the unread count and the
 * fetched personalization. LAST_SYNC_TIMESTAMP is shared with MapsSyncRequest.
 */
package hr.obderia.u03.kp.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.MessagePresentation;
import hr.obderia.u03.kp.model.Personalization;
import hr.obderia.u03.kp.model.Response;
import hr.obderia.u03.kp.model.helper.MessagePresentationResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Request for message data synchronization
 */
public class MessageSyncRequest extends AbstractRequest<Response> {

    public static final String REQUEST_KEY = "MessageSyncRequest";

    /**
     * Key in the package-named preferences file that holds the time in milliseconds at which the
     * last sync started.
     */
    public static final String LAST_SYNC_TIMESTAMP = "kp_last_sync_timestamp";

    private final PretinacActivity activity;

    public MessageSyncRequest(PretinacActivity activity) {
        super(Response.class, activity.getCookie(), activity);
        this.activity = activity;
        // Builds and shows a dialog, so the request has to be constructed on the UI thread.
        showAlertNewAppVersion(activity);
    }

    private void showAlertNewAppVersion(PretinacActivity activity) {
        // Reads through the field, which the constructor sets just before this call.
        SharedPreferences shPref = this.activity.getSharedPreferences("securityLevelPreferences", Context.MODE_PRIVATE);
        if (!shPref.contains("securityLevel")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.headerNewApp);
            alertDialogBuilder.setMessage(R.string.bodyNewApp);
            alertDialogBuilder.show();
        }
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        long currTimeMillis = System.currentTimeMillis();

        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Read here for the log line below.
        long lastSync = shPref.getLong(LAST_SYNC_TIMESTAMP, 0);
        SharedPreferences securityLevelPreferences = activity.getSharedPreferences("securityLevelPreferences", Context.MODE_PRIVATE);

        // Writes "2" only when no level exists yet, so a level saved by UserInitializeRequest is
        // kept.
        if (!securityLevelPreferences.contains("securityLevel")) {
            SharedPreferences.Editor editorSecurity = securityLevelPreferences.edit();
            editorSecurity.putString("securityLevel", "2");
            editorSecurity.commit();
        }

        String url = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/messages/all?date=000000";
        MessagePresentationResponse responseProxy = getRestTemplate().getForObject(url,
                MessagePresentationResponse.class);
        List<MessagePresentation> messages = responseProxy.getListMessagePresentation();
        Log.i("MessageSyncRequest", "Syncing: " + messages.size() + " message/s since: " + new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss").format(new Date(lastSync)));
        for (MessagePresentation message : messages) {
            activity.getDatasource().insertOrUpdateMessage(message);
        }

        // Folder listeners are notified only when at least one message came back.
        if (messages.size() > 0) {
            activity.notifyChangeInCurentFolder();
        }

        // reload maps after each message sync
        String urlPersonalization = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/maps";
        // Maps are fetched after messages, so a failure here also skips saving the timestamp.
        Personalization personalization = getRestTemplate().getForObject(urlPersonalization, Personalization.class);
        if (personalization != null) {
            activity.getDatasource().syncMaps(personalization.getPersonalizedMapList());
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
        // currTimeMillis was captured before the first call, so the stored time marks the start of
        // this sync.
        editor.putLong(LAST_SYNC_TIMESTAMP, currTimeMillis).commit();

        return new Response(responseProxy.getUnreadMessages(), personalization);
    }

}
