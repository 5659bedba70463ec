package hr.obderia.u03.kp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hr.obderia.u03.kp.login.NiasFragment;
import hr.obderia.u03.kp.provider.PretinacDatasource;
import hr.obderia.u03.kp.service.GsonService;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mailbox.stub.MailboxServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the tests: the mailbox stand-in, RoboSpice's service bound as Android binds
 * it, and a browser played on the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String OIB = "12345678901";
    protected static final String NAME = "Ana Horvat";
    protected static final String PIN = "2468";

    protected MailboxServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = MailboxServer.start();
        app = RuntimeEnvironment.getApplication();
        PretinacDatasource.removeInstance();
        // a new process: no selection, no file provider roots in an earlier test's folders, and no
        // receivers of an earlier test's screens
        ((Map<?, ?>) staticField(PretinacActivity.class, "selectedMessagesMap").get(null)).clear();
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
        GsonService service = Robolectric.buildService(GsonService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GsonService.class),
                service.onBind(new Intent(app, GsonService.class)));
        // as on Android, unbinding tells the connection nothing
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private static Field staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper, with short pauses for the background threads, until the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Fragment loginFragment(LoginActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.login_activity_fragment_container);
    }

    /**
     * Plays the browser: fetches the sign-in page, keeps its session cookie for the mailbox and
     * reports the landing page to the sign-in WebView.
     */
    protected void signInInWebView(LoginActivity activity, String page, int level) throws Exception {
        waitFor("sign-in screen", () -> loginFragment(activity) instanceof NiasFragment);
        WebView webView = loginFragment(activity).getView().findViewById(R.id.nias_webView);
        String separator = page.contains("?") ? "&" : "?";
        HttpURLConnection connection = (HttpURLConnection) new URL(MailboxServer.SIGN_IN_URL + page + separator
                + "oib=" + OIB + "&name=" + NAME.replace(" ", "%20") + "&level=" + level).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertTrue(connection.getResponseCode() == 302);
        String landing = connection.getHeaderField("Location");
        CookieManager.getInstance().setCookie(landing, connection.getHeaderField("Set-Cookie"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, landing, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the PIN pad's digits, then OK.
     */
    protected static void typePin(LoginActivity activity, String pin) {
        View pad = loginFragment(activity).getView();
        for (char digit : pin.toCharArray()) {
            digitButton((ViewGroup) pad, String.valueOf(digit)).performClick();
        }
        pad.findViewById(R.id.pin_fragment_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Button digitButton(ViewGroup group, String digit) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                Button found = digitButton((ViewGroup) child, digit);
                if (found != null) {
                    return found;
                }
            } else if (child instanceof Button && digit.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        return null;
    }

    /**
     * Waits for LoginActivity to hand over to PretinacActivity and starts that as Android would.
     */
    protected static ActivityController<PretinacActivity> handOver(LoginActivity activity) {
        waitFor("PretinacActivity to start", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(PretinacActivity.class, next).setup();
    }

    /**
     * A PIN login on a device that has the account.
     */
    protected static LoginActivity pinLogin(String pin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typePin(login, pin);
        return login;
    }

    /**
     * The fragment that an activity of the app shows in its content frame.
     */
    protected static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected String installationId() {
        AccountManager accounts = AccountManager.get(app);
        return accounts.getUserData(accounts.getAccountsByType(app.getString(R.string.account_type))[0], "kp_account_istalation_id");
    }

    /**
     * The security level of the signed-in credential, as the app stores it.
     */
    protected String securityLevel() {
        return app.getSharedPreferences("securityLevelPreferences", 0).getString("securityLevel", null);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Registration from an empty device: sign-in, PIN chosen twice, the mailbox opened.
     */
    protected ActivityController<PretinacActivity> register() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInInWebView(login, "eGradani.html", 2);
        typePin(login, PIN);
        typePin(login, PIN);
        return handOver(login);
    }
}
