/*
 * Helpers for downloads made with HttpURLConnection. getConnectionInputStream opens a GET carrying
 * a cookie and a JSON accept header and returns the response body stream for the caller to read
 * and close. usePlatformTrustManagers replaces the process-wide default socket factory of
 * HttpsURLConnection, so it affects each HTTPS connection opened after it runs. VERIFY_AS_PLATFORM
 * hands hostname checks to the default verifier captured at class load.
 */
package hr.obderia.u03.kp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class DownloadUtils {

    /**
     * Captured once when the class loads, so a later change to the default verifier does not reach
     * VERIFY_AS_PLATFORM.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    public static final HostnameVerifier VERIFY_AS_PLATFORM = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_VERIFIER.verify(hostname, session);
        }
    };

    public static InputStream getConnectionInputStream(String urlRequest,
                                                       String cookie) throws IOException {
        URL url = new URL(urlRequest);
        HttpURLConnection connection = null;
        // The protocol test ignores case, so HTTPS and https both take the HttpsURLConnection
        // cast.
        if (url.getProtocol().toLowerCase().equals("https")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        // Prepare GET
        connection.addRequestProperty("Cookie", cookie);
        connection.addRequestProperty("Accept", "application/json, text/javascript");
        connection.setRequestMethod("GET");
        // Nothing is written, so the request stays a GET; getInputStream below sends it and throws
        // IOException for error statuses.
        connection.setDoOutput(false);

        // Get the server's response
        return connection.getInputStream();
    }

    public static void usePlatformTrustManagers() {
        // Install the platform's trust managers
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // Any failure is only logged, leaving the previous default socket factory in place.
            e.printStackTrace();
        }

    }
}
