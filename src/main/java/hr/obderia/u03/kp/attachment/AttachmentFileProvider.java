/*
 * Gives other apps read-only file descriptors for files in the app cache's "attachment"
 * subdirectory, addressed by content URI. onCreate registers a single-segment pattern under
 * AUTHORITY; openFile accepts only matching URIs whose last segment has no slash or backslash, and
 * opens cacheDir/attachment/<segment>. The other ContentProvider operations do nothing and return
 * null or zero.
 */
package hr.obderia.u03.kp.attachment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

/**
 * Content provider which allows other apps to open files at specified path in cache folder
 */
public class AttachmentFileProvider extends ContentProvider {

    /**
     * The authority of this content provider.
     */
    public static final String AUTHORITY = "hr.obderia.kp.attachment.provider";

    /**
     * Tag for logging.
     */
    private static final String LOG_TAG = "AttachmentFileProvider";

    /**
     * UriMatcher used to match against incoming requests
     */
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // "*" matches exactly one path segment and is mapped to code 1; anything else yields
        // NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull final Uri uri, @NonNull final String mode) throws FileNotFoundException {

        if (uriMatcher.match(uri) != 1) {
            Log.e(LOG_TAG, "Unsupported uri: '" + uri + "'.");
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // getLastPathSegment returns the decoded segment, so encoded separators appear here and
        // are refused.
        if (StringUtils.containsAny(uri.getLastPathSegment(), '\\', '/')) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        String fileLocation = getContext().getCacheDir() + File.separator + "attachment" + File.separator + uri.getLastPathSegment();

        // The requested mode is ignored and the file always opens read-only; a missing file makes
        // open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(fileLocation), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(@NonNull final Uri url, final String where, final String[] whereArgs) {
        // Writes and queries are unsupported: delete and update report zero rows, insert, query
        // and getType return null.
        return 0;
    }

    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues contentvalues) {
        return null;
    }

    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String s, final String[] as, final String s1) {
        return null;
    }

    @Override
    public int update(@NonNull final Uri uri, final ContentValues contentvalues, final String s, final String[] as) {
        return 0;
    }

    @Override
    public String getType(@NonNull final Uri uri) {
        return null;
    }
}
