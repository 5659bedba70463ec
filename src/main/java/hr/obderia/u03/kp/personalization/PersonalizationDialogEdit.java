/*
 * Opens a name field filled with the chosen map's current name, using the add dialog's filter. On
 * OK, a name that passes PersonalizationDialogAdd.acceptedName replaces the old one and the
 * content fragment is refreshed. Cancel, or a rejected name, leaves the map unchanged.
 */
package hr.obderia.u03.kp.personalization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.PersonalizedMap;

import java.util.ArrayList;

/**
 * Renames the map at the given position of the edited list.
 */
public class PersonalizationDialogEdit extends DialogFragment {

	public static PersonalizationDialogEdit newInstance(ArrayList<PersonalizedMap> sharedMapList, int position) {
		PersonalizationDialogEdit fragment = new PersonalizationDialogEdit();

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
		final PersonalizedMap map = mapList.get(getArguments().getInt(PersonalizationFragment.INDEX_KEY));
		// The current name goes through the input filter as it is set, so any characters the
		// filter strips are already gone from the field.
		final EditText nameEditText = PersonalizationDialogAdd.createNameEditText(this, map.getName());

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.personalizationEditTitle)
				.setView(nameEditText)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = PersonalizationDialogAdd.acceptedName(PersonalizationDialogEdit.this, nameEditText);
						if (name != null) {
							// Renames the object inside the list in place; its position and
							// ordinal number stay the same.
							map.setName(name);
							PersonalizationDialogAdd.updateList(PersonalizationDialogEdit.this);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
