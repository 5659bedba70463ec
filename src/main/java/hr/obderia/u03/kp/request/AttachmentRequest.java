/*
 * Downloads one message attachment into an "attachment" folder under the app cache and returns the
 * written File. loadDataFromNetwork builds the URL from mainUrl and the attachment path and names
 * the file name.extension. getFile checks that the name stays inside the folder, then copies the
 * authenticated stream in 1024-byte chunks. It publishes the running byte count as progress and
 * returns null if the request is cancelled.
 */
package hr.obderia.u03.kp.request;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.utils.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request for downloading message attachment
 */
public class AttachmentRequest extends AbstractRequest<File> {

	private final Attachment attachment;

	private final PretinacActivity activity;

	public AttachmentRequest(PretinacActivity activity, Attachment attachment) {
		super(File.class, activity.getCookie(), activity);
		this.activity = activity;
		this.attachment = attachment;
	}

	@Override
	public File loadDataFromNetwork() throws Exception {
		String url = mainUrl + attachment.getPath();
		return getFile(attachment.getName() + "." + attachment.getExtension(),
				url);

	}

	private File getFile(String name, String url) throws IOException {

		// mkdir creates only the last level, so this relies on the cache directory already
		// existing.
		File dir = new File(activity.getCacheDir().getPath() + File.separator
				+ "attachment");
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(dir, name);
		// Canonical paths resolve ".." in the name, so a name like "../x.pdf" lands outside the
		// folder and is rejected. The appended separator stops a sibling folder such as
		// "attachment2" from matching by prefix.
		if (!file.getCanonicalPath().startsWith(
				dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		// Opens before the download starts, so an existing file with the same name is overwritten.
		// Both streams are closed when the download ends, is cancelled or fails.
		try (FileOutputStream outputStream = new FileOutputStream(file);
			 InputStream inputStream = DownloadUtils.getConnectionInputStream(url,
					activity.getCookie())) {

			int read = 0;
			byte[] buffer = new byte[1024];
			int pos = 0;
			while ((read = inputStream.read(buffer)) > 0) {
				if (isCancelled()) {
					return null;
				}
				// pos is the running total; reads of 1024 and then 300 bytes publish 1024 and then
				// 1324.
				pos += read;
				publishProgress(pos);
				outputStream.write(buffer, 0, read);
			}
			outputStream.flush();
		}
		return file;

	}
}
