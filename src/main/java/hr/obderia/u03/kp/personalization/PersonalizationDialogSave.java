/*
 * Asks whether the edited list of personalized maps should be saved and acts on the answer.
 * newInstance stores the list in the fragment arguments under PersonalizationFragment.MAP_KEY, and
 * onCreateDialog reads it back into a three-button dialog. No returns to the settings screen
 * without syncing. Yes starts a MapsSyncRequest with the list, switches the current folder to the
 * inbox and returns to settings. The hosting activity must be a PretinacActivity, because it is
 * cast to one.
 */
package hr.obderia.u03.kp.personalization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.fragment.SettingsFragment;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.request.MapsSyncRequest;

import java.util.ArrayList;

public class PersonalizationDialogSave extends DialogFragment {

	/**
	 * Creates new instance of dialog fragment with arguments.
	 * 
	 * @param sharedMapList
	 *            list of personalized maps
	 * @return created {@link DialogFragment} instance
	 */
	public static PersonalizationDialogSave newInstance(
			ArrayList<PersonalizedMap> sharedMapList) {
		PersonalizationDialogSave fragment = new PersonalizationDialogSave();

		// Sized for the single list entry it holds.
		Bundle arguments = new Bundle(1);
		arguments.putSerializable(PersonalizationFragment.MAP_KEY,
				sharedMapList);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final PretinacActivity activity = (PretinacActivity) getActivity();
		// The unchecked cast holds as long as the arguments were built by newInstance, which
		// stores an ArrayList of maps under this key.
		@SuppressWarnings("unchecked")
		final ArrayList<PersonalizedMap> mapList = (ArrayList<PersonalizedMap>) getArguments()
				.getSerializable(PersonalizationFragment.MAP_KEY);
		
		// Cancel is given a null listener, so it only dismisses the dialog and leaves the user on
		// the personalization screen.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.personalizationSaveQuestion)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.switchContent(new SettingsFragment());
					}
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.setRefreshing(true);
						MapsSyncRequest request = new MapsSyncRequest(activity, mapList);
						activity.getSpiceManager().execute(request, activity);
						
						activity.setCurrentFolderToInbox();
						activity.switchContent(new SettingsFragment());
					}
				})
				.setNeutralButton(R.string.cancel, null)
				.create();
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
