/*
 * Robolectric tests for the mailbox screen of PretinacActivity. Each test seeds the harness's fake
 * server through openMailbox, registers, and waits for the first sync. It then drives the message
 * list, drawer, search, refresh, details view or selection action mode, and checks the screen, the
 * local datasource and the server copy. The helpers share the mailbox field and find drawer rows
 * by their folder URI tag. waitFor polls because syncs and server calls finish asynchronously.
 * Several steps sleep just over a second first, because a repeated request of the same kind within
 * a second gets the cached answer and would miss the change on the server.
 */
package hr.obderia.u03.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import hr.obderia.u03.kp.message.MessageDetailsFragment;
import hr.obderia.u03.kp.message.MessageListFragment;
import hr.obderia.u03.kp.message.OnMessageSelectedListener;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.enumeration.Folder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests run on the harness's fake server, fixed OIB, NAME and registration flow.
 */
public class MessagesTest extends AppHarness {

    /**
     * Handles returned by server.deliver; tests use their uuids to look up the server and local
     * copies.
     */
    private Message tax;
    private Message insurance;
    private Message identityCard;
    private PersonalizedMap taxes;
    /**
     * The activity from register(); it is replaced when a test rebuilds the activity.
     */
    private PretinacActivity mailbox;

    /**
     * Three messages (the newest last) and one map, then registration and the first sync.
     */
    private void openMailbox() throws Exception {
        // Delivery order fixes the rows, newest first: MUP at 0, HZZO at 1, PU at 2. Later tests
        // index rows by this. Only insurance carries an attachment, and every message has level 2.
        tax = server.deliver(OIB, "Porezna uprava", "PU", "Rješenje o porezu", "<p>Rješenje</p>", 2);
        insurance = server.deliver(OIB, "Hrvatski zavod za zdravstveno osiguranje", "HZZO", "Obavijest o osiguranju",
                "<p>Obavijest</p>", 2, "potvrda.pdf");
        identityCard = server.deliver(OIB, "Ministarstvo unutarnjih poslova", "MUP", "Istek osobne iskaznice",
                "<p>Vaša osobna iskaznica uskoro istječe.</p>", 2);
        taxes = server.addMap(OIB, "Porezi");
        mailbox = register().get();
        // The list must hold all three rows before the drawer check, since the same sync fills
        // both.
        waitForList(3);
        // The folder is built the same way the drawer tags its row, so getUri finds it once the
        // synced maps are shown.
        waitFor("the drawer with the maps", () -> menuRow(new MessageListFolder("Porezi", Folder.MAP, taxes.getId(), -1)) != null);
    }

    /**
     * Returns null while another fragment (details, settings) is the content, so wait conditions
     * test for null first.
     */
    private MessageListFragment list() {
        Fragment fragment = content(mailbox);
        return fragment instanceof MessageListFragment ? (MessageListFragment) fragment : null;
    }

    private void waitForList(int count) {
        // Also waits for refreshing to stop, so a count seen in the middle of a sync is not taken
        // as final.
        waitFor(count + " messages in the list", () -> list() != null && list().getListAdapter() != null
                && list().getListAdapter().getCount() == count && !mailbox.isRefreshing());
    }

    private View row(int position) {
        ListView listView = list().getListView();
        // Builds a fresh row from the adapter with no convertView, so rows can be read without
        // relying on laid-out children.
        return listView.getAdapter().getView(position, null, listView);
    }

    private View menuRow(MessageListFolder folder) {
        // Returns null while the drawer has no row tagged with this folder's URI.
        return mailbox.findViewById(R.id.menu_frame).findViewWithTag(folder.getUri());
    }

    private String unreadInInbox() {
        TextView count = menuRow(new MessageListFolder(Folder.INBOX)).findViewById(R.id.main_menu_unread_count);
        // The badge is hidden when nothing is unread, so a hidden badge reads as "0" whatever text
        // it still holds.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "0";
    }

    private OnMessageSelectedListener selection() {
        // The list's item-selected listener owns the selection action mode, which is why it is
        // cast to OnMessageSelectedListener.
        return (OnMessageSelectedListener) list().getListView().getOnItemSelectedListener();
    }

    private void check(int position) {
        View row = row(position);
        row.findViewById(R.id.messageCheckBox).performClick();
    }

    private void action(int itemId) throws InterruptedException {
        Thread.sleep(1100); // the answer of the previous request of the same kind is cached for a second
        ActionMode mode = selection().getActionMode();
        // Calls the mode's callback directly with the item from its own menu. This needs a checked
        // row, otherwise getActionMode() has no mode to use.
        selection().onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    }

    private Message local(Message message) {
        return mailbox.getDatasource().getMessage(message.getMessageUuid());
    }

    private void openDetails(int position) {
        list().getListView().performItemClick(row(position), position, 0);
        // The subject is filled after the fragment appears, so the wait also requires non-empty
        // subject text.
        waitFor("the message details", () -> content(mailbox)
                instanceof MessageDetailsFragment && details().findViewById(R.id.message_details_subject) != null
                && text(details(), R.id.message_details_subject).length() > 0);
    }

    private View details() {
        return content(mailbox).getView();
    }

    @Test
    public void theSyncListsTheInboxNewestFirstWithTheDrawer() throws Exception {
        openMailbox();

        // MUP was delivered last, so it is the first row.
        View newest = row(0);
        assertEquals("MUP", text(newest, R.id.messageSender));
        assertEquals("Istek osobne iskaznice", text(newest, R.id.messageSubject));
        TextView subject = newest.findViewById(R.id.messageSubject);
        // A bold subject marks the row as unread.
        assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());
        // A message without an attachment keeps its icon INVISIBLE rather than GONE; row 1 (HZZO)
        // shows it.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.messageAttachment).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.messageAttachment).getVisibility());
        assertEquals("PU", text(row(2), R.id.messageSender));

        View drawer = mailbox.findViewById(R.id.menu_frame);
        assertEquals(NAME, text(drawer, R.id.usertextView));
        assertTrue(text(drawer, R.id.securityLevelView).contains("2 – niska razina"));
        // All three delivered messages count as unread.
        assertEquals("3", unreadInInbox());
        for (String folder : new String[] {"Ulazni pretinac", "Arhiva", "Smeće", "Označene", "Porezi"}) {
            assertFalse(folder, drawerTexts(drawer, folder).isEmpty());
        }
    }

    private static java.util.ArrayList<View> drawerTexts(View drawer, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Collects every drawer view whose text contains the label; an empty list means the label
        // is absent.
        drawer.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    @Test
    public void aDrawerRowListsItsFolderAndNamesIt() throws Exception {
        openMailbox();

        menuRow(new MessageListFolder(Folder.ARCHIVE)).performClick();
        // The archive is empty after the first sync.
        waitForList(0);
        assertEquals(Folder.ARCHIVE, mailbox.getCurrentFolder().getFolder());
        // The action bar subtitle names the folder that is open.
        assertEquals("Arhiva", ((TextView) mailbox.getActionBar().getCustomView().findViewById(R.id.action_bar_subtitle)).getText());

        menuRow(new MessageListFolder(Folder.INBOX)).performClick();
        waitForList(3);
        assertEquals("Ulazni pretinac", ((TextView) mailbox.getActionBar().getCustomView().findViewById(R.id.action_bar_subtitle)).getText());

        // the citizen starred one message and filed another elsewhere
        tax.setHighlighted(true);
        // These changes go straight to the fake server's message objects; the app sees them only
        // on the next sync.
        insurance.setStatus("M");
        insurance.setMapId(taxes.getId());
        Thread.sleep(1100);
        mailbox.syncMessagesWithServer();
        // The inbox drops to 2 because insurance now sits in the map, while the starred tax
        // message stays.
        waitForList(2);
        menuRow(new MessageListFolder("Označene", true, 0)).performClick();
        waitFor("the starred message", () -> list().getListAdapter().getCount() == 1 && "PU".equals(text(row(0), R.id.messageSender)));
        menuRow(new MessageListFolder("Porezi", Folder.MAP, taxes.getId(), -1)).performClick();
        // The map row lists only the message filed with the map's id.
        waitFor("the filed message", () -> list().getListAdapter().getCount() == 1 && "HZZO".equals(text(row(0), R.id.messageSender)));
        assertEquals("Porezi", ((TextView) mailbox.getActionBar().getCustomView().findViewById(R.id.action_bar_subtitle)).getText());
    }

    @Test
    public void searchFiltersBySenderOrSubject() throws Exception {
        openMailbox();
        Menu menu = shadowOf(mailbox).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.search_menu).getActionView();

        // setQuery without submitting filters as the text changes; "HZZO" matches one sender.
        search.setQuery("HZZO", false);
        waitForList(1);
        // "porez" matches only the tax message, whose subject contains it.
        search.setQuery("porez", false);
        waitFor("the tax message alone", () -> list().getListAdapter().getCount() == 1
                && "PU".equals(text(row(0), R.id.messageSender)));
        // An empty query brings back all three rows.
        search.setQuery("", false);
        waitForList(3);
    }

    @Test
    public void refreshBringsNewMailAndSaysWhenThereIsNoNetwork() throws Exception {
        openMailbox();
        Thread.sleep(1100); // the sync's cached answer lasts a second
        server.deliver(OIB, "Grad Zagreb", "GZ", "Komunalna naknada", "<p>Naknada</p>", 2);

        shadowOf(mailbox).clickMenuItem(R.id.refresh_menu);
        // The refresh menu item pulls the new message, which becomes row 0.
        waitForList(4);
        assertEquals("GZ", text(row(0), R.id.messageSender));

        Thread.sleep(1100);
        server.deliver(OIB, "Hrvatske ceste", "HC", "Cestarina", "<p>Cestarina</p>", 2);
        ViewGroup listRoot = (ViewGroup) list().getView();
        long now = SystemClock.uptimeMillis();
        // A drag from y 20 down to 220 on the list's root is the pull-to-refresh gesture, the
        // second way to refresh.
        listRoot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0));
        listRoot.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 220, 0));
        listRoot.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 220, 0));
        waitForList(5);
        assertEquals("HC", text(row(0), R.id.messageSender));

        Thread.sleep(1100);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app must see no connection and show a toast instead of
        // syncing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(mailbox).clickMenuItem(R.id.refresh_menu);
        waitFor("the no-network toast", () -> app.getString(R.string.errorNoInternetConnection).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStartWithNoStoredLevelStillShowsTheInbox() throws Exception {
        openMailbox();
        // Clearing the stored level makes the restarted activity run without it.
        app.getSharedPreferences("securityLevelPreferences", 0).edit().clear().commit();

        // A new activity built from the same intent stands for a fresh start of the screen.
        mailbox = Robolectric.buildActivity(PretinacActivity.class, mailbox.getIntent()).setup().get();
        waitForList(3);
        assertEquals("2", securityLevel());
    }

    @Test
    public void openingAnUnreadMessageShowsItAndMarksItRead() throws Exception {
        openMailbox();

        openDetails(0);
        View details = details();
        // Row 0 is the MUP message, so the details show its full sender name.
        assertEquals("Ministarstvo unutarnjih poslova", text(details, R.id.message_details_sender));
        assertTrue(text(details, R.id.message_details_date).matches("\\d\\d:\\d\\d"));
        // The WebView receives the message's HTML as delivered.
        assertEquals(identityCard.getContent(), shadowOf((WebView) details.findViewById(R.id.message_details_content_web)).getLastLoadData().data);
        assertFalse(((CheckBox) details.findViewById(R.id.message_details_star_checkbox)).isChecked());
        // The MUP message has no attachment, so the attachment area is GONE.
        assertEquals(View.GONE, details.findViewById(R.id.message_details_attachment_layout).getVisibility());
        // Opening the message sets its state to "P" on the server and in the local copy.
        assertEquals("P", server.message(identityCard.getMessageUuid()).getState());
        assertEquals("P", local(identityCard).getState());
        assertEquals(identityCard.getContent(), local(identityCard).getContent());
        // The unread badge drops from 3 to 2.
        assertEquals("2", unreadInInbox());
    }

    @Test
    public void aServerFailureOnMarkingReadPutsTheStateBack() throws Exception {
        openMailbox();
        openDetails(0);
        // Sets the opened message back to UNREAD through the activity, so the next opening has to
        // mark it read again.
        mailbox.updateMessagesState(hr.obderia.u03.kp.model.MessageState.UNREAD,
                java.util.Collections.singletonList(new hr.obderia.u03.kp.model.SelectedMessage(identityCard.getMessageUuid(), "P", "P", false, 0, "2")));
        waitFor("the message unread again", () -> "N".equals(server.message(identityCard.getMessageUuid()).getState()));
        // Returns from the details to the list.
        mailbox.switchContent();
        waitForList(3);
        // With the message withdrawn from the server, the request to mark it read fails.
        server.withdraw(identityCard.getMessageUuid());

        list().getListView().performItemClick(row(0), 0, 0);
        waitFor("the return to the list", () -> list() != null && !mailbox.isRefreshing());
        // After the failure the local state is back to "N" instead of the optimistic read state.
        assertEquals("N", local(identityCard).getState());
    }

    @Test
    public void selectedMessagesAreMarkedMovedAndDeleted() throws Exception {
        openMailbox();

        check(0);
        check(1);
        // The action mode title carries the number of checked rows after a leading space.
        assertEquals(" 2", selection().getActionMode().getTitle().toString());
        action(R.id.action_menu_mark_read);
        waitFor("the server's answer", () -> "Poruke su označene.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P", local(identityCard).getState());
        assertEquals("P", server.message(insurance.getMessageUuid()).getState());
        // Two of the three unread messages were marked, leaving 1.
        assertEquals("1", unreadInInbox());

        check(2);
        action(R.id.action_menu_mark_highlight);
        waitFor("the highlight", () -> server.message(tax.getMessageUuid()).isHighlighted());
        assertTrue(local(tax).isHighlighted());

        check(0);
        action(R.id.action_menu_archive);
        // Archiving the checked MUP row removes it from the inbox, which drops to 2.
        waitForList(2);
        waitFor("the move on the server", () -> "A".equals(server.message(identityCard.getMessageUuid()).getStatus()));
        assertEquals("A", local(identityCard).getStatus());

        check(0);
        action(R.id.action_menu_move);
        // The move dialog is posted to the main looper, so the looper is idled before the dialog
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView maps = dialog.findViewById(R.id.message_move_dialog_list);
        // The dialog offers the one map, Porezi.
        assertEquals(1, maps.getAdapter().getCount());
        shadowOf(maps).performItemClick(0);
        // After the move only the tax message remains in the inbox.
        waitForList(1);
        waitFor("the move to the map", () -> "M".equals(server.message(insurance.getMessageUuid()).getStatus()));
        assertEquals(taxes.getId(), local(insurance).getMapId());

        check(0);
        action(R.id.action_menu_delete);
        // A first delete moves the message to the trash, so it shows up there.
        waitForList(0);
        menuRow(new MessageListFolder(Folder.TRASH)).performClick();
        waitForList(1);
        check(0);
        action(R.id.action_menu_delete);
        waitForList(0);
        // Deleting from the trash removes the message from the server, so server.message returns
        // null.
        waitFor("the deletion on the server", () -> server.message(tax.getMessageUuid()) == null);
    }

    @Test
    public void aServerErrorRollsTheLocalChangeBack() throws Exception {
        openMailbox();
        // Withdrawing the tax message (row 2) makes the archive request for rows 0 and 2 fail.
        server.withdraw(tax.getMessageUuid());

        check(0);
        check(2);
        action(R.id.action_menu_archive);
        // Both messages go back to the inbox status, not only the withdrawn one.
        waitForList(3);
        assertEquals("P", local(identityCard).getStatus());
        assertEquals("P", local(tax).getStatus());
    }

    @Test
    public void theDetailsMenuMovesAndTheStarHighlights() throws Exception {
        openMailbox();
        openDetails(0);

        ((CheckBox) details().findViewById(R.id.message_details_star_checkbox)).performClick();
        waitFor("the highlight", () -> server.message(identityCard.getMessageUuid()).isHighlighted());

        // The details fragment handles its own archive item and then returns to the list, which
        // now has 2 rows.
        content(mailbox)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_archive));
        waitForList(2);
        waitFor("the archive on the server", () -> "A".equals(server.message(identityCard.getMessageUuid()).getStatus()));
    }

    @Test
    public void aMessageAboveTheLevelCannotBeChecked() throws Exception {
        openMailbox();
        Thread.sleep(1100);
        // Level 4 is above the level 2 the harness registers with.
        Message secret = server.deliver(OIB, "Porezna uprava", "PU", "Ovrha", "<p>Ovrha</p>", 4);
        mailbox.syncMessagesWithServer();
        waitForList(4);

        View row = row(0);
        CheckBox checkBox = row.findViewById(R.id.messageCheckBox);
        // Checking this row shows a dialog about the required level instead of selecting it.
        checkBox.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("minimalno razine 4"));
        assertFalse(checkBox.isChecked());
        // No row was checked, so no action mode was started.
        assertNull(selection().getActionMode());
        // The subject is still listed even though the row cannot be checked.
        assertEquals(secret.getSubject(), text(row, R.id.messageSubject));
    }

    @Test
    public void aLocalChangeReachesTheOpenListWithoutASync() throws Exception {
        openMailbox();

        // The change is made only in the local datasource; the server is not touched.
        mailbox.getDatasource().updateMessageFolder(new MessageListFolder(Folder.TRASH), tax.getMessageUuid());
        // The notification alone has to refresh the open list, which drops to 2.
        mailbox.notifyChangeInCurentFolder();
        waitForList(2);
    }
}
