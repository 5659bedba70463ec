/*
 * Shows a single-line name field; on OK a valid name becomes a new PersonalizedMap appended to the
 * list passed in through the arguments, and the PersonalizationFragment in the content frame is
 * asked to refresh. The edit and delete dialogs reuse its static name field, name check and
 * refresh helpers.
 */
package hr.obderia.u03.kp.personalization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.PersonalizedMap;

import java.util.ArrayList;

/**
 * Asks for the name of a new map and appends it to the edited list.
 */
public class PersonalizationDialogAdd extends DialogFragment {

	public static PersonalizationDialogAdd newInstance(ArrayList<PersonalizedMap> sharedMapList) {
		PersonalizationDialogAdd fragment = new PersonalizationDialogAdd();

		Bundle arguments = new Bundle(1);
		// The same list object is read back in onCreateDialog and appended to there.
		arguments.putSerializable(PersonalizationFragment.MAP_KEY, sharedMapList);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		final ArrayList<PersonalizedMap> mapList = (ArrayList<PersonalizedMap>) getArguments()
				.getSerializable(PersonalizationFragment.MAP_KEY);
		final EditText nameEditText = createNameEditText(this, "");

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.personalizationAddTitle)
				.setView(nameEditText)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog closes on any button press, so a rejected name only shows
						// its toast, the dialog is gone and nothing is added.
						String name = acceptedName(PersonalizationDialogAdd.this, nameEditText);
						if (name != null) {
							// Both ids are 0, and the ordinal is one past the current size, so
							// with three maps the new one gets 4.
							mapList.add(new PersonalizedMap(0, 0, name, mapList.size() + 1));
							updateList(PersonalizationDialogAdd.this);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * A name field that leaves out every character MAP_ILLEGAL_REGEX matches.
	 */
	static EditText createNameEditText(DialogFragment dialog, String name) {
		EditText editText = new EditText(dialog.getActivity());
		editText.setHint(R.string.personalizationMapName);
		editText.setSingleLine();
		// Returning null keeps the typed text as it is; otherwise the returned string replaces it,
		// so a pasted five-character chunk with two matching characters is inserted as the
		// remaining three.
		editText.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String typed = source.subSequence(start, end).toString();
				String legal = typed.replaceAll(PersonalizationFragment.MAP_ILLEGAL_REGEX, "");
				return legal.equals(typed) ? null : legal;
			}
		} });
		// Set after the filter is installed, so a prefilled name passes through the filter too.
		editText.setText(name);
		return editText;
	}

	/**
	 * The trimmed name when it is not empty and matches MAP_REGEX; otherwise null, after telling
	 * the user why.
	 */
	static String acceptedName(DialogFragment dialog, EditText editText) {
		// Trimmed first, so a name of only spaces counts as empty.
		String name = editText.getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(dialog.getActivity(), R.string.personalizationNameEmpty, Toast.LENGTH_SHORT).show();
			return null;
		}
		if (!name.matches(PersonalizationFragment.MAP_REGEX)) {
			Toast.makeText(dialog.getActivity(), R.string.personalizationNameIllegal, Toast.LENGTH_SHORT).show();
			return null;
		}
		return name;
	}

	static void updateList(DialogFragment dialog) {
		PersonalizationFragment fragment = (PersonalizationFragment) dialog.getFragmentManager()
				.findFragmentById(R.id.content_frame);
		// With no fragment in the frame the list is still changed; only the refresh is skipped.
		if (fragment != null) {
			fragment.updateList();
		}
	}
}
