/*
 * CursorLoader that replaces the usual content resolver query with the datasource's loadMessages
 * for the given URI. The loader framework runs loadInBackground on a worker thread and delivers
 * the returned cursor to its callbacks.
 */
package hr.obderia.u03.kp.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import hr.obderia.u03.kp.provider.PretinacDatasource;

public class FetchMessageLoader extends CursorLoader {

	private final Context context;
	private final PretinacDatasource datasource;
	private final Uri uri;

	public FetchMessageLoader(Context context, PretinacDatasource datasource, Uri uri) {
		super(context);
		this.context = context;
		this.datasource = datasource;
		this.uri = uri;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = datasource.loadMessages(context, uri);
		// filled here, as CursorLoader does, while its database is open
		cursor.getCount();
		return cursor;
	}
}
