/*
 * Reports success without making a network call: loadDataFromNetwork returns HTTP 200 every time,
 * while the constructor still passes the cookie and activity to the base class.
 */
package hr.obderia.u03.kp.request;

import android.app.Activity;

import hr.obderia.u03.kp.PretinacApplication;

import java.net.HttpURLConnection;

public class UserReauthenticationRequest extends AbstractRequest<Integer> {

    private final Activity activity;
    private final PretinacApplication application;

    public UserReauthenticationRequest(Activity activity, String cookie) {
        super(Integer.class, cookie, activity);
        this.activity = activity;
        // The cast requires the activity's application to be a PretinacApplication; otherwise
        // construction throws ClassCastException.
        this.application = (PretinacApplication) activity.getApplication();
    }

    @Override
    public Integer loadDataFromNetwork() throws Exception {
        return HttpURLConnection.HTTP_OK;
    }
}
