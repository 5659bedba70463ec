/*
 * Robolectric tests of the sign-in lifecycle: registering through the sign-in web page and
 * choosing a PIN, later PIN logins, wiping the device after wrong PINs or a rejected installation,
 * logging off, an ended session, and reauthentication for a message that needs a higher credential
 * level. Each test builds a LoginActivity or PretinacActivity with Robolectric and uses waitFor to
 * block on background work. It then checks both sides: the device (accounts of the app's type, the
 * user database file, the stored security level) and the server (installations and sessions).
 * Tests that need an existing account first register and close the mailbox, so the next
 * LoginActivity opens on the PIN pad rather than the sign-in page.
 */
package hr.obderia.u03.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import hr.obderia.u03.kp.login.NiasFragment;
import hr.obderia.u03.kp.message.MessageDetailsFragment;
import hr.obderia.u03.kp.message.MessageListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppHarness {

    /**
     * Accounts of the app's own account type; the tests expect exactly one after registration and
     * none after a wipe.
     */
    private Account[] accounts() {
        return AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
    }

    /**
     * Takes the mailbox through pause, stop and destroy so the next step starts a fresh
     * LoginActivity against the stored account, then returns the installation id the device kept,
     * for later checks against the server.
     */
    private String registerAndClose() throws Exception {
        register().pause().stop().destroy();
        return installationId();
    }

    /**
     * A wipe means all four at once: no account, no user database file, no stored security level,
     * and a server that no longer knows the installation.
     */
    private void assertWiped(String installationId) {
        assertEquals(0, accounts().length);
        assertFalse(app.getDatabasePath("kp.user.database").exists());
        assertNull(securityLevel());
        assertFalse(server.hasInstallation(installationId));
    }

    /**
     * Blocks until the activity reports an error, then returns the error text view; clicking that
     * view hides it, which the tests rely on before their next step.
     */
    private static View errorView(LoginActivity login) {
        waitFor("the error text", () -> login.isError());
        return login.findViewById(R.id.login_error_text_view);
    }

    @Test
    public void registrationChoosesAPinAndCreatesTheAccount() throws Exception {
        // setup() runs create, start and resume; with no account the sign-in page loads and is
        // signed in at level 3, the security level the end of the test expects.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInInWebView(login, "eGradani.html", 3);
        View pad = loginFragment(login).getView();
        assertEquals(app.getString(R.string.pinChoose), text(pad, R.id.pin_fragment_message));

        // The OK button stays disabled until four digits are in: after 1, 2 and 3 it is off, the
        // fourth turns it on, and one delete turns it off again.
        View ok = pad.findViewById(R.id.pin_fragment_ok_button);
        for (String digit : new String[] {"1", "2", "3"}) {
            login.onPinNumButtonClick(digitButton((ViewGroup) pad, digit));
        }
        assertFalse(ok.isEnabled());
        login.onPinNumButtonClick(digitButton((ViewGroup) pad, "4"));
        assertTrue(ok.isEnabled());
        login.onPinDeleteButtonClick(ok);
        assertFalse(ok.isEnabled());

        // A PIN is only accepted after two matching entries: 0000 followed by 9999 does not match,
        // so the pad asks to choose again, and PIN entered twice passes the confirm step.
        typePin(login, "0000");
        typePin(login, "9999");
        assertEquals(app.getString(R.string.pinChooseRetry), text(pad, R.id.pin_fragment_message));
        typePin(login, PIN);
        assertEquals(app.getString(R.string.pinChooseConfirm), text(pad, R.id.pin_fragment_message));
        typePin(login, PIN);
        // The mailbox's cookie must name a session the server holds open.
        PretinacActivity mailbox = handOver(login).get();

        assertEquals(1, accounts().length);
        assertEquals(NAME, accounts()[0].name);
        assertEquals(OIB, AccountManager.get(app).getUserData(accounts()[0], "kp_account_oib"));
        assertTrue(server.hasInstallation(installationId()));
        assertEquals("3", securityLevel());
        assertTrue(server.hasSession(mailbox.getCookie()));
    }

    @Test
    public void pinLoginOpensTheMailboxAndAWrongPinShowsTheTriesLeft() throws Exception {
        registerAndClose();

        // A wrong PIN on the first try leaves two tries, which the pad shows once the error has
        // been dismissed.
        LoginActivity login = pinLogin("1111");
        View error = errorView(login);
        assertEquals(app.getString(R.string.errorOnSplashPin), ((android.widget.TextView) error).getText().toString());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(app.getString(R.string.pinEnter2try), text(loginFragment(login).getView(), R.id.pin_fragment_message));

        // A correct PIN after one wrong try still opens the mailbox.
        typePin(login, PIN);
        PretinacActivity mailbox = handOver(login).get();
        assertTrue(server.hasSession(mailbox.getCookie()));
    }

    @Test
    public void theThirdWrongPinWipesTheDevice() throws Exception {
        String installationId = registerAndClose();

        LoginActivity login = pinLogin("1111");
        // The first wrong PIN came from pinLogin; each pass dismisses the error, checks the tries
        // left (2, then 1) and enters another wrong PIN, so the third failure lands after the
        // loop.
        for (String tryLeft : new String[] {"pinEnter2try", "pinEnter1try"}) {
            errorView(login).performClick();
            // The loop holds string names rather than resource ids, so each is looked up by name
            // in the app's package.
            assertEquals(app.getString(app.getResources().getIdentifier(tryLeft, "string", app.getPackageName())),
                    text(loginFragment(login).getView(), R.id.pin_fragment_message));
            typePin(login, "1111");
        }
        // The error must be on screen before the wipe is checked, since both only show once the
        // third failure has been handled.
        View error = errorView(login);
        assertWiped(installationId);

        // Dismissing this error leads back to the sign-in page, not to the PIN pad.
        error.performClick();
        waitFor("the sign-in screen", () -> loginFragment(login) instanceof NiasFragment);
    }

    @Test
    public void anInstallationTheServerDoesNotKnowIsWiped() throws Exception {
        String installationId = registerAndClose();
        // Resetting the server forgets the installation while the device keeps its account, so
        // even the right PIN gets the no-user error and the device is wiped.
        server.reset();

        LoginActivity login = pinLogin(PIN);
        assertEquals(app.getString(R.string.errorNoUser),
                ((android.widget.TextView) errorView(login)).getText().toString());
        assertWiped(installationId);
    }

    @Test
    public void aForgottenPinWipesAndShowsTheSignInScreen() throws Exception {
        registerAndClose();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Forgetting the PIN asks for confirmation; accepting it removes the account and the
        // stored level and shows the sign-in page.
        loginFragment(login).getView().findViewById(R.id.pin_fragment_forget_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sign-in screen", () -> loginFragment(login) instanceof NiasFragment);
        assertEquals(0, accounts().length);
        assertNull(securityLevel());
    }

    @Test
    public void logOffUninitializesTheDevice() throws Exception {
        PretinacActivity mailbox = register().get();
        String installationId = installationId();
        waitFor("the first sync", () -> !mailbox.isRefreshing());

        // Log off starts LoginActivity with the uninitialize action; the test runs that activity
        // with the same intent, after which the installation, the account and the database are
        // gone.
        shadowOf(mailbox).clickMenuItem(R.id.logoff_menu);
        Intent next = shadowOf(mailbox).getNextStartedActivity();
        assertEquals(LoginActivity.UNINITALIZE_REQUEST_ACTION, next.getAction());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();

        waitFor("the sign-in screen", () -> loginFragment(login) instanceof NiasFragment);
        assertFalse(server.hasInstallation(installationId));
        assertEquals(0, accounts().length);
        assertFalse(app.getDatabasePath("kp.user.database").exists());
    }

    @Test
    public void logOffOfAnInstallationTheServerNoLongerKnowsWipesTheDevice() throws Exception {
        PretinacActivity mailbox = register().get();
        String installationId = installationId();
        waitFor("the first sync", () -> !mailbox.isRefreshing());
        // The server drops the installation while the device still holds it, so logging off ends
        // in the no-user error and the device is wiped anyway.
        server.forget(installationId);

        shadowOf(mailbox).clickMenuItem(R.id.logoff_menu);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(mailbox).getNextStartedActivity()).setup().get();
        View error = errorView(login);
        assertEquals(app.getString(R.string.errorNoUser), ((TextView) error).getText().toString());
        assertWiped(installationId);
        error.performClick();
        waitFor("the sign-in screen", () -> loginFragment(login) instanceof NiasFragment);
    }

    @Test
    public void theSignInScreenRefusesAnInvalidCertificateAndBackKeepsItOnce() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("sign-in screen", () -> loginFragment(login) instanceof NiasFragment);
        WebView webView = loginFragment(login).getView().findViewById(R.id.nias_webView);
        List<String> answers = new ArrayList<>();
        // Calls the WebView client's SSL hook directly with a handler that records its answers and
        // no error object; whatever dialog may appear is accepted, yet exactly one cancel and no
        // proceed must be recorded.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        if (question != null) { // the user says yes to whatever is asked
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("cancel"), answers);

        // Back on the sign-in page must not pop it: one fragment remains and it is still the
        // sign-in fragment.
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, login.getFragmentManager().getFragments().size());
        assertTrue(loginFragment(login) instanceof NiasFragment);
    }

    @Test
    public void backOnTheMessageListLogsOut() throws Exception {
        PretinacActivity mailbox = register().get();
        String cookie = mailbox.getCookie();

        // Back on the message list ends the session on the server and finishes the activity.
        mailbox.onBackPressed();
        waitFor("the logout", () -> !server.hasSession(cookie));
        assertTrue(mailbox.isFinishing());
    }

    @Test
    public void anEndedSessionReturnsToTheSignIn() throws Exception {
        ActivityController<PretinacActivity> controller = register();
        PretinacActivity mailbox = controller.get();
        waitFor("the first sync", () -> !mailbox.isRefreshing());
        // Ending every server session makes the next sync come back unauthenticated.
        server.endSessions();
        Thread.sleep(1100); // the sync's cached answer lasts a second

        // That sync finishes the mailbox, shows the session-timeout toast and starts
        // LoginActivity.
        mailbox.syncMessagesWithServer();
        waitFor("the session timeout", () -> mailbox.isFinishing());
        assertEquals(app.getString(R.string.errorSessionTimeOut), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(mailbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMessageAboveTheLevelIsOpenedAfterReauthentication() throws Exception {
        // Two messages at levels 3 and 2; the list must hold both before an item is clicked.
        server.deliver(OIB, "Porezna uprava", "PU", "Rješenje", "<p>Rješenje</p>", 3);
        server.deliver(OIB, "Grad Zagreb", "GZ", "Obavijest", "<p>Obavijest</p>", 2);
        PretinacActivity mailbox = register().get();
        waitFor("the list", () -> content(mailbox) instanceof MessageListFragment
                && ((MessageListFragment) content(mailbox)).getListAdapter().getCount() == 2);
        ListView list = ((MessageListFragment) content(mailbox)).getListView();

        // Position 1 turns out to be the level 3 message, as the details opened at the end show;
        // opening it asks a question, and yes starts LoginActivity with the reauthentication
        // action, whose page is loaded with minAuthnLevel=3.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reauthentication = shadowOf(mailbox).getNextStartedActivity();
        assertEquals(LoginActivity.REAUTHENTICATION_REQUEST_ACTION, reauthentication.getAction());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, reauthentication).setup().get();
        waitFor("sign-in screen", () -> loginFragment(login) instanceof NiasFragment);
        assertTrue(shadowOf((WebView) loginFragment(login).getView().findViewById(R.id.nias_webView)).getLastLoadedUrl()
                .endsWith("/reauth.html?minAuthnLevel=3"));

        // Signing in again at level 3 hands over to a new mailbox that opens the chosen message's
        // details directly, and the stored security level becomes 3.
        signInInWebView(login, "reauth.html?minAuthnLevel=3", 3);
        PretinacActivity reopened = handOver(login).get();
        waitFor("the message details", () -> content(reopened) instanceof MessageDetailsFragment
                && "Rješenje".contentEquals(((TextView) reopened.findViewById(R.id.message_details_subject)).getText()));
        assertEquals("3", securityLevel());
    }
}
