/*
 * Downloads a fixed PDF over HTTPS into a pdf folder on external storage and then asks the user to
 * pick an app to open it. doInBackground creates the folder and file, streams the response into
 * the file and launches the viewer, in that order. It returns true on success or the caught
 * exception, so a caller reading the result has to check its type. The activity given to the
 * constructor is the one that starts the chooser.
 */
package hr.obderia.u03.kp.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import hr.obderia.u03.kp.PretinacActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownload extends AsyncTask{

    private final PretinacActivity pretinacActivity;

    public HttpDownload(PretinacActivity pretinacActivity) {
        this.pretinacActivity = pretinacActivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .toString();
            File folder = new File(extStorageDirectory, "pdf");
            // The result of mkdir is not checked; a folder that already exists is fine, and one
            // that cannot be made makes the FileOutputStream below throw, so the task returns that
            // exception.
            folder.mkdir();
            File file = new File(folder, "Upute_mPretinac_Android.pdf");
            try {
                // An existing file is kept here and then truncated by the stream opened below.
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The file, the response stream and the connection are closed also when the download
            // fails.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                URL url = new URL("https://pretinac.gov.hr/uputeokp/mPretinac_Android.pdf");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                // No request body: with output on, Android would send the request as a POST.
                c.setDoOutput(false);
                c.connect();

                try (InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // read returns -1 at the end of the stream; until then each pass copies up to
                    // 1024 bytes.
                    while ((len1 = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    c.disconnect();
                }
            }
            // Runs only after the copy has finished and the file stream is closed, so the viewer
            // gets the whole file.
            showPdf();
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
        return true;
    }

    private void showPdf() {
        // Rebuilds the path written in doInBackground; it must stay in step with the folder and
        // file names there.
        File file = new File(Environment.getExternalStorageDirectory()
                + "/pdf/Upute_mPretinac_Android.pdf");
        Uri targetUri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(targetUri, "application/pdf");
        // The chooser makes the user pick an app each time instead of going straight to a default
        // viewer.
        Intent intent2 = Intent.createChooser(intent, "Izaberite aplikaciju");
        pretinacActivity.startActivity(intent2);
    }
}
