/*
 * Sends a login attempt with the PIN and installation id and returns the session cookie. A 200
 * response yields the first Set-Cookie header value. A 203 response raises WrongPinException
 * carrying the failure count from the body. Any other status raises a generic exception.
 */
package hr.obderia.u03.kp.request;

import hr.obderia.u03.kp.model.mobile.UserRequestBody;

import java.net.HttpURLConnection;

import org.springframework.http.ResponseEntity;

public class UserLoginRequest extends AbstractRequest<String> {

	private final char[] pin;
	private final String instalationId;
	
	public UserLoginRequest(String instalationId, char[] pin) {
		// Passes an empty cookie and a null activity, which also sets the shared static activity
		// to null.
		super(String.class, "", null);
		this.instalationId = instalationId;
		this.pin = pin;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		
		ResponseEntity<Integer> entity = getRestTemplate().postForEntity(
				"https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/user/loginAttempt", 
				new UserRequestBody(pin, instalationId), Integer.class);
		
		switch (entity.getStatusCode().value()) {
		case HttpURLConnection.HTTP_OK:
			return entity.getHeaders().get("Set-Cookie").get(0);
		case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
			// The body is the server's count of failed attempts, unboxed into the exception.
			throw new WrongPinException(entity.getBody());
		default:
			throw new Exception("Unknown exception");
		}
	}
	
	/**
	 * Carries the failed-attempt count read from a 203 response.
	 */
	public static class WrongPinException extends Exception{
		
		private int failAttemptCount;
		
		public WrongPinException(int failAttemptCount) {
			super();
			this.failAttemptCount = failAttemptCount;
		}
		
		public int getFailAttemptCount() {
			return failAttemptCount;
		}
	}
}
