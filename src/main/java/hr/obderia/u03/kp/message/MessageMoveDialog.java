/*
 * Dialog for moving the selected messages into one of the user's personalized maps, leaving out
 * the map of the current folder. The selection arrives as a serializable argument. A tap on a map
 * name sends a MAP folder for that map to the activity as the new status of every selected
 * message, then notifies the activity and closes.
 */
package hr.obderia.u03.kp.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.model.enumeration.Folder;

import java.util.ArrayList;
import java.util.List;

public class MessageMoveDialog extends DialogFragment {

	public static MessageMoveDialog newInstance(ArrayList<SelectedMessage> selectedMessages) {
		MessageMoveDialog dialogFragment =  new MessageMoveDialog();
		Bundle args = new Bundle();
		// Passed through the fragment arguments so onCreateDialog can read it back under the same
		// key.
		args.putSerializable("message_uuid_key", selectedMessages);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		final PretinacActivity activity = (PretinacActivity) getActivity();		
		@SuppressWarnings("unchecked")
		final ArrayList<SelectedMessage> selectedMessages = (ArrayList<SelectedMessage>) getArguments().getSerializable("message_uuid_key");
		
		// The names array is built from this filtered list in the same order, so a click position
		// indexes maps directly.
		final List<PersonalizedMap> maps = new ArrayList<PersonalizedMap>();
		for (PersonalizedMap personalizedMap : activity.getPersonalization().getPersonalizedMapList()) {
			// Leaves out the map the current folder already shows, so a message cannot be moved to
			// where it is.
			if (personalizedMap.getId() != activity.getCurrentFolder().getMapId()) {
				maps.add(personalizedMap);
			}
		}
	
		LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.message_move_dialog, null);
		((TextView) layout.findViewById(R.id.message_move_dialog_title)).setText(
				activity.getResources().getQuantityString(R.plurals.moveMessageDialogTitle, selectedMessages.size()));
		
		ListView listView = layout.findViewById(R.id.message_move_dialog_list);
		listView.setAdapter(new ArrayAdapter<String>(
				activity, android.R.layout.simple_list_item_1, getMaps(maps)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PersonalizedMap personalizedMap = maps.get(position);
				// Built from the tapped map's name and id as a MAP folder.
				MessageListFolder folder = new MessageListFolder(
						personalizedMap.getName(), Folder.MAP, personalizedMap.getId(), -1);
				activity.updateMessagesStatus(folder, selectedMessages);
				// The activity is notified before the dialog dismisses itself.
				activity.onDismissMoveMessageDialog();
				dismiss();
			}
		});
		
		// A negative button with a null listener just closes the dialog without moving anything.
		return new AlertDialog.Builder(activity)
				.setView(layout)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
	
	/**
	 * Returns names in list order, so list positions match indexes into maps.
	 */
	private String[] getMaps(List<PersonalizedMap> list) {
		String[] maps = new String[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			maps[i] = list.get(i).getName();
		}
		return maps;
	}
}
