/*
 * Built with the shared map list and a position; onCreateDialog picks the map at that position and
 * asks the activity's datasource, through checkMap, whether it may go. A rejected map gets a
 * notice with only an OK button. An accepted one gets a yes/no question whose yes removes the map
 * from the list and refreshes the content fragment through PersonalizationDialogAdd.updateList.
 */
package hr.obderia.u03.kp.personalization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.PersonalizedMap;

import java.util.ArrayList;

/**
 * Removes the map at the given position of the edited list, but only a map that holds no
 * messages; for any other map it says why it stays.
 */
public class PersonalizationDialogDelete extends DialogFragment {

	public static PersonalizationDialogDelete newInstance(ArrayList<PersonalizedMap> sharedMapList, int position) {
		PersonalizationDialogDelete fragment = new PersonalizationDialogDelete();

		Bundle arguments = new Bundle(2);
		arguments.putSerializable(PersonalizationFragment.MAP_KEY, sharedMapList);
		arguments.putInt(PersonalizationFragment.INDEX_KEY, position);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		final ArrayList<PersonalizedMap> mapList = (ArrayList<PersonalizedMap>) getArguments()
				.getSerializable(PersonalizationFragment.MAP_KEY);
		// The stored position must still be valid for the list when the dialog is created, or get
		// throws.
		final PersonalizedMap map = mapList.get(getArguments().getInt(PersonalizationFragment.INDEX_KEY));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (!((PretinacActivity) getActivity()).getDatasource().checkMap(map)) {
			return builder.setMessage(getString(R.string.personalizationDeleteNotEmpty, map.getName()))
					.setPositiveButton(R.string.ok, null)
					.create();
		}

		return builder.setMessage(getString(R.string.personalizationDeleteQuestion, map.getName()))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes by the object picked at creation rather than by the stored
						// position.
						mapList.remove(map);
						PersonalizationDialogAdd.updateList(PersonalizationDialogDelete.this);
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}
}
