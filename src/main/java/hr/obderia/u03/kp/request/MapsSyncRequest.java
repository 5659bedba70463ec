/*
 * Uploads the user's reordered maps and then pulls message changes, all in one background request.
 * Maps are numbered by list position before posting, and the personalization the server returns
 * replaces the local maps. Messages changed since the stored last-sync time are then upserted
 * locally. The time saved afterwards is the one taken at the start of the call, so the next sync
 * window begins there. The LAST_SYNC_TIMESTAMP key is shared with MessageSyncRequest.
 */
package hr.obderia.u03.kp.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.MessagePresentation;
import hr.obderia.u03.kp.model.Personalization;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.Response;
import hr.obderia.u03.kp.model.helper.MessagePresentationResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MapsSyncRequest extends AbstractRequest<Response> {

    private final PretinacActivity activity;

    private List<PersonalizedMap> mapList;

    public MapsSyncRequest(PretinacActivity activity, List<PersonalizedMap> mapList) {
        super(Response.class, activity.getCookie(), activity);
        this.activity = activity;
        this.mapList = mapList;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // Captured before any network call, so changes made on the server while this runs fall
        // inside the next sync window.
        long currTimeMillis = System.currentTimeMillis();

        // Ordinals are 1-based: a list of three maps gets 1, 2 and 3 in list order.
        for (int i = 0; i < mapList.size(); i++) {
            PersonalizedMap personalizedMap = mapList.get(i);
            personalizedMap.setOrdinalNumber(i + 1);
        }

        String path = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/maps";
        Personalization personalization = getRestTemplate().postForObject(path, new Personalization(mapList), Personalization.class);
        if (personalization != null) {
            activity.getDatasource().syncMaps(personalization.getPersonalizedMapList());
        }

        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to 0 when no sync has been recorded, which asks for messages since the epoch.
        long lastSync = shPref.getLong(MessageSyncRequest.LAST_SYNC_TIMESTAMP, 0);
        String url = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/messages/all?date=" + lastSync;
        MessagePresentationResponse responseProxy = getRestTemplate().getForObject(url, MessagePresentationResponse.class);
        List<MessagePresentation> messages = responseProxy.getListMessagePresentation();
        Log.i("MessageSyncRequest", "Syncing: " + messages.size() + " message/s since: " + new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss").format(new Date(lastSync)));
        for (MessagePresentation message : messages) {
            activity.getDatasource().insertOrUpdateMessage(message);
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
        // Reached only if every call above succeeded; any exception skips this line and the old
        // timestamp stays.
        editor.putLong(MessageSyncRequest.LAST_SYNC_TIMESTAMP, currTimeMillis).commit();
        // The unread count comes from the message response; personalization is null if the post
        // returned no body.
        return new Response(responseProxy.getUnreadMessages(), personalization, activity.getString(R.string.personalizationSuccessMessage));
    }


}
