/*
 * Handles a tap on a message row by comparing the message's security level with the session's
 * level stored in shared preferences. At or below that level, it opens a MessageDetailsFragment
 * for the message's uuid. Above it, a dialog offers re-authentication: on confirm, the uuid and
 * required level go into the application object, LoginActivity starts with the re-authentication
 * action and the cookie, and this activity finishes.
 */
package hr.obderia.u03.kp.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hr.obderia.u03.kp.LoginActivity;
import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;

public class OnMessageClickListener implements AdapterView.OnItemClickListener {
	private final PretinacActivity activity;

	public OnMessageClickListener(PretinacActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's item for the position is a Cursor moved to that row, so the columns read
		// next belong to the tapped message.
		final Cursor cursor = (Cursor) parent.getAdapter().getItem(position);

		final String messageUuid = cursor.getString(cursor
				.getColumnIndex("message_uuid"));
		Integer keySecurityLevel;
		SharedPreferences sharedPrefs = activity.getSharedPreferences(
				"securityLevelPreferences", Context.MODE_PRIVATE);
		String securityLevel = sharedPrefs.getString("securityLevel", null);
		// Expects the preference to hold a decimal integer string.
		keySecurityLevel = Integer.parseInt(securityLevel);

		final int secLevel = cursor.getInt(cursor
				.getColumnIndex("security_level"));

		// if the message security level is higher than the security level
		// the user is currently logged in with, re-authentication is offered
		if (secLevel > keySecurityLevel) {
			// Example: session level 2 and message level 3 show this dialog; levels 3 and 3 open
			// the details directly.
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.errorSecurityLevelHeader);
			dialogBuilder
					.setMessage(
							"Ukoliko "
									+ "želite vidjeti sadržaj ove poruke, morate se ponovo prijaviti vjerodajnicom više razine sigurnosti ako je posjedujete: minimalno razine "
									+ secLevel
									+ " ili više."
									+ " Želite li nastaviti s postupkom ponovne prijave vjerodajnicom više razine sigurnosti (re-autentifikacija)?"
									);

			dialogBuilder.setPositiveButton("U redu",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cookie that launched this activity is passed on to
							// LoginActivity.
							String eToken = activity.getIntent().getStringExtra(
									"kpCookie");
							Intent loginIntent = new Intent(activity, LoginActivity.class);
							loginIntent
									.setAction("hr.obderia.u03.kp.reauthentication.action");
							loginIntent.putExtra("kpCookie", eToken);
							// The values read at the tap: the shared cursor may have moved since.
							((PretinacApplication)activity.getApplication()).setReauthenticationMessageUuid(messageUuid);
							((PretinacApplication)activity.getApplication()).setReauthenticationMinSecurityLevel(String.valueOf(secLevel));

							activity.startActivity(loginIntent);
							// The list activity is finished, so after login it is not waiting
							// underneath.
							activity.finish();
						}
					});

			// The empty listener only closes the dialog; nothing is opened.
			dialogBuilder.setNegativeButton("Odustani",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			dialogBuilder.show();
		} else {
			Bundle bundle = new Bundle();
			// MessageDetailsFragment receives the uuid under this key, and switchContent shows it
			// in the activity.
			bundle.putString("message_uuid_key", messageUuid);

			MessageDetailsFragment details = new MessageDetailsFragment();
			details.setArguments(bundle);
			activity.switchContent(details);
		}
	}

}
