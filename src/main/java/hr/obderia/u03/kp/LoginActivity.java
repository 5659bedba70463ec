/*
 * Drives the login screen. onCreate reads the intent action and either sends an uninitialize or
 * reauthentication request, or calls init, which shows a PIN fragment when an account of the app's
 * type exists and a NIAS fragment otherwise. The activity is itself the listener for requests that
 * return a cookie string. On success it passes the original action, the extras and the cookie on
 * to PretinacActivity and finishes. On failure it shows an error chosen from the exception and,
 * for a third wrong PIN or an HTTP conflict, wipes the local account, database, preferences and
 * application state.
 */
package hr.obderia.u03.kp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import hr.obderia.u03.kp.login.NiasFragment;
import hr.obderia.u03.kp.login.PinFragment;
import hr.obderia.u03.kp.provider.PretinacDatasource;
import hr.obderia.u03.kp.request.UserLoginRequest;
import hr.obderia.u03.kp.request.UserReauthenticationRequest;
import hr.obderia.u03.kp.request.UserUninitalizeRequest;
import hr.obderia.u03.kp.service.GsonService;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class LoginActivity extends Activity implements RequestListener<String> {
	/**
	 * When the launching intent has this action, onCreate sends a reauthentication request built
	 * from the "kpCookie" extra instead of showing a login fragment.
	 */
	public static final String REAUTHENTICATION_REQUEST_ACTION = "hr.obderia.u03.kp.reauthentication.action";

	/**
	 * When the launching intent has this action, onCreate sends an uninitialize request built from
	 * the "kpCookie" extra instead of showing a login fragment.
	 */
	public static final String UNINITALIZE_REQUEST_ACTION = "hr.obderia.u03.kp.uninitalize.action";

	/**
	 * Started in onStart and told to stop in onStop. Fragments reach it through getSpiceManager.
	 */
	private final SpiceManager spiceManager = new SpiceManager(GsonService.class);

	private FrameLayout progressLayout;

	/**
	 * Set by init and switchToPinFragment. The PIN button handlers and onRequestSuccess call it
	 * directly, so they need a PIN fragment to have been shown first.
	 */
	private PinFragment pinFragment;

	private TextView errorTextView;

	private ProgressBar progressBar;

	/**
	 * Set by onRequestFailure and cleared by loginTryAgain. It is read only through isError.
	 */
	private boolean error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		progressLayout = findViewById(R.id.loginProgressLinearLayout);
		errorTextView = findViewById(R.id.login_error_text_view);
		progressBar = findViewById(R.id.loginProgressBar);

		// Calling equals on the constant also handles an intent with no action, which falls
		// through to init(false).
		if (UNINITALIZE_REQUEST_ACTION.equals(getIntent().getAction())) {
			UserUninitalizeRequest userUninitalizeRequest = new UserUninitalizeRequest(this, getIntent().getStringExtra("kpCookie"));
			spiceManager.execute(userUninitalizeRequest, new UserUninitalizeRequestListener());
		} else if (REAUTHENTICATION_REQUEST_ACTION.equals(getIntent().getAction())) {
			UserReauthenticationRequest userReauthenticationRequest = new UserReauthenticationRequest(this, getIntent().getStringExtra("kpCookie"));
			spiceManager.execute(userReauthenticationRequest, new UserReauthenticationRequesttListener());
		} else {
			init(false);
		}
	}

	/**
	 * Only the first account of the configured type is used. Its installation id is stored in the
	 * application and passed to the PIN fragment together with the back-button flag. Example:
	 * pressing back on the NIAS screen while an account exists calls init(true) and shows the PIN
	 * fragment again.
	 */
	public void init(boolean isBackButtonPressed) {
		PretinacApplication application = (PretinacApplication) getApplication();
		AccountManager accountManager = AccountManager.get(this);

		Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
		if (accounts != null && accounts.length > 0) {
			String instalationId = accountManager.getUserData(accounts[0], "kp_account_istalation_id");

			application.setActiveAccount(accounts[0]);
			application.setInstalationId(instalationId);

			pinFragment = new PinFragment();
			Bundle b = new Bundle(1);
			b.putString("kp_account_istalation_id", instalationId);
			b.putBoolean("isBackButtonPressed", isBackButtonPressed);

			pinFragment.setArguments(b);
			getFragmentManager().beginTransaction()
					.replace(R.id.login_activity_fragment_container, pinFragment)
					.commit();

			// The progress layout is hidden only on the PIN path. With no account it stays as it
			// was for the NIAS fragment.
			progressLayout.setVisibility(View.GONE);
		} else {
			getFragmentManager().beginTransaction()
					.replace(R.id.login_activity_fragment_container, new NiasFragment())
					.commit();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    @Override
    public void onBackPressed() {
        // Back on the PIN screen finishes the activity and then kills the whole process. Any other
        // fragment, or an empty container, is rebuilt through init(true).
        Fragment fragment = getFragmentManager().findFragmentById(R.id.login_activity_fragment_container);
        if (fragment instanceof PinFragment) {
            super.onBackPressed();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            init(true);
        }
	}

	@Override
	public void onRequestSuccess(String kpCookie) {
		// A successful login resets the failed-attempt count shown by the PIN fragment.
		pinFragment.setFailAttempts(0);
		Intent intent = new Intent(getApplicationContext(), PretinacActivity.class);
		// Copying the action lets PretinacActivity see, for example, the reauthentication action
		// that opened this screen.
		intent.setAction(getIntent().getAction());

		if (getIntent() != null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}

		// This is written after putExtras, so the new cookie replaces any "kpCookie" extra copied
		// from the original intent.
		intent.putExtra("kpCookie", kpCookie);
		startActivity(intent);
		finish();
	}

	@Override
	public void onRequestFailure(SpiceException exception) {
		// Every failure swaps the spinner for the error text while keeping the progress layout
		// visible.
		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		errorTextView.setVisibility(View.VISIBLE);

		// Wrong PIN is checked first. Example: a cause reporting 3 failed attempts sets the PIN
		// error, wipes everything through deinitialize, then passes 3 to the PIN fragment. With 2
		// attempts only the message and count change.
		if (exception != null && exception.getCause() != null && exception.getCause() instanceof UserLoginRequest.WrongPinException) {
		    errorTextView.setText(R.string.errorOnSplashPin);
            if (((UserLoginRequest.WrongPinException) exception.getCause()).getFailAttemptCount() >= 3) {
                deinitialize();
			}
			pinFragment.setFailAttempts(((UserLoginRequest.WrongPinException) exception.getCause()).getFailAttemptCount());
		} else if (exception != null && exception.getCause() != null && exception.getCause() instanceof HttpClientErrorException && HttpStatus.CONFLICT.equals(((HttpClientErrorException) exception.getCause()).getStatusCode())) {
			errorTextView.setText(R.string.errorNoUser);
			deinitialize();
		} else if (exception != null && exception instanceof NoNetworkException) {
			errorTextView.setText(R.string.errorNoInternetConnection);
		} else if (exception != null && exception.getCause() != null && exception instanceof NetworkException) {
			errorTextView.setText(R.string.errorNoWebService);
		} else {
			errorTextView.setText(R.string.errorOnSplash);
		}
		error = true;
	}

	/**
	 * Removes the account, the database, both preference files and the application state, then
	 * removes the PIN fragment, if one was shown. Callers that need a screen add one afterwards.
	 */
	private void deinitialize() {
		AccountManager accountManager = AccountManager.get(this);
		// No callback or handler is passed, so the removal result is not awaited.
		accountManager.removeAccount(((PretinacApplication) getApplication()).getActiveAccount(), null, null);

        deleteDatabase("kp.user.database");
        PretinacDatasource.removeInstance();

        // commit writes synchronously, so the cleared preferences are on disk before the following
        // steps run.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefs.edit().clear().commit();

        SharedPreferences securityLevelPrefs = getApplication().getSharedPreferences("securityLevelPreferences", MODE_PRIVATE);
        SharedPreferences.Editor securityLevelPrefsEditor = securityLevelPrefs.edit();
        securityLevelPrefsEditor.clear();
        securityLevelPrefsEditor.commit();

        ((PretinacApplication) getApplication()).setInstalationId(null);
        ((PretinacApplication) getApplication()).setActiveAccount(null);
        ((PretinacApplication) getApplication()).setSavedPin(null);
        ((PretinacApplication) getApplication()).setReauthenticationMessageUuid(null);
        ((PretinacApplication) getApplication()).setReauthenticationMinSecurityLevel(null);

        // On the uninitialize and reauthentication paths no PIN fragment may have been shown yet.
        if (pinFragment != null) {
            getFragmentManager().beginTransaction().remove(pinFragment)
                    .commit();
        }
	}

	/**
	 * Resets the error display, then asks the fragment in the container to retry. A fragment there
	 * must implement Retryable, otherwise the cast throws. An empty container is rebuilt with
	 * init(false).
	 */
	public void loginTryAgain(View view) {
		error = false;
		errorTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		Fragment fragment = getFragmentManager().findFragmentById(R.id.login_activity_fragment_container);
		if (fragment != null) {
			((Retryable) fragment).retry();
		} else {
			init(false);
		}
	}

	/**
	 * Keeps the reference so the PIN button handlers and the login result callbacks reach this
	 * fragment.
	 */
	public void switchToPinFragment(PinFragment pinFragment) {
		this.pinFragment = pinFragment;
		getFragmentManager().beginTransaction().replace(R.id.login_activity_fragment_container, pinFragment).commit();
		getProgressLayout().setVisibility(View.GONE);
	}

	/**
	 * Forwards the click to the current PIN fragment.
	 */
	public void onPinNumButtonClick(View callElement) {
		pinFragment.onPinNumButtonClick(callElement);
	}

	public void onPinOkButtonClick(View callElement) {
		pinFragment.onPinOkButtonClick(callElement);
	}

	public void onPinDeleteButtonClick(View callElement) {
		pinFragment.onPinDeleteButtonClick(callElement);
	}

	/**
	 * Yes wipes all local state and adds a NIAS fragment. add is enough because deinitialize has
	 * already removed the PIN fragment. No only closes the dialog.
	 */
	public void onForgetTextClick(View element) {
		new AlertDialog.Builder(this)
		    .setMessage(R.string.pinForgottenDialogMessage)
		    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	deinitialize();
                    getFragmentManager().beginTransaction().
                        add(R.id.login_activity_fragment_container, new NiasFragment())
                        .commit();
                }

            })
            .setNegativeButton(R.string.no, null)
        .show();
	}

	public boolean isError() {
		return error;
	}

	public FrameLayout getProgressLayout() {
		return progressLayout;
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

    /**
     * Failures go through the activity's common error display. On success the Integer result is
     * ignored and a NIAS fragment is added, since onCreate put nothing in the container on this
     * path.
     */
    public class UserReauthenticationRequesttListener implements RequestListener<Integer> {

        @Override
        public void onRequestFailure(SpiceException e) {
            LoginActivity.this.onRequestFailure(e);
        }

        @Override
        public void onRequestSuccess(Integer id) {
            getFragmentManager().beginTransaction()
                .add(R.id.login_activity_fragment_container, new NiasFragment())
                .commit();
        }

    }

	/**
	 * Same handling as the reauthentication listener: shared error display on failure, and a NIAS
	 * fragment added on success.
	 */
	public class UserUninitalizeRequestListener implements RequestListener<Integer> {

        @Override
        public void onRequestFailure(SpiceException e) {
            LoginActivity.this.onRequestFailure(e);
        }

        @Override
        public void onRequestSuccess(Integer id) {
            getFragmentManager().beginTransaction()
                .add(R.id.login_activity_fragment_container, new NiasFragment())
                .commit();
        }

	}

	/**
	 * Fragments placed in the login container implement this so loginTryAgain can restart their
	 * work.
	 */
	public interface Retryable {
		public void retry();
	}

}
