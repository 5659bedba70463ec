/*
 * Keeps the contextual action mode in step with the fragment's shared selection list.
 * onItemChecked adds or removes a message. A message whose security level is above the session's
 * level is taken back out, its checkbox is cleared and a re-authentication dialog is shown. init
 * then starts the mode, finishes it, or updates its title to the count, depending on whether the
 * list is empty. Action items are forwarded to the fragment. Destroying the mode unchecks the
 * visible rows and gives the fragment a new empty list. Both item-selected callbacks do nothing.
 */
package hr.obderia.u03.kp.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import hr.obderia.u03.kp.LoginActivity;
import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.SelectedMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class OnMessageSelectedListener implements ActionMode.Callback,
Serializable, AdapterView.OnItemSelectedListener {

	private static final long serialVersionUID = 4359065215779744243L;

	private final MessageListFragment fragment;
	private final ListView listView;

	private ActionMode actionMode;
	/**
	 * Rebuilt by setFilteredSelectedMessages with the selected messages whose level the session
	 * meets.
	 */
	private ArrayList<SelectedMessage> filterdSelectedMessages;

	public OnMessageSelectedListener(MessageListFragment fragment,
			ListView listView) {
		this.fragment = fragment;
		this.listView = listView;
		filterdSelectedMessages=new ArrayList<SelectedMessage>();
		init();
	}

	/**
	 * Checks run in order: start a mode when there is none and the selection is not empty; finish
	 * it when the selection is empty; otherwise set the title to the count. Example: three
	 * selected messages give the title " 3".
	 */
	void init() {
		if (actionMode == null && !fragment.getSelectedMessages().isEmpty()) {
			actionMode = fragment.getActivity().startActionMode(this);
		}
		if (actionMode != null && fragment.getSelectedMessages().isEmpty()) {
			actionMode.finish();
		}
		if (actionMode != null && !fragment.getSelectedMessages().isEmpty()) {
			actionMode.setTitle(" " + fragment.getSelectedMessages().size());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onItemChecked(final SelectedMessage selectedMessage,
			boolean checked, View view) {
		// Only the first message checked into an empty selection sets the flags that
		// inflateActionMenu reads. A state equal to "P" counts as read.
		if (fragment.getSelectedMessages().isEmpty()) {
			fragment.setFirstMessageRead(selectedMessage.getState().equals("P"));
			fragment.setFirstMessageHighlighted(selectedMessage.isHighlighted());
		}

		if (checked) {
			fragment.getSelectedMessages().add(selectedMessage);
		} else {
			// Removal depends on SelectedMessage equality matching the entry that was added.
			fragment.getSelectedMessages().remove(selectedMessage);
		}

		// checked - true ako je poruka upravo označena,
		// false ako je oznaka uklonjena
		if (checkSecurityLevel(selectedMessage)) {
			// Runs after the add, so an entry above the session level is added and then removed
			// below. Example: session level 2 and message level 3 show the dialog and leave the
			// row unchecked.
			final int msgLevel = Integer.parseInt(selectedMessage
							.getSecurityLevel());

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					fragment.getActivity());
			dialogBuilder.setTitle(R.string.errorSecurityLevelHeader);
			// Both branches differ only in the dialog text and lead to the same
			// setReauthentication on confirm.
			if (checked) {
				dialogBuilder
						.setMessage(
								"Ukoliko "
										+ "želite označiti poruku, morate se ponovo prijaviti vjerodajnicom više razine sigurnosti ako je posjedujete: minimalno razine "
										+ msgLevel
										+ " ili više."
										+ " Želite li nastaviti s postupkom ponovne prijave vjerodajnicom više razine sigurnosti (re-autentifikacija)?");

				dialogBuilder.setPositiveButton("U redu",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setReauthentication(selectedMessage);
							}
						});

				dialogBuilder.setNegativeButton("Odustani",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialogBuilder.show();
			} else {
				dialogBuilder
						.setMessage(
								"Ukoliko "
										+ "želite vidjeti sadržaj ove poruke, morate se ponovo prijaviti vjerodajnicom više razine sigurnosti ako je posjedujete: minimalno razine "
										+ msgLevel
										+ " ili više."
										+ " Želite li nastaviti s postupkom ponovne prijave vjerodajnicom više razine sigurnosti (re-autentifikacija)?");

				dialogBuilder.setPositiveButton("U redu",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setReauthentication(selectedMessage);
							}
						});

				dialogBuilder.setNegativeButton("Odustani",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				dialogBuilder.show();
			}

			// The row view must contain messageCheckBox; it is unchecked to match the removal
			// below.
			CheckBox checkBox = view.findViewById(R.id.messageCheckBox);
			checkBox.setChecked(false);
			
			fragment.getSelectedMessages().remove(selectedMessage);
			init();
		} else {
			init();
		}
	}

	/**
	 * Same steps as the click listener: the cookie and the message's uuid and level are handed on,
	 * LoginActivity starts, and the activity finishes.
	 */
	private void setReauthentication(SelectedMessage message) {
		String eToken = fragment.getActivity().getIntent().getStringExtra("kpCookie");
		Intent loginIntent = new Intent(fragment.getActivity(), LoginActivity.class);
		loginIntent.setAction("hr.obderia.u03.kp.reauthentication.action");
		loginIntent.putExtra("kpCookie", eToken);
		
		((PretinacApplication)fragment.getActivity().getApplication()).setReauthenticationMessageUuid(message.getUuid());
		((PretinacApplication)fragment.getActivity().getApplication()).setReauthenticationMinSecurityLevel(message.getSecurityLevel());

		fragment.getActivity().startActivity(loginIntent);
		fragment.getActivity().finish();
	}

	private boolean checkSecurityLevel(SelectedMessage selectedMessage) {
		Integer keySecurityLevel;
		SharedPreferences sharedPrefs = fragment.getActivity().getSharedPreferences(
				"securityLevelPreferences", Context.MODE_PRIVATE);
		String securityLevel = sharedPrefs.getString("securityLevel", null);
		// Expects the preference to hold a decimal integer string; the message level is parsed the
		// same way.
		keySecurityLevel = Integer.parseInt(securityLevel);
		final int msgLevel = Integer.parseInt(selectedMessage.getSecurityLevel());
		return (msgLevel > keySecurityLevel);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		fragment.inflateActionMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false leaves the menu as inflateActionMenu built it when the mode was created.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		fragment.onActionItemClicked(item);
		// For move the mode stays open, and the selection with it, while MessageMoveDialog is
		// shown.
		if (item.getItemId() != R.id.action_menu_move) {
			actionMode.finish();
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Must run before the list is replaced, because setCheckedToAll does nothing when the
		// selection is empty.
		setCheckedToAll(false);

		fragment.setSelectedMessages(new ArrayList<SelectedMessage>());
		// Cleared so the next init with a non-empty selection starts a new mode.
		actionMode = null;
	}

	public void setCheckedToAll(boolean state) {		
		if (!fragment.getSelectedMessages().isEmpty()) {
			// Only rows currently laid out as children are reached, not every adapter item.
			for (int index = 0; index < listView.getChildCount(); ++index) {
				CheckBox checkBox = listView.getChildAt(index).findViewById(R.id.messageCheckBox);
				checkBox.setChecked(state);
			}
			listView.refreshDrawableState();
			setFilteredSelectedMessages(fragment.getSelectedMessages());
		}
	}
	
	/**
	 * Keeps messages at or below the session level, then calls init to update the action mode.
	 */
	private void setFilteredSelectedMessages(ArrayList<SelectedMessage> selectedMessages) {
		filterdSelectedMessages.clear();
		for (int index=0;index<selectedMessages.size();index++) {
				if (!checkSecurityLevel(selectedMessages.get(index))) {
					filterdSelectedMessages.add(selectedMessages.get(index));
				}
		}
		
		init();
	}

	public ActionMode getActionMode() {
		return actionMode;
	}
}
