/*
 * Shows a list of attachments as rows with an icon, a full name and a status text, and lets the
 * user start a background download from each row's popup menu. getView inflates a row or reuses
 * one, keeps its views in an AttachmentHolder tag, and checks whether a file with the same name
 * already exists in the public Downloads directory to pick the status text. The overflow listener
 * repeats that existence check when the menu opens, to show either the save item or the
 * download-again item. Either item sends the same intent to AttachmentDownloadService, carrying
 * the URL, file name, MIME type, size and the activity's cookie.
 */
package hr.obderia.u03.kp.attachment;

import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.utils.ConvertUtils;

import java.io.File;
import java.util.List;

/**
 * ArrayAdapter which serves for displaying message attachments
 */
public class AttachmentArrayAdapter extends ArrayAdapter<Attachment> {

    /**
     * Owning activity: supplies the layout inflater, is the context for the popup and the service
     * intent, and provides the cookie passed to downloads.
     */
    private final PretinacActivity activity;

    /**
     * Same list handed to the ArrayAdapter superclass; getView reads rows from it by position, so
     * it must stay in step with the adapter's count.
     */
    private final List<Attachment> attachmentList;

    private final int rowResourceId;

    public AttachmentArrayAdapter(final PretinacActivity activity, final List<Attachment> attachmentList) {
        super(activity, R.layout.attachment_row, attachmentList);
        this.activity = activity;
        this.attachmentList = attachmentList;
        this.rowResourceId = R.layout.attachment_row;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        AttachmentHolder attachmentHolder;

        final Attachment attachment = attachmentList.get(position);

        // A null convertView means there is no row to recycle, so one is inflated without
        // attaching it to the parent (the ListView adds it) and its views are stored in a holder
        // tag so later reuses skip findViewById.
        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(rowResourceId, parent, false);
            attachmentHolder = new AttachmentHolder();
            attachmentHolder.iconImageView = convertView.findViewById(R.id.attachment_row_icon);
            attachmentHolder.nameTextView = convertView.findViewById(R.id.attachment_row_name);
            attachmentHolder.sizeTextView = convertView.findViewById(R.id.attachment_row_size);
            convertView.setTag(attachmentHolder);
        } else {
            // A recycled row carries the holder that was set when it was first inflated.
            attachmentHolder = (AttachmentHolder) convertView.getTag();
        }

        // Rebound on every call so recycled rows act on their current attachment
        convertView.findViewById(R.id.attachment_row_overflow_button).
                setOnClickListener(new OnAttachmentOverflowClikcListener(attachment));

        // The path is the Downloads directory plus name, a dot and extension, e.g. name "report"
        // and extension "pdf" give "<Downloads>/report.pdf"; a file at that path counts as already
        // present.
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + attachment.getName() + "." + attachment.getExtension());

        attachmentHolder.iconImageView.setImageResource(R.drawable.ic_attachment);
        attachmentHolder.nameTextView.setText(attachment.getName() + "." + attachment.getExtension());

        // A size of zero is treated as unknown, so only the existence marker or an empty string is
        // shown; otherwise the marker, when present, prefixes the size formatted by
        // ConvertUtils.getFileSize.
        if (attachment.getAttachmentSize() == 0) {
            attachmentHolder.sizeTextView.setText(file.exists() ? "Spremljeno" : "");
        } else {
            attachmentHolder.sizeTextView.setText((file.exists() ? "Spremljeno, " : "") + ConvertUtils.getFileSize(attachment.getAttachmentSize()));
        }

        return convertView;
    }

    /**
     * View holder pattern
     */
    static class AttachmentHolder {
        /**
         * Set once when the row is inflated and reused for every attachment the row later shows.
         */
        ImageView iconImageView;
        TextView nameTextView;
        TextView sizeTextView;
    }

    /**
     * onclick Listener for more button
     */
    private class OnAttachmentOverflowClikcListener implements View.OnClickListener {

        /**
         * The attachment that getView bound when it last set this listener on the row.
         */
        private final Attachment attachment;

        public OnAttachmentOverflowClikcListener(final Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onClick(final View v) {
            // The menu is anchored to the overflow button that was pressed.
            final PopupMenu popup = new PopupMenu(activity, v);
            popup.inflate(R.menu.attachment_overflow_menu);

            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath() + "/" + attachment.getName() + "." + attachment.getExtension());

            // Existence is checked again at click time because the file may have been downloaded
            // after the row was drawn; exactly one of the two items is visible.
            popup.getMenu().findItem(R.id.attachment_overflow_menu_save).setVisible(!file.exists());
            popup.getMenu().findItem(R.id.attachment_overflow_menu_download_again).setVisible(file.exists());

            // Whichever item is clicked, the same download starts; the clicked item is not
            // inspected.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(final MenuItem item) {
                    final Intent downloadIntent = new Intent(activity, AttachmentDownloadService.class);
                    // The file name sent here matches the one getView checks, so once the service
                    // copies the download into Downloads the row shows the file as present.
                    downloadIntent.putExtra(AttachmentDownloadService.URL_EXTRA, "https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/" + attachment.getPath());
                    downloadIntent.putExtra(AttachmentDownloadService.FILE_NAME_EXTRA, attachment.getName() + "." + attachment.getExtension());
                    downloadIntent.putExtra(AttachmentDownloadService.MIME_TYPE_EXTRA, attachment.getMimeType());
                    downloadIntent.putExtra(AttachmentDownloadService.FILE_SIZE_EXTRA, attachment.getAttachmentSize());
                    // Stored under the literal key "kpCookie", which AttachmentDownloadService
                    // reads with the same literal.
                    downloadIntent.putExtra("kpCookie", activity.getCookie());

                    // Returning true marks the click as handled.
                    activity.startService(downloadIntent);
                    return true;
                }
            });

            popup.show();
        }
    }
}
