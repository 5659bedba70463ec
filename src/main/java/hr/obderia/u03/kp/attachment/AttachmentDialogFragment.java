/*
 * Downloads one attachment through the activity's SpiceManager while showing a progress dialog,
 * then offers the result to other apps through a chooser. onCreate either starts an
 * AttachmentRequest keyed by the attachment id or, after recreation, reattaches this fragment as
 * listener to a request still pending under the same key. Progress callbacks update the dialog
 * built in onCreateDialog, and success or failure dismisses it. Cancelling the dialog cancels the
 * request, either directly or through the manager by key. The attachment travels in the fragment
 * arguments so it survives recreation.
 */
package hr.obderia.u03.kp.attachment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.request.AttachmentRequest;
import hr.obderia.u03.kp.utils.ConvertUtils;

import java.io.File;

/**
 * Dialog fragment for opening attachments and displaying progress
 */
public class AttachmentDialogFragment extends DialogFragment implements PendingRequestListener<File>, RequestProgressListener {

    /**
     * Argument key under which newInstance stores the serialized attachment and onCreate reads it
     * back.
     */
    private static final String ATTACHMENT_KEY = "kp_attachment_key";

    private PretinacActivity activity;

    private Attachment attachment;

    /**
     * Held only when this instance started the request, so onCancel can cancel it directly.
     */
    private AttachmentRequest request;

    /**
     * Progress views are looked up only when the attachment size is nonzero and stay null
     * otherwise; onRequestProgressUpdate tests the same condition before touching them.
     */
    private ProgressBar progressBar;

    private TextView progressText;

    private TextView percentageText;

    /**
     * Total size formatted once in onCreate and shown after the slash in the progress text.
     */
    private String fileSize;

    /**
     * Use instead of the constructor: the attachment goes into the arguments, which the platform
     * restores when it recreates the fragment.
     */
    public static AttachmentDialogFragment newInstance(final Attachment attachment) {
        final AttachmentDialogFragment frag = new AttachmentDialogFragment();

        final Bundle args = new Bundle();
        args.putSerializable(ATTACHMENT_KEY, attachment);
        frag.setArguments(args);

        return frag;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a PretinacActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (PretinacActivity) getActivity();

        attachment = (Attachment) getArguments().getSerializable(ATTACHMENT_KEY);
        fileSize = ConvertUtils.getFileSize(attachment.getAttachmentSize());

        // On first creation the request is executed with the attachment id as cache key and a
        // cache expiry of one day. After recreation the fragment only reattaches to a pending
        // request under that key, so request stays null.
        if (savedInstanceState == null) {
            request = new AttachmentRequest(activity, attachment);
            activity.getSpiceManager().execute(request, attachment.getId(), DurationInMillis.ONE_DAY, this);
        } else {
            activity.getSpiceManager().addListenerIfPending(File.class, attachment.getId(), this);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies its own container.
        final View dialogView = inflater.inflate(R.layout.attachment_dialog, null);

        if (dialogView != null) {
            progressBar = dialogView.findViewById(R.id.attachment_progress_bar);

            // The size is cast to int both for this test and as the bar maximum; with a zero size
            // the bar keeps its layout defaults and the texts stay unset.
            if ((int) attachment.getAttachmentSize() != 0) {
                progressBar.setMax((int) attachment.getAttachmentSize());
                percentageText = dialogView.findViewById(R.id.attachment_percentage);
                progressText = dialogView.findViewById(R.id.attachment_progress_text);
            }
        }

        final Dialog d = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        // Touching outside cancels the dialog, which runs onCancel and so stops the download.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    @Override
    public void onRequestFailure(final SpiceException spiceException) {
        Toast.makeText(activity, R.string.errorOnAttachment, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * A null result just closes the dialog; otherwise the file is exposed as a content URI through
     * FileProvider with the given authority and read permission is granted to the app the user
     * picks, while NO_HISTORY keeps that viewer out of the back stack.
     */
    @Override
    public void onRequestSuccess(final File result) {
        if (result != null) {
            Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), "ibas.provider", result);
            handlerIntent.setDataAndType(fileUri, attachment.getMimeType());
            handlerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            Intent openInIntent = Intent.createChooser(handlerIntent, "Izaberite aplikaciju");

            activity.startActivity(openInIntent);
        }

        dismiss();
    }

    /**
     * Called when no request is pending under the key after recreation; left empty, so the dialog
     * stays open without updates.
     */
    @Override
    public void onRequestNotFound() {
    }

    @Override
    public void onRequestProgressUpdate(final RequestProgress progress) {
        if ((int) attachment.getAttachmentSize() != 0) {
            // getProgress returns a float, so the division is not integer division: 512 of 2048
            // bytes gives 0.25 * 100 = 25; any value above 100 is shown as 100%.
            final int percentage = Math.round((progress.getProgress() / attachment.getAttachmentSize()) * 100);
            this.progressBar.setIndeterminate(false);
            // The bar maximum is the size in bytes, so progress is set in bytes too.
            this.progressBar.setProgress((int) progress.getProgress());
            this.percentageText.setText(percentage > 100 ? "100%" : percentage + "%");
            this.progressText.setText(ConvertUtils.getFileSize((long) progress.getProgress()) + " / " + fileSize);
        }
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        // A null request means this instance reattached after recreation, so cancelling goes
        // through the manager with the same class and key used to reattach.
        if (request != null) {
            request.cancel();
        } else {
            activity.getSpiceManager().cancel(File.class, attachment.getId());
        }
    }
}
