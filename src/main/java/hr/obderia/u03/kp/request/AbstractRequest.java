/*
 * Base for the app's RoboSpice requests to the mailbox service. Each subclass's
 * loadDataFromNetwork builds URLs and calls getRestTemplate, which adds the session cookie given
 * at construction to every connection. The constructor also stores the activity in a static field
 * shared by all requests, so the most recently constructed request decides what that field holds.
 * getSelectedMessagesAsArray turns selected messages into the uuid array that subclasses put into
 * query strings.
 */
package hr.obderia.u03.kp.request;

import android.app.Activity;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import hr.obderia.u03.kp.model.SelectedMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Abstract spice request
 */
public abstract class AbstractRequest<T> extends SpringAndroidSpiceRequest<T> {

	/**
	 * Base path ending in a slash; subclasses append relative paths such as "message/mark/...".
	 */
	protected final static String mainUrl = "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/";

	public static Activity activity;

	private final String cookie;

	protected AbstractRequest(Class<T> clazz, String cookie,
			Activity activity) {
		super(clazz);
		this.cookie = cookie;
		AbstractRequest.activity = activity;
		// DefaultRetryPolicy(1, 2500, 1) means one retry after 2500 ms, with a backoff multiplier
		// of 1 so the delay does not grow.
		setRetryPolicy(new DefaultRetryPolicy(1, 2500, 1));
	}

	@Override
	public RestTemplate getRestTemplate() {
		RestTemplate restTemplate = super.getRestTemplate();

		// Headers are set in prepareConnection after the default setup, so every call made through
		// this template sends the cookie, asks for JSON and requests a closed connection.
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory() {
			@Override
			protected void prepareConnection(HttpURLConnection connection,
					String httpMethod) throws IOException {
				super.prepareConnection(connection, httpMethod);
				connection.setRequestProperty("Cookie", cookie);
				connection.setRequestProperty("Connection", "Close");
				connection.setRequestProperty("Accept",
						"application/json, text/javascript");
			}
		};
		restTemplate.setRequestFactory(requestFactory);
		return restTemplate;
	}

	/**
	 * Keeps list order: element i of the result is the uuid of selectedMessages.get(i). An empty
	 * list gives an empty array.
	 */
	protected String[] getSelectedMessagesAsArray(
			List<SelectedMessage> selectedMessages) {
		String[] uuids = new String[selectedMessages.size()];
		for (int i = 0; i < uuids.length; i++) {
			uuids[i] = selectedMessages.get(i).getUuid();
		}

		return uuids;
	}

}
