/*
 * Collects a numeric PIN, either to sign in an existing installation or to choose and confirm a
 * new one. The public click handlers take the pressed View: they append a digit, drop the last one
 * and enable OK only at four or more characters. With an installation id in the arguments, OK
 * sends a UserLoginRequest. Without one, the first OK stores the entry and a matching second entry
 * sends a UserInitializeRequest with the session cookie passed in by NiasFragment. Requests run on
 * the activity's SpiceManager with the activity as listener, and retry and setFailAttempts let
 * callers reset the prompt and store the failure count.
 */
package hr.obderia.u03.kp.login;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hr.obderia.u03.kp.LoginActivity;
import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.request.UserInitializeRequest;
import hr.obderia.u03.kp.request.UserLoginRequest;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class PinFragment extends Fragment implements LoginActivity.Retryable {

    /**
     * Shared-preferences key for the persisted failed-attempt count, which selects the prompt
     * text.
     */
    private static final String FAIL_ATTEMPTS_KEY = "kp_fail_attempts_count";

    private static final long VIBRATION_DURATION_MILLS = 30;

    private TextView messageTextView;
    private EditText passwordEditText;
    private Button okButton;

    private LoginActivity activity;
    private SharedPreferences preferences;
    private PretinacApplication application;
    private String cookie;
    /**
     * First entry of a new PIN, held until the confirming entry. After the comparison it is
     * blanked and set to null, whether or not the entries match.
     */
    private char[] pin;
    private String instalationId;
    private Vibrator vibrator;
    private int failAttempts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.fragment_pin, null);
        passwordEditText = viewGroup.findViewById(R.id.pin_fragment_password);
        messageTextView = viewGroup.findViewById(R.id.pin_fragment_message);
        okButton = viewGroup.findViewById(R.id.pin_fragment_ok_button);
        activity = (LoginActivity) getActivity();
        cookie = getArguments().getString("kpCookie");
        application = (PretinacApplication) activity.getApplication();
        Bundle arguments = getArguments();
        // On reauthentication the saved PIN is sent straight away with the new cookie and the
        // keypad is hidden, unless the arguments say the back button was pressed. A clone is
        // passed so the request gets its own array.
        if (application.getReauthenticationMinSecurityLevel() != null
                && !arguments.getBoolean("isBackButtonPressed")) {
            UserInitializeRequest request = new UserInitializeRequest(application, cookie, ArrayUtils.clone(application.getSavedPin()));
            activity.getSpiceManager().execute(request, activity);
            viewGroup.setVisibility(View.INVISIBLE);
        }
        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.instalationId = getArguments().getString("kp_account_istalation_id");
        preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Defaults to 0 when nothing is stored, which gives the plain enter-PIN prompt.
        failAttempts = preferences.getInt(FAIL_ATTEMPTS_KEY, 0);
        if (instalationId != null) {
            messageTextView.setText(getEnterPinText());
        } else {
            messageTextView.setText(R.string.pinChoose);
            // With no installation id there is no existing PIN to forget, so the forget text is
            // hidden.
            getView().findViewById(R.id.pin_fragment_forget_text).setVisibility(View.GONE);
        }
    }

    public void onPinNumButtonClick(View button) {
        vibrator.vibrate(VIBRATION_DURATION_MILLS);
        String buttonVal = ((Button) button).getText().toString();
        passwordEditText.append(buttonVal);
        // OK stays disabled below four characters. For example, pressing a fourth digit after
        // "123" enables it.
        okButton.setEnabled(passwordEditText.getText().length() >= 4);
    }

    public void onPinOkButtonClick(View button) {
        vibrator.vibrate(VIBRATION_DURATION_MILLS);
        if (instalationId != null) {
            activity.getProgressLayout().setVisibility(View.VISIBLE);
            // The entered text is turned into a char array twice, once for the request and once
            // for the PIN saved in the application, so the two arrays are independent.
            UserLoginRequest request = new UserLoginRequest(instalationId,
                    passwordEditText.getText().toString().toCharArray());
            activity.getSpiceManager().execute(request, activity);
            application.setSavedPin(passwordEditText.getText().toString().toCharArray());
        } else {
            // The first entry is stored as the chosen PIN only when not reauthenticating;
            // otherwise the entry goes straight to the comparison.
            if (pin == null && application.getReauthenticationMinSecurityLevel() == null) {
                pin = passwordEditText.getText().toString().toCharArray();
                messageTextView.setText(R.string.pinChooseConfirm);
            } else {
                char[] enteredPin = passwordEditText.getText().toString().toCharArray();
                // Arrays.equals returns false when pin is null, so in that case the retry message
                // is shown.
                if (Arrays.equals(pin, enteredPin)) {
                    activity.getProgressLayout().setVisibility(View.VISIBLE);
                    // The request receives a clone, so blanking pin below doesn't change the array
                    // it sends.
                    UserInitializeRequest request = new UserInitializeRequest(application, cookie, ArrayUtils.clone(pin));
                    activity.getSpiceManager().execute(request, activity);
                    application.setSavedPin(passwordEditText.getText().toString().toCharArray());
                } else {
                    messageTextView.setText(R.string.pinChooseRetry);
                }
                // During reauthentication no PIN was chosen here, so pin may be null.
                if (pin != null) {
                    Arrays.fill(pin, ' ');
                }
                Arrays.fill(enteredPin, ' ');
                // Reset so the next OK starts a new choose-and-confirm round after either a match
                // or a mismatch.
                pin = null;
            }
        }
        // The field is cleared and OK disabled after every press, whatever the branch.
        passwordEditText.getText().clear();
        okButton.setEnabled(false);
    }

    public void onPinDeleteButtonClick(View button) {
        vibrator.vibrate(VIBRATION_DURATION_MILLS);
        // The pattern .$ drops the last character; on empty text nothing changes.
        passwordEditText.setText(StringUtils.removePattern(passwordEditText.getText().toString(), ".$"));
        okButton.setEnabled(passwordEditText.getText().length() >= 4);
    }

    @Override
    public void retry() {
        // Hides the progress overlay and restores the prompt for the current mode. A half-finished
        // choose round keeps its stored first entry.
        activity.getProgressLayout().setVisibility(View.GONE);
        if (instalationId != null) {
            messageTextView.setText(getEnterPinText());
        } else {
            messageTextView.setText(R.string.pinChoose);
        }
    }

    private int getEnterPinText() {
        int enterPinString;
        // A count of 1 selects pinEnter2try and 2 selects pinEnter1try; 0 or any other value uses
        // pinEnter.
        switch (this.failAttempts) {
            default:
                enterPinString = R.string.pinEnter;
                break;
            case 1:
                enterPinString = R.string.pinEnter2try;
                break;
            case 2:
                enterPinString = R.string.pinEnter1try;
                break;
        }
        return enterPinString;
    }

    /**
     * Needs onActivityCreated to have set preferences. It updates only the field and the stored
     * value, written synchronously by commit; the prompt text changes on the next retry or
     * onActivityCreated.
     */
    public void setFailAttempts(int failAttempts) {
        this.failAttempts = failAttempts;
        preferences.edit().putInt(FAIL_ATTEMPTS_KEY, failAttempts).commit();
    }

}
