/*
 * Opens the database named by PretinacDatasource.DATABASE_NAME at the version the datasource
 * passes in. onCreate builds the three tables and stores a last-sync timestamp of 0. onUpgrade
 * drops all three tables and calls onCreate, so any version increase discards every stored
 * message, attachment and map.
 */
package hr.obderia.u03.kp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hr.obderia.u03.kp.provider.PretinacContract.AttachmentsTable;
import hr.obderia.u03.kp.provider.PretinacContract.MapsTable;
import hr.obderia.u03.kp.provider.PretinacContract.MessagesTable;

class PretinacDatabaseHelper extends SQLiteOpenHelper {

	private final Context context;

	public PretinacDatabaseHelper(Context context, int dbVersion) {
		super(context, PretinacDatasource.DATABASE_NAME, null, dbVersion);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MessagesTable.CRETAE_SQL);
		db.execSQL(AttachmentsTable.CRETAE_SQL);
		db.execSQL(MapsTable.CREATE_SQL);
		
		// commit writes synchronously, so the reset timestamp is in place before table creation
		// returns.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
			.edit()
			.putLong("kp_last_sync_timestamp", 0)
			.commit();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(MessagesTable.DROP_SQL_TABLE);
		db.execSQL(AttachmentsTable.DROP_SQL_TABLE);
		db.execSQL(MapsTable.DROP_SQL_TABLE);
		
		onCreate(db);
	}

}
