/*
 * Holds the names and the CREATE and DROP SQL for the three local SQLite tables: messages,
 * attachments and maps. Each table is a nested interface extending BaseColumns, so _ID is
 * available as the row key, and PretinacDatabaseHelper runs these statements. Messages point at
 * maps through map_id and attachments point at messages through message_id, with no declared
 * foreign keys.
 */
package hr.obderia.u03.kp.provider;

import android.provider.BaseColumns;

public class PretinacContract {

	public interface MessagesTable extends BaseColumns {

		public static final String TABLE_NAME = "messages";
		public static final String MESSAGE_ID = "message_id";
		public static final String MESSAGE_UUID = "message_uuid";
		public static final String SEND_TS = "send_timestamp";
		public static final String CHANGE_TS = "change_timestamp";
		public static final String SECURITY_LEVEL = "security_level";
		public static final String SENDER_SHORT_NAME = "sender_short_name";
		public static final String SENDER_NAME = "sender_name";
		public static final String SUBJECT = "subject";
		public static final String CONTENT = "content";
		public static final String STATUS = "status";
		public static final String STATE = "state";
		/**
		 * The stored column name is this exact string, so changing it changes the schema.
		 */
		public static final String ATTACHMENT_FLAG = "attachement_flag";
		public static final String HIGHLIGHTED = "highlighted";
		public static final String MAP_ID = "map_id";

		/**
		 * message_uuid is UNIQUE and NOT NULL, so a second row with the same uuid is rejected,
		 * which insertNewMessage relies on. LONG is not a SQLite type name, so send_timestamp gets
		 * NUMERIC affinity and still sorts numerically.
		 */
		public static final String CRETAE_SQL = "CREATE TABLE " + TABLE_NAME
				+ " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MESSAGE_ID + " INTEGER,"
				+ MESSAGE_UUID + " TEXT NOT NULL UNIQUE,"
				+ SEND_TS + " LONG NOT NULL,"
				+ CHANGE_TS + " INTEGER,"
				+ SECURITY_LEVEL + " TEXT,"
				+ SENDER_SHORT_NAME + " TEXT NOT NULL,"
				+ SENDER_NAME + " TEXT NOT NULL,"
				+ SUBJECT + " TEXT NOT NULL,"
				+ CONTENT + " TEXT,"
				+ STATUS + " TEXT NOT NULL,"
				+ STATE + " TEXT NOT NULL,"
				+ ATTACHMENT_FLAG + " INTEGER,"
				+ HIGHLIGHTED + " INTEGER,"
				+ MAP_ID + " INTEGER " + ")";

		/**
		 * IF EXISTS makes the drop a no-op when the table is absent.
		 */
		public static final String DROP_SQL_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

	}

	public interface AttachmentsTable extends BaseColumns {

		public static final String TABLE_NAME = "attachments";
		/**
		 * Same name as BaseColumns._ID.
		 */
		public static final String ATTACHMENT_ID = "_id";
		/**
		 * Stored as TEXT; getAttachmentList matches it against a message's id converted to a
		 * string.
		 */
		public static final String MESSAGE_ID = "message_id";
		public static final String NAME = "name";
		public static final String MIME_TYPE = "mime_type";
		public static final String EXTENSION = "extension";
		public static final String PATH = "path";
		public static final String ATTACHMENT_SIZE = "attachment_size";

		public static final String CRETAE_SQL = "CREATE TABLE " + TABLE_NAME
				+ " (" + ATTACHMENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MESSAGE_ID + " TEXT NOT NULL,"
				+ NAME + " TEXT NOT NULL,"
				+ MIME_TYPE + " TEXT NOT NULL,"
				+ EXTENSION + " TEXT NOT NULL,"
				+ PATH + " TEXT NOT NULL,"
				+ ATTACHMENT_SIZE + " INTEGER NOT NULL )";

		public static final String DROP_SQL_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;

	}

	public interface MapsTable extends BaseColumns {

		public static final String TABLE_NAME = "maps";
		public static final String MAP_ID = "_id";
		public static final String MAP_NAME = "name";
		/**
		 * getMaps orders the rows by this column.
		 */
		public static final String ORDINAL_NUMBER = "ordinal_number";

		public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
				+ " (" + MAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MAP_NAME + " TEXT NOT NULL," + ORDINAL_NUMBER
				+ " INTEGER NOT NULL )";

		public static final String DROP_SQL_TABLE = "DROP TABLE IF EXISTS "
				+ TABLE_NAME;
	}

}
