/*
 * Drives the attachment features end to end on Robolectric. A message with three attachments is
 * delivered to the mailbox server, and the user registers and opens it. The tests then check the
 * attachment list and its fold arrow, opening a file through a chooser, refusal of a name that
 * climbs out of its folder, saving to Downloads through AttachmentDownloadService, and the file
 * provider's limits. openMessage sets the controller, mailbox and message fields that the helpers
 * read, so it runs first in every test except the provider test.
 */
package hr.obderia.u03.kp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import hr.obderia.u03.kp.attachment.AttachmentDownloadService;
import hr.obderia.u03.kp.attachment.AttachmentFileProvider;
import hr.obderia.u03.kp.message.MessageDetailsFragment;
import hr.obderia.u03.kp.message.MessageListFragment;
import hr.obderia.u03.kp.model.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class AttachmentsTest extends AppHarness {

    private ActivityController<PretinacActivity> controller;
    private PretinacActivity mailbox;
    private Message message;

    /**
     * A message with three attachments, the last one named so that it would leave its folder.
     */
    private View openMessage() throws Exception {
        // The third name, ../izvan.txt, is the one that would resolve outside the attachment
        // folder.
        message = server.deliver(OIB, "Porezna uprava", "PU", "Rješenje", "<p>Rješenje</p>", 2,
                "rjesenje.pdf", "obrazlozenje.txt", "../izvan.txt");
        controller = register();
        mailbox = controller.get();
        // Waits until the list fragment has an adapter holding exactly the one delivered message.
        waitFor("the message", () -> content(mailbox) instanceof MessageListFragment
                && ((MessageListFragment) content(mailbox)).getListAdapter() != null
                && ((MessageListFragment) content(mailbox)).getListAdapter().getCount() == 1);
        ListView messages = ((MessageListFragment) content(mailbox)).getListView();
        // Builds the row view and passes it to performItemClick as the list would on a tap at
        // position 0.
        messages.performItemClick(messages.getAdapter().getView(0, null, messages), 0, 0);
        waitFor("the attachments", () -> content(mailbox) instanceof MessageDetailsFragment && content(mailbox).getView() != null
                && attachments().getAdapter() != null);
        return content(mailbox).getView();
    }

    private ListView attachments() {
        return content(mailbox).getView().findViewById(R.id.message_details_attachment_list);
    }

    private View attachmentRow(int position) {
        return attachments().getAdapter().getView(position, null, attachments());
    }

    /**
     * The bytes the stand-in keeps for the attachment begin with its own name.
     */
    private void assertAttachment(File file, String name) throws Exception {
        // Checks the length against the first attachment's size, which fits because every caller
        // here passes the first attachment.
        assertEquals(message.getAttachmentList().get(0).getAttachmentSize(), file.length());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("Privitak " + name));
    }

    private File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void theDetailsListTheAttachmentsAndTheArrowFoldsThem() throws Exception {
        View details = openMessage();

        // The header counts all three attachments.
        assertEquals("Privitci (3)", text(details, R.id.message_details_attachment_text));
        assertEquals(3, attachments().getAdapter().getCount());
        assertEquals("rjesenje.pdf", text(attachmentRow(0), R.id.attachment_row_name));
        assertEquals("obrazlozenje.txt", text(attachmentRow(1), R.id.attachment_row_name));
        assertFalse(text(attachmentRow(0), R.id.attachment_row_size).isEmpty());
        // Before any save, the size column does not carry the saved prefix that the saving test
        // later waits for.
        assertFalse(text(attachmentRow(0), R.id.attachment_row_size).startsWith("Spremljeno"));

        // The first tap folds the list and turns the arrow to 0 degrees; the second unfolds it and
        // turns the arrow back to 270.
        details.findViewById(R.id.message_details_attachment_details).performClick();
        assertEquals(View.GONE, attachments().getVisibility());
        assertEquals(0f, details.findViewById(R.id.message_details_attachment_arrow).getRotation(), 0);
        details.findViewById(R.id.message_details_attachment_details).performClick();
        assertEquals(View.VISIBLE, attachments().getVisibility());
        assertEquals(270f, details.findViewById(R.id.message_details_attachment_arrow).getRotation(), 0);
    }

    @Test
    public void tappingAnAttachmentDownloadsItAndOpensItThroughTheFileProvider() throws Exception {
        openMessage();

        shadowOf(attachments()).performItemClick(0);
        waitFor("the chooser", () -> shadowOf(mailbox).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(mailbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The viewer gets a content URI under the attachment path, a PDF MIME type and a read
        // grant, rather than a file path.
        assertEquals(Uri.parse("content://ibas.provider/attachment/rjesenje.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded bytes sit in the cache's attachment folder.
        assertAttachment(new File(app.getCacheDir(), "attachment/rjesenje.pdf"), "rjesenje.pdf");
        // A progress dialog was shown while downloading, and the fragment tagged dialog goes away
        // afterwards.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.attachment_progress_bar) != null);
        waitFor("the dialog to close", () -> mailbox.getFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void anAttachmentNameThatLeavesItsFolderIsRefused() throws Exception {
        openMessage();

        // Position 2 is ../izvan.txt; the app must show errorOnAttachment, write nothing one level
        // up in the cache and start no activity.
        shadowOf(attachments()).performItemClick(2);
        waitFor("the refusal", () -> app.getString(R.string.errorOnAttachment).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(app.getCacheDir(), "izvan.txt").exists());
        assertTrue(shadowOf(mailbox).peekNextStartedActivity() == null);
    }

    @Test
    public void savingPutsTheAttachmentIntoDownloadsAndTheRowSaysSo() throws Exception {
        openMessage();
        attachmentRow(0).findViewById(R.id.attachment_row_overflow_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Before saving, the overflow menu offers save and hides download-again.
        assertTrue(menu.findItem(R.id.attachment_overflow_menu_save).isVisible());
        assertFalse(menu.findItem(R.id.attachment_overflow_menu_download_again).isVisible());

        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(menu.findItem(R.id.attachment_overflow_menu_save));
        Intent download = shadowOf(mailbox).getNextStartedService();
        // Skips earlier started services until the download service's intent turns up.
        while (!download.getComponent().getClassName().equals(AttachmentDownloadService.class.getName())) {
            download = shadowOf(mailbox).getNextStartedService(); // RoboSpice's own service came first
        }
        // Cycling the activity before the service runs checks that the row still refreshes after
        // the screen came back.
        controller.pause().stop().restart().resume(); // the user went away and came back
        // Robolectric does not run started services on its own, so the captured intent is run by
        // hand.
        Robolectric.buildService(AttachmentDownloadService.class, download).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text changes to the finished message once the file is written.
        waitFor("the finished download", () -> "Preuzimanje završeno.".equals(String.valueOf(
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertAttachment(downloaded("rjesenje.pdf"), "rjesenje.pdf");
        // the broadcast refreshes the row on screen
        waitFor("the saved row", () -> text(attachments().getChildAt(0), R.id.attachment_row_size).startsWith("Spremljeno, "));
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        // Tapping the notification opens the same content URI with a read grant.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("content://ibas.provider/attachment/rjesenje.pdf"), open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        attachmentRow(0).findViewById(R.id.attachment_row_overflow_button).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // After saving, the menu swaps: save is hidden and download-again is shown.
        assertFalse(menu.findItem(R.id.attachment_overflow_menu_save).isVisible());
        assertTrue(menu.findItem(R.id.attachment_overflow_menu_download_again).isVisible());
    }

    @Test
    public void theProviderOpensOnlyFilesInTheAttachmentFolderReadOnly() throws Exception {
        File folder = new File(app.getCacheDir(), "attachment");
        folder.mkdirs();
        Files.write(new File(folder, "racun.txt").toPath(), "Račun".getBytes("UTF-8"));
        Files.write(new File(app.getCacheDir(), "tajna.txt").toPath(), "Tajna".getBytes("UTF-8"));
        String provider = "content://" + AttachmentFileProvider.AUTHORITY + "/";

        // Opened with rw, yet the descriptor only reads, so the write below must throw.
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(Uri.parse(provider + "racun.txt"), "rw");
        assertArrayEquals("Račun".getBytes("UTF-8"), new FileInputStream(file.getFileDescriptor()).readAllBytes());
        try {
            new FileOutputStream(file.getFileDescriptor()).write(1);
            fail("written");
        } catch (IOException expected) {
        }
        // Each of these is refused in turn: an encoded ../ pointing at tajna.txt in the cache
        // root, a path that repeats the attachment folder although names resolve inside that
        // folder, and a missing file. Each must end in FileNotFoundException.
        for (String refused : new String[] {"..%2Ftajna.txt", "attachment/racun.txt", "nema.txt"}) {
            try {
                app.getContentResolver().openFileDescriptor(Uri.parse(provider + refused), "r");
                fail(refused);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
