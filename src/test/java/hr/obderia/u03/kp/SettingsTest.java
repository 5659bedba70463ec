/*
 * Tests for the settings screen, push notifications, the about screen and the instructions
 * download. push plays the push service: it builds the intent the app's declared receiver handles
 * and calls that receiver directly. announced reads the app's notification by its id.
 * openFromNotification signs in through LoginActivity, because a signed-out activity opened from
 * the notification hands over to sign-in. Push registration is checked in three places that must
 * agree: the fake server's token for the installation, the token stored in the app's own
 * preferences, and the push checkbox setting.
 */
package hr.obderia.u03.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import hr.obderia.u03.kp.fragment.AboutFragment;
import hr.obderia.u03.kp.fragment.SettingsFragment;
import hr.obderia.u03.kp.message.MessageDetailsFragment;
import hr.obderia.u03.kp.message.MessageListFragment;
import hr.obderia.u03.kp.model.Message;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppHarness {

    private PretinacActivity mailbox;

    private SettingsFragment openSettings() {
        shadowOf(mailbox).clickMenuItem(R.id.settings_menu);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) content(mailbox);
    }

    private static String token() {
        // The current Firebase instance token, the one the app should register with the server.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    private String storedToken() {
        // The registration id is kept in the package-named preferences file; null means the app
        // holds no registration.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("kp.gcm.registration.id", null);
    }

    private int listed() {
        // Returns -1 when the content is not the list, which keeps it apart from an empty list.
        return content(mailbox) instanceof MessageListFragment ? ((MessageListFragment) content(mailbox)).getListAdapter().getCount() : -1;
    }

    /**
     * Plays the push service: the message's announcement goes to whichever receiver the app declared.
     */
    private void push(String oib, Message message) throws Exception {
        // The extras follow the push payload: sender and subject URL-encoded in UTF-8, the date as
        // milliseconds, and the attachment flag as "1" or "0".
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("kp_message_oib", oib)
                .putExtra("kp_message_uuid", message.getMessageUuid())
                .putExtra("kp_message_sender", URLEncoder.encode(message.getSender().getShortName(), "UTF-8"))
                .putExtra("kp_message_subject", URLEncoder.encode(message.getSubject(), "UTF-8"))
                .putExtra("kp_message_date", String.valueOf(message.getReceiveTime().getTime()))
                .putExtra("kp_message_attachment_flag", message.isAttachmentFlag() ? "1" : "0")
                .putExtra("kp_message_security_level", message.getSecurityLevel());
        // Exactly one receiver must be declared for this action; it is then created by class name
        // and given the intent directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, push);
        // Runs whatever the receiver posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification announced() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing has been posted under this id.
        return shadowOf(notifications).getNotification(30071988);
    }

    @Test
    public void settingsShowPushRingtoneVibrationAndPersonalization() throws Exception {
        mailbox = register().get();
        SettingsFragment settings = openSettings();

        CheckBoxPreference push = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pushNotificationKey));
        // Push is on and enabled by default, and vibration is off.
        assertTrue(push.isChecked());
        assertTrue(push.isEnabled());
        assertFalse(((CheckBoxPreference) settings.findPreference(app.getString(R.string.pushNotificationVibrationKey))).isChecked());
        assertNotNull(settings.findPreference(app.getString(R.string.personalizationEditKey)));
        assertEquals("Postavke", ((TextView) mailbox.getActionBar().getCustomView()
                .findViewById(R.id.action_bar_subtitle)).getText().toString());

        // An empty ringtone value stands for no sound, and the summary follows the stored value
        // without reopening Settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pushNotificationRingtoneKey), "").commit();
        assertEquals("Bešumno", settings.findPreference(app.getString(R.string.pushNotificationRingtoneKey)).getSummary());
    }

    @Test
    public void pushIsRegisteredAtTheFirstStartAndFollowsTheSetting() throws Exception {
        mailbox = register().get();
        // The first start registers the token without any action in Settings.
        waitFor("the push registration", () -> token().equals(server.pushToken(installationId())));
        assertEquals(token(), storedToken());

        CheckBoxPreference push = (CheckBoxPreference) openSettings().findPreference(app.getString(R.string.pushNotificationKey));
        push.setChecked(false);
        // Turning push off removes the token on the server and locally.
        waitFor("the push unregistration", () -> server.pushToken(installationId()) == null && storedToken() == null);
        push.setChecked(true);
        waitFor("the push registration", () -> token().equals(server.pushToken(installationId())) && token().equals(storedToken()));

        // With sessions ended, server calls fail, so the unregistration cannot succeed.
        server.endSessions();
        push.setChecked(false);
        // the setting turned back on, while the box shows push off, unregisters once more
        waitFor("two failures", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Greška prilikom odjave notifikacija.", ShadowToast.getTextOfLatestToast());
        // After the failure the setting stays on and the server still holds the token.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pushNotificationKey), false));
        assertEquals(token(), server.pushToken(installationId()));
    }

    @Test
    public void aRefusedOrFailedPushRegistrationTurnsTheSettingOff() throws Exception {
        mailbox = register().get();
        waitFor("the push registration", () -> token().equals(storedToken()));
        CheckBoxPreference push = (CheckBoxPreference) openSettings().findPreference(app.getString(R.string.pushNotificationKey));
        push.setChecked(false);
        waitFor("the push unregistration", () -> storedToken() == null);
        String failure = "Greška prilikom registriranja notifikacija";

        // The server no longer knows the installation, so it refuses the registration.
        server.forget(installationId());
        push.setChecked(true);
        // the box still shows push on, so the setting turned off registers once more
        waitFor("two refusals", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // Nothing is stored and the setting ends up off.
        assertNull(storedToken());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pushNotificationKey), true));

        push.setChecked(false);
        server.endSessions();
        push.setChecked(true);
        // Ended sessions make the next attempt fail as well; the count of 4 includes the two
        // earlier toasts.
        waitFor("two failures", () -> ShadowToast.shownToastCount() == 4);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pushNotificationKey), true));
    }

    @Test
    public void anIncomingPushIsStoredListedAndAnnounced() throws Exception {
        mailbox = register().get();
        // The first sync must finish empty so the pushes are the only messages in the list.
        waitFor("the empty inbox", () -> listed() == 0 && !mailbox.isRefreshing());
        Message first = server.deliver(OIB, "Porezna uprava", "PU", "Rješenje o porezu", "<p>Rješenje</p>", 2);
        Message second = server.deliver(OIB, "Grad Zagreb", "GZ", "Komunalna naknada", "<p>Naknada</p>", 2, "uplatnica.pdf");

        push(OIB, first);
        waitFor("the pushed message in the open list", () -> listed() == 1);
        // A pushed message is stored locally as unread, state "N".
        assertEquals("N", mailbox.getDatasource().getMessage(first.getMessageUuid()).getState());
        Notification single = announced();
        // A single message is announced with its sender short name as title and its subject as
        // text.
        assertEquals("PU", single.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rješenje o porezu", single.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(single.contentIntent).getSavedIntent();
        // Tapping a single announcement opens that message's details by uuid.
        assertEquals(PretinacActivity.OPEN_MESSAGE_DEATILS_ACTION, opens.getAction());
        assertEquals(first.getMessageUuid(), opens.getStringExtra("message_uuid_key"));

        push(OIB, second);
        // The repeated push for the same message adds no row and is not counted again, so the list
        // and the notification number both stay at 2.
        push(OIB, second);
        waitFor("the second pushed message", () -> listed() == 2);
        Notification set = announced();
        assertEquals(2, set.number);
        // With more than one message, tapping opens the list instead of one message.
        assertEquals(PretinacActivity.OPEN_MESSAGES_ACTION, shadowOf(set.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void aPushForAnotherCitizenOrWithPushOffIsIgnored() throws Exception {
        mailbox = register().get();
        waitFor("the empty inbox", () -> listed() == 0 && !mailbox.isRefreshing());
        Message message = server.deliver(OIB, "Porezna uprava", "PU", "Rješenje", "<p>Rješenje</p>", 2);

        // A push for another OIB is ignored, and so is one arriving while the push setting is off.
        push("98765432109", message);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pushNotificationKey), false).commit();
        push(OIB, message);
        assertEquals(0, listed());
        assertNull(announced());
    }

    @Test
    public void theNotificationOpensItsMessageAfterSignInOrTheInboxAboveTheLevel() throws Exception {
        // The registered activity is destroyed, so the next opening starts signed out.
        register().pause().stop().destroy();
        Message decision = server.deliver(OIB, "Porezna uprava", "PU", "Rješenje", "<p>Rješenje</p>", 2);
        push(OIB, decision);

        ActivityController<PretinacActivity> opened = openFromNotification();
        mailbox = opened.get();
        // After sign-in the notification's intent leads to the pushed message's details.
        waitFor("the message", () -> content(mailbox) instanceof MessageDetailsFragment
                && "Rješenje".contentEquals(((TextView) mailbox.findViewById(R.id.message_details_subject)).getText()));
        opened.pause().stop().destroy();

        // Level 3 is above the registered level 2, so the notification opens the inbox with both
        // messages instead of the details.
        Message secret = server.deliver(OIB, "Porezna uprava", "PU", "Ovrha", "<p>Ovrha</p>", 3);
        push(OIB, secret);
        mailbox = openFromNotification().get();
        waitFor("the inbox", () -> listed() == 2);
    }

    private ActivityController<PretinacActivity> openFromNotification() {
        // without a session it hands over to sign-in and finishes in onCreate, where Android stops
        PretinacActivity signedOut = Robolectric.buildActivity(PretinacActivity.class,
                shadowOf(announced().contentIntent).getSavedIntent()).create().get();
        // The signed-out activity asks for LoginActivity, which carries the notification's intent
        // through sign-in.
        Intent signIn = shadowOf(signedOut).getNextStartedActivity();
        assertTrue(signedOut.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        typePin(login, PIN);
        return handOver(login);
    }

    @Test
    public void aboutShowsTheVersionTermsRateAndFeedback() throws Exception {
        mailbox = register().get();
        shadowOf(mailbox).clickMenuItem(R.id.about_menu);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(mailbox) instanceof AboutFragment);
        // The version line combines the version name and the version code.
        assertEquals("Verzija: 1.0 ( 1 )", text(content(mailbox).getView(), R.id.about_version));

        content(mailbox).getView().findViewById(R.id.about_terms_and_conditions).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // The terms dialog shows the raw resource file word for word.
        String expected = new String(Files.readAllBytes(new File("src/main/res/raw/terms_and_conditions.txt").toPath()), "UTF-8");
        assertEquals(expected, shadowOf(terms).getMessage().toString());

        // With activity checking on, starting an intent that no activity resolves fails, which
        // lets the test cover a missing mail app.
        shadowOf(app).checkActivities(true);
        // Only a web viewer exists at first, so feedback finds no mail app and rating falls back
        // to the web store link.
        viewer("browser.example", "http");
        content(mailbox).getView().findViewById(R.id.about_feedback).performClick();
        assertEquals("Nije pronađena aplikacija za e-poštu.", ShadowToast.getTextOfLatestToast());
        viewer("mail.example", "mailto");
        content(mailbox).getView().findViewById(R.id.about_rate).performClick();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=hr.obderia.u03.kp"),
                shadowOf(mailbox).getNextStartedActivity().getData());
        // Once a market viewer exists, rating uses the market link instead.
        viewer("store.example", "market");
        content(mailbox).getView().findViewById(R.id.about_rate).performClick();
        assertEquals(Uri.parse("market://details?id=hr.obderia.u03.kp"), shadowOf(mailbox).getNextStartedActivity().getData());

        // With a mailto viewer registered, feedback starts a mail intent.
        content(mailbox).getView().findViewById(R.id.about_feedback).performClick();
        Intent mail = shadowOf(mailbox).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
    }

    /**
     * The parameter hides the app field, so the package manager is reached through this.app.
     */
    private void viewer(String app, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName(app, "Viewer");
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(viewer);
        // The filter needs CATEGORY_DEFAULT, since implicit intents started as activities match
        // only filters with that category.
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void theInstructionsAreDownloadedAndOpened() throws Exception {
        mailbox = register().get();

        shadowOf(mailbox).clickMenuItem(R.id.instructions_menu);
        // The download's expected location in external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), "pdf/Upute_mPretinac_Android.pdf");
        // The download runs asynchronously, so the test waits until a chooser has been started.
        waitFor("the chooser", () -> {
            Intent next = shadowOf(mailbox).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        // The chooser wraps the real view intent in EXTRA_INTENT.
        Intent view = shadowOf(mailbox).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());
        // ISO-8859-1 maps each byte to one character, so the file's header can be checked for the
        // "%PDF-" signature.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF-"));
    }
}
