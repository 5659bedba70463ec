/*
 * Tests for the map personalization editor reached from Settings. openEditor seeds two maps, one
 * holding a message, registers, waits for the first sync, and opens PersonalizationFragment
 * through the settings preference. Tests then add, rename, remove, reorder and save maps through
 * the editor's menu and dialogs. They check the shown rows, the fake server, the local datasource,
 * the activity's personalization and the drawer. Dialogs and fragment changes go through the main
 * looper, so helpers idle it before reading them. controller is kept so a test can pause and
 * resume the activity.
 */
package hr.obderia.u03.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hr.obderia.u03.kp.fragment.SettingsFragment;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.personalization.PersonalizationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PersonalizationTest extends AppHarness {

    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<PretinacActivity> controller;
    private PretinacActivity mailbox;
    private PersonalizedMap taxes;

    /**
     * Two maps, the first one holding a message; registration, then Settings → edit personalization.
     */
    private PersonalizationFragment openEditor() throws Exception {
        taxes = server.addMap(OIB, "Porezi");
        server.addMap(OIB, "Zdravlje");
        Message decision = server.deliver(OIB, "Porezna uprava", "PU", "Rješenje", "<p>Rješenje</p>", 2);
        // Filing the message in Porezi before registering puts it in the first sync, and makes the
        // editor refuse to remove that map.
        decision.setStatus("M");
        decision.setMapId(taxes.getId());
        controller = register();
        mailbox = controller.get();
        // The editor reads the personalization, so it must be loaded as well as the sync finished.
        waitFor("the first sync", () -> !mailbox.isRefreshing() && mailbox.getPersonalization() != null);
        return reopenEditor();
    }

    private PersonalizationFragment reopenEditor() {
        shadowOf(mailbox).clickMenuItem(R.id.settings_menu);
        // The switch to the settings fragment is posted, so the looper is idled before the content
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Preference edit = ((SettingsFragment) content(mailbox)).findPreference(app.getString(R.string.personalizationEditKey));
        // Calls the preference's click listener directly instead of clicking a row of the
        // preference screen.
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        shadowOf(Looper.getMainLooper()).idle();
        return (PersonalizationFragment) content(mailbox);
    }

    private static List<String> names(List<PersonalizedMap> maps) {
        List<String> names = new ArrayList<>();
        for (PersonalizedMap map : maps) {
            names.add(map.getName());
        }
        return names;
    }

    private List<String> shown(PersonalizationFragment editor) {
        ListView list = editor.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row shows its map name in android.R.id.text1.
            names.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
        }
        return names;
    }

    private static AlertDialog dialog() {
        // The dialog is shown through the main looper, so it is idled before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the button's handler and any dialog it opens run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the add dialog, types the name and confirms. The result is left for the caller to
     * check.
     */
    private void add(String name) {
        shadowOf(mailbox).clickMenuItem(R.id.personalization_menu_add);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static AlertDialog act(PersonalizationFragment editor, int position, int action) {
        ListView list = editor.getListView();
        // The item click selects the row, then the edit or remove action runs with a null mode;
        // the fragment's action handling must not need the mode.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        editor.onActionItemClicked(null, new RoboMenuItem(action));
        return dialog();
    }

    @Test
    public void theEditorListsTheMapsInOrder() throws Exception {
        PersonalizationFragment editor = openEditor();

        assertEquals(Arrays.asList("Porezi", "Zdravlje"), shown(editor));
    }

    @Test
    public void mapsAreAddedRenamedAndRemovedAndBadNamesRefused() throws Exception {
        PersonalizationFragment editor = openEditor();

        add("Škola");
        // A whitespace-only name is refused with a toast and no map is added.
        add("   ");
        assertEquals(app.getString(R.string.personalizationNameEmpty), ShadowToast.getTextOfLatestToast());
        shadowOf(mailbox).clickMenuItem(R.id.personalization_menu_add);
        EditText name = (EditText) shadowOf(dialog()).getView();
        name.setText("Vrtić/jaslice?");
        // The input filter drops "/" and "?" as they are typed.
        assertEquals("Vrtićjaslice", name.getText().toString());
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // Position 2 is the freshly added Škola, and the rename dialog starts with its current
        // name.
        AlertDialog rename = act(editor, 2, R.id.personalization_menu_edit);
        EditText newName = (EditText) shadowOf(rename).getView();
        assertEquals("Škola", newName.getText().toString());
        newName.setText("Obrazovanje");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Porezi", "Zdravlje", "Obrazovanje"), shown(editor));

        // Porezi still holds a message, so removing it is refused; the positive button only closes
        // the notice.
        AlertDialog refusal = act(editor, 0, R.id.personalization_menu_remove);
        assertEquals(app.getString(R.string.personalizationDeleteNotEmpty, "Porezi"), shadowOf(refusal).getMessage().toString());
        press(refusal, DialogInterface.BUTTON_POSITIVE);
        // Zdravlje is empty, so the user is asked to confirm, and confirming removes it.
        AlertDialog question = act(editor, 1, R.id.personalization_menu_remove);
        assertEquals(app.getString(R.string.personalizationDeleteQuestion, "Zdravlje"), shadowOf(question).getMessage().toString());
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Porezi", "Obrazovanje"), shown(editor));
    }

    @Test
    public void aSelectedRowStaysSelectedWhenTheAppComesBack() throws Exception {
        PersonalizationFragment editor = openEditor();
        ListView list = editor.getListView();
        // Row 1 is Zdravlje.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        // The selection has to survive the pause and resume, since the edit dialog must still open
        // for Zdravlje.
        controller.pause().resume();
        editor.onActionItemClicked(null, new RoboMenuItem(R.id.personalization_menu_edit));
        assertEquals("Zdravlje", ((EditText) shadowOf(dialog()).getView()).getText().toString());
    }

    @Test
    public void draggingARowMovesTheMap() throws Exception {
        PersonalizationFragment editor = openEditor();
        add("Škola");
        ListView list = editor.getListView();
        // Idling lays out the rows so their tops can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // After the add the rows are Porezi, Zdravlje, Škola.
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);

        long now = SystemClock.uptimeMillis();
        // A press on the first row and a release on the third row drag Porezi to the end.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, first.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 10, last.getTop() + 1, 0));
        assertEquals(Arrays.asList("Zdravlje", "Škola", "Porezi"), shown(editor));
    }

    @Test
    public void savingSendsTheMapsAndTheDrawerShowsThem() throws Exception {
        PersonalizationFragment editor = openEditor();
        add("Škola");
        Thread.sleep(1100); // the sync's cached answer lasts a second

        // Saving sends the maps, shows a toast and returns to Settings.
        shadowOf(mailbox).clickMenuItem(R.id.personalization_menu_save);
        waitFor("the saved maps", () -> app.getString(R.string.personalizationSuccessMessage).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(content(mailbox) instanceof SettingsFragment);
        // The server, the local datasource and the activity's personalization all hold the same
        // three maps in the same order.
        assertEquals(Arrays.asList("Porezi", "Zdravlje", "Škola"), names(server.maps(OIB)));
        assertEquals(Arrays.asList("Porezi", "Zdravlje", "Škola"), names(mailbox.getDatasource().getMaps()));
        assertEquals(Arrays.asList("Porezi", "Zdravlje", "Škola"), names(mailbox.getPersonalization().getPersonalizedMapList()));

        // Back returns to the mailbox, whose drawer must now list the new map.
        mailbox.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        mailbox.findViewById(R.id.menu_frame).findViewsWithText(found, "Škola", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }

    @Test
    public void backAsksToSave() throws Exception {
        PersonalizationFragment editor = openEditor();
        add("Škola");

        mailbox.onBackPressed();
        // The neutral choice keeps the user in the editor with the changes.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(content(mailbox) instanceof PersonalizationFragment);

        mailbox.onBackPressed();
        // The negative choice leaves without saving, so the server keeps two maps and a reopened
        // editor shows only those.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(content(mailbox) instanceof SettingsFragment);
        assertEquals(Arrays.asList("Porezi", "Zdravlje"), names(server.maps(OIB)));
        editor = reopenEditor();
        assertEquals(Arrays.asList("Porezi", "Zdravlje"), shown(editor));

        add("Vrtić");
        Thread.sleep(1100);
        mailbox.onBackPressed();
        // The positive choice saves before leaving.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the saved maps", () -> names(server.maps(OIB)).contains("Vrtić"));
        assertTrue(content(mailbox) instanceof SettingsFragment);
    }
}
