/*
 * Handles queued download intents one at a time on a worker thread, reports progress in a single
 * notification and, on success, copies the file to the public Downloads directory. Each intent
 * carries a URL, file name, MIME type, size and cookie, and getFile streams the response into a
 * cache subdirectory, updating the notification after every buffer read. After the copy, tapping
 * the notification opens the cached file through a content URI, and a local broadcast announces
 * completion; any exception instead is logged and puts an error text on the same notification. The
 * builder and manager are created in onCreate and shared by every later intent.
 */
package hr.obderia.u03.kp.attachment;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.utils.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Intent service which serves for downloading attachments
 */
public class AttachmentDownloadService extends IntentService {

    /**
     * Extra keys read by onHandleIntent; senders such as AttachmentArrayAdapter use these
     * constants.
     */
    public static final String URL_EXTRA = "kp_url_extra";

    public static final String FILE_NAME_EXTRA = "kp_file_name_extra";

    public static final String MIME_TYPE_EXTRA = "kp_mime_type_extra";

    public static final String FILE_SIZE_EXTRA = "kp_file_size_extra";

    private static final String LOG_TAG = "AttachmentDownloadService";

    /**
     * Every download uses this id, so each one updates or replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 212;

    private NotificationCompat.Builder builder;

    private NotificationManager notificationManager;

    public AttachmentDownloadService() {
        super("AttachmentDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.builder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(R.drawable.ic_notification_attachment_light)
                .setContentTitle("Preuzimanje primitka")
                .setContentText("Preuzimanje...")
                .setTicker("Započelo pruzimanje primitka");

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The starting notification is posted when the service is created, before any intent is
        // handled.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final String url = intent.getStringExtra(URL_EXTRA);
        final String fileName = intent.getStringExtra(FILE_NAME_EXTRA);
        final String mimeType = intent.getStringExtra(MIME_TYPE_EXTRA);
        // Defaults to -1 when the extra is missing.
        final long fileSize = intent.getLongExtra(FILE_SIZE_EXTRA, -1);

        final String kpCookie = intent.getStringExtra("kpCookie");

        try {
            final File downloadedFile = getFile(fileName, url, fileSize, kpCookie);

            // The copy keeps the file name; the cached file remains and is the one the
            // notification opens.
            FileUtils.copyFileToDirectory(downloadedFile, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            Uri fileUri = FileProvider.getUriForFile(getApplication().getApplicationContext(), "ibas.provider", downloadedFile);

            Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
            handlerIntent.setDataAndType(fileUri, mimeType);
            // The viewer may read the file through the provider.
            handlerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // setProgress(0, 0, false) removes the bar and auto-cancel clears the notification on
            // tap; with request code 0 and FLAG_UPDATE_CURRENT, a later completion replaces the
            // extras of an earlier pending intent.
            builder.setContentText("Preuzimanje završeno.")
                    .setContentIntent(PendingIntent.getActivity(this.getApplicationContext(), 0, handlerIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setProgress(0, 0, false)
                    .setAutoCancel(true);

            notificationManager.notify(NOTIFICATION_ID, builder.build());

            // The local broadcast reaches only receivers registered in this app for this action.
            final Intent completeIntent = new Intent("hr.obderia.u03.kp.download.complete");
            LocalBroadcastManager.getInstance(this).sendBroadcast(completeIntent);

        } catch (final Exception e) {
            // Errors are only logged and shown; the intent is not retried.
            Log.e(LOG_TAG, "Error downloading attachment: " + Log.getStackTraceString(e));
            builder.setContentText("Error downloading file. Please try again.")
                    .setProgress(0, 0, false);

            notificationManager.notify(NOTIFICATION_ID, builder.build());

        }
    }

    private File getFile(final String filename, final String url, final long fileSize, final String kpCookie) throws IOException {
        int count;
        int total = 0;
        byte[] buffer = new byte[1024];

        // AttachmentFileProvider reads from this same "attachment" subdirectory of the cache.
        File dir = new File(getCacheDir() + File.separator + "attachment");
        if (!dir.exists()) {
            dir.mkdir();
        }

        File file = new File(getCacheDir() + File.separator + "attachment", filename);
        // The canonical path must lie inside the directory, so a name such as "../x" is rejected
        // before anything is written.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid attachment file name: " + filename);
        }
        // Both streams are closed when the download ends, also when it fails.
        try (FileOutputStream fos = new FileOutputStream(file);
             InputStream is = DownloadUtils.getConnectionInputStream(url, kpCookie)) {

            // The loop ends when read returns -1 at end of stream; total counts bytes so far, e.g.
            // 3072 after three full 1024-byte reads, and the notification is rebuilt after each
            // read.
            while ((count = is.read(buffer)) > 0) {
                total += count;
                // The long size is cast to int as the progress maximum.
                builder.setProgress((int) fileSize, total, false);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
                fos.write(buffer, 0, count);
            }

            fos.flush();
        }

        return file;
    }
}
