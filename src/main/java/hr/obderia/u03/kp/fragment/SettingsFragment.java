/*
 * Shows the app's preference screen, loaded from XML, and keeps side effects in step with it. Once
 * the activity exists, it disables the drawer, hides the menu frame, sets the subtitle and enables
 * the push toggle only when the messaging handler's Play services check passes. Between onStart
 * and onStop the fragment listens to shared preference changes. Toggling push then registers or
 * unregisters with the messaging handler, and choosing a ringtone refreshes that preference's
 * summary. The personalization entry and any options item switch the activity's content.
 */
package hr.obderia.u03.kp.fragment;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.notification.GoogleCloudMessagingHandler;
import hr.obderia.u03.kp.personalization.PersonalizationFragment;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Fallback ringtone URI, used when no ringtone has been stored yet, so a fresh install shows
     * the title of the system default notification sound.
     */
    public static final String DEFAULT_NOTIFICATION = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
	private PretinacActivity activity;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_pref);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (PretinacActivity) getActivity();
		activity.disableDrawer();
		activity.findViewById(R.id.menu_frame).setVisibility(View.GONE);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			if (actionBar.getCustomView() != null) {
				TextView subtitle = actionBar.getCustomView().findViewById(R.id.action_bar_subtitle);
				subtitle.setText(R.string.settings);
			}
		}
        // Disables the push toggle where the check fails, so the change handler that registers
        // with the messaging handler can't be triggered there.
        findPreference(getString(R.string.pushNotificationKey)).setEnabled(GoogleCloudMessagingHandler.checkPlayServices(activity));
	}

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so changes are only handled while the fragment is
        // started. The ringtone summary is recomputed from stored values on every start.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateRingtoneSummary((RingtonePreference) findPreference(getString(R.string.pushNotificationRingtoneKey)),
                getPreferenceScreen().getSharedPreferences().getString(getString(R.string.pushNotificationRingtoneKey), DEFAULT_NOTIFICATION));
        Preference editPersonalisation = findPreference(getString(R.string.personalizationEditKey));
        // The click listener is set again on every onStart, and each call replaces the previous
        // one.
        editPersonalisation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                activity.switchContent(new PersonalizationFragment());
                return true;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		activity.switchContent();
		return true;
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The new state is read from the preference widget, not from the passed preferences. Both
        // a missing preference and an unchecked box lead to unregistering.
        if (getString(R.string.pushNotificationKey).equals(key)) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            if (pref != null && pref.isChecked()) {
                GoogleCloudMessagingHandler.register(activity);
                return;
            }
            GoogleCloudMessagingHandler.unregister(activity);
            return;
        }
        if (getString(R.string.pushNotificationRingtoneKey).equals(key)) {
            // Reads the new value from the passed preferences, falling back to the default URI
            // when the key has no value.
            updateRingtoneSummary(findPreference(key), sharedPreferences.getString(key, DEFAULT_NOTIFICATION));
        }
    }

    private void updateRingtoneSummary(Preference pref, String ringtoneUri) {
        Uri uri = Uri.parse(ringtoneUri);
        // getRingtone returns null when the URI can't be resolved to a ringtone. That case shows
        // the fixed fallback label instead of a title.
        Ringtone ring = RingtoneManager.getRingtone(activity, uri);
        if (ring != null) {
            pref.setSummary(ring.getTitle(activity));
            return;
        }
        pref.setSummary("Bešumno");
    }
}
