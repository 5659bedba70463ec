/*
 * Start-up checks: with no account, LoginActivity shows the sign-in fragment, loads the sign-in
 * home page into its WebView and keeps the progress layout visible; after registration, the
 * mailbox cookie carries a KPSESSION value.
 */
package hr.obderia.u03.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import hr.obderia.u03.kp.login.NiasFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void withoutAccountTheAppStartsOnTheSignInPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(loginFragment(activity) instanceof NiasFragment);
        WebView webView = loginFragment(activity).getView().findViewById(R.id.nias_webView);
        assertEquals("https://pretinac.gov.hr/KorisnickiPretinac/secure/home/eGradani.html",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginProgressLinearLayout).getVisibility());
    }

    @Test
    public void registrationOpensTheMailbox() throws Exception {
        PretinacActivity activity = register().get();
        assertTrue(activity.getCookie().contains("KPSESSION="));
    }
}
