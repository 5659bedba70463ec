/*
 * Builds the about screen. onCreateView inflates the layout and attaches one click listener each
 * to the terms, rate and feedback entries. onActivityCreated runs after the view exists: it caches
 * the hosting PretinacActivity, disables its drawer, hides the menu frame, sets the action bar
 * subtitle and fills in the version line. The listeners are inner classes that read the cached
 * activity field, so they need onActivityCreated to have run before any click. Any options item
 * hands control back to the activity's content switch.
 */
package hr.obderia.u03.kp.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AboutFragment extends Fragment {

	private PretinacActivity activity;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, null);
		v.findViewById(R.id.about_terms_and_conditions).setOnClickListener(new OnTermsAndConditionsClickListener());
		v.findViewById(R.id.about_rate).setOnClickListener(new OnRateClickListener());
		v.findViewById(R.id.about_feedback).setOnClickListener(new OnFeedbackClickListener());
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the fragment is hosted by any other activity type.
		activity = (PretinacActivity) getActivity();
		activity.disableDrawer();
		activity.findViewById(R.id.menu_frame).setVisibility(View.GONE);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			// The subtitle is set only when the action bar uses a custom view; otherwise this step
			// is skipped.
			if (actionBar.getCustomView() != null) {
				TextView subtitle = actionBar.getCustomView().findViewById(R.id.action_bar_subtitle);
				subtitle.setText(R.string.about);
			}
		}
		
		try {
			// With version name 2.1 and code 21, the text is the label followed by "2.1 ( 21 )".
			// If the package lookup fails, only a warning is logged and the layout's default text
			// stays.
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			((TextView) getView().findViewById(R.id.about_version)).setText("Verzija: " + info.versionName + " ( " + info.versionCode + " )");
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("AboutFragment", "Error geting version");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, home included, is handled the same way and is consumed by returning
		// true.
		activity.switchContent();
		return true;
	}
	
	private class OnTermsAndConditionsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Reads the whole raw resource as UTF-8 text into the dialog message, and
            // try-with-resources closes the stream. If reading fails, the dialog is still shown,
            // but without a message or close button.
            try (InputStream terms = getResources().openRawResource(R.raw.terms_and_conditions)) {
                builder.setMessage(IOUtils.toString(terms, "UTF-8"))
                        .setNegativeButton("Zatvori", null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            AlertDialog dialog = builder.create();
			dialog.show();
		}
		
	}
	
	private class OnRateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            // Tries the store app's URI scheme first. If no activity handles it, it falls back to
            // the store's web page for the same package name.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
		}
		
	}
	
	private class OnFeedbackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Mail intent with a fixed subject and an empty body. If no app handles mailto, a
			// short toast is shown instead of letting the exception escape.
			intent.setData(Uri.parse("mailto:helpdesk@vendor.example?subject=" + "Povratna informacija o korištenju Android aplikacije" + "&body=" + ""));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "Nije pronađena aplikacija za e-poštu.", Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}

}
