/*
 * Single shared access point to the local SQLite store of messages, attachments and maps.
 * getInstance lazily builds one datasource that owns a PretinacDatabaseHelper, and every query and
 * write goes through that helper's database. Message lists are chosen by map, highlight flag or
 * status read from a Uri, then narrowed by the text filter from setFilter, which is state shared
 * by all later list queries. Message writes match rows by message_uuid, and syncMaps replaces the
 * maps table. Each construction raises the stored dbVersion, so a new instance after
 * removeInstance starts from empty tables.
 */
package hr.obderia.u03.kp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.MessagePresentation;
import hr.obderia.u03.kp.model.MessageState;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.provider.PretinacContract.AttachmentsTable;
import hr.obderia.u03.kp.provider.PretinacContract.MapsTable;
import hr.obderia.u03.kp.provider.PretinacContract.MessagesTable;
import hr.obderia.u03.kp.utils.ConvertUtils;

import java.util.List;

/**
 * Datasource for Pretinac application, it is kind of DAO for database.
 *
 */
public class PretinacDatasource {

	public final static Uri BASE_URI = Uri.parse("data://hr.obderia.u03.kp.apk");
	public final static String MAP_ID_PARAM = "mapId";
	public final static String HIGHLIGHTED_PATH = "highlighted";
	public final static String DATABASE_NAME = "kp.user.database";
	
	/**
	 * Columns for list rows; the message content is left out.
	 */
	private final static String[] MESSAGE_PRESENTATION_COLUMNS = new String[] {
		MessagesTable._ID,
		MessagesTable.MESSAGE_UUID,
		MessagesTable.SENDER_SHORT_NAME,
		MessagesTable.SUBJECT,
		MessagesTable.STATE,
		MessagesTable.STATUS,
		MessagesTable.SECURITY_LEVEL,
		MessagesTable.SEND_TS,
		MessagesTable.ATTACHMENT_FLAG,
		MessagesTable.HIGHLIGHTED,
		MessagesTable.MAP_ID
	};
	
	/**
	 * Created on the first getInstance call and reused until removeInstance clears it.
	 */
	private static PretinacDatasource instance;
	private PretinacDatabaseHelper helper;
	private String filter;
	
	public static PretinacDatasource getInstance(Context context) {
		// Only the first caller's context reaches the helper; later contexts are ignored while the
		// instance lives.
		if (instance == null) {
			instance = new PretinacDatasource(context);
		}
		
		return instance;
	}
	
	public static void removeInstance() {
		instance = null;
	}
	
	private PretinacDatasource(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Example: with nothing stored, the helper opens at 100 and 101 is saved. The next
		// datasource opens at 101, above the database's 100, so onUpgrade drops and recreates the
		// tables.
		int dbVersion = preferences.getInt("dbVersion", 100);
		
		// every new datasource opens the database with a higher version, which recreates the tables
		helper = new PretinacDatabaseHelper(context, dbVersion);
		preferences.edit().putInt("dbVersion", dbVersion + 1).commit();
	}

	public Cursor loadMessages(Context context, Uri uri) {
		Cursor cursor;
		
		String mapId = uri.getQueryParameter(MAP_ID_PARAM);
		// A mapId query parameter takes precedence, so ?mapId=5 selects map_id == '5'. Otherwise a
		// last segment of highlighted selects rows with highlight 1. Any other segment is matched
		// against status, and a null segment becomes the text null.
		if (mapId != null) {
			cursor = getMessages(MessagesTable.MAP_ID + " == " + DatabaseUtils.sqlEscapeString(mapId));
		} else {
			String status = uri.getLastPathSegment();
			if (HIGHLIGHTED_PATH.equals(status)) {
				cursor = getMessages(MessagesTable.HIGHLIGHTED + " == 1");
			} else {
				cursor = getMessages(MessagesTable.STATUS + " == " + DatabaseUtils.sqlEscapeString(String.valueOf(status)));
			}
		}
		// the folder's list is told when its messages change
		cursor.setNotificationUri(context.getContentResolver(), uri);
		
		return cursor;
	}
	
	private Cursor getMessages(String selection) {
		String selectionArgs[] = null;
		// The filter is bound as two arguments, so abc becomes %abc% and matches anywhere in the
		// sender short name or subject. The parentheses keep the OR inside the AND. A % or _ typed
		// in the filter acts as a LIKE wildcard.
		if (!TextUtils.isEmpty(filter)) {
			selection += " AND ("
					+ MessagesTable.SENDER_SHORT_NAME + " LIKE ? OR "
					+ MessagesTable.SUBJECT + " LIKE ? )";
			selectionArgs = new String[]{ "%" + filter + "%", "%" + filter + "%"};
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();
		// Rows come back newest first by send time, and the caller owns the returned cursor.
		Cursor c = db.query(MessagesTable.TABLE_NAME, MESSAGE_PRESENTATION_COLUMNS, selection, selectionArgs, null, null, MessagesTable.SEND_TS + " DESC");
		
		return c;
	}

	private void insertAttachment(Attachment attachment) {
		ContentValues values = ConvertUtils.convertToContentValues(attachment);

		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(AttachmentsTable.TABLE_NAME, null, values);
	}

	public void updateMessageFolder(MessageListFolder folder, String... uuids) {
		String selection = MessagesTable.MESSAGE_UUID + " IN ( "
				+ makePlaceholders(uuids.length) + " )";
		// The EMPTY folder deletes the messages outright instead of moving them.
		if (folder.getFolder() == Folder.EMPTY) {
			helper.getWritableDatabase().delete(MessagesTable.TABLE_NAME,
					selection, uuids);
		} else {
			ContentValues values = new ContentValues();
			values.put(MessagesTable.STATUS, folder.getFolder().getStatus());
			values.put(MessagesTable.MAP_ID, folder.getMapId());

			helper.getWritableDatabase().update(MessagesTable.TABLE_NAME,
					values, selection, uuids);
		}
	}

	public void updateMessageState(MessageState state, String... uuids) {
		ContentValues values = new ContentValues();
		// Read and unread go to the state column; every other state sets the highlight flag, 1 for
		// code D and 0 otherwise.
		if (MessageState.READ == state || MessageState.UNREAD == state) {
			values.put(MessagesTable.STATE, state.getCode());
		} else {
			values.put(MessagesTable.HIGHLIGHTED, state.getCode().equals("D") ? 1 : 0);
		}
		
		String selection = MessagesTable.MESSAGE_UUID + " IN ( "
				+ makePlaceholders(uuids.length) + " )";

		helper.getWritableDatabase().update(MessagesTable.TABLE_NAME, values,
				selection, uuids);
	}

	public void restoreUpdateMessages(List<SelectedMessage> list) {
		for (SelectedMessage message : list) {
			ContentValues values = new ContentValues();
			values.put(MessagesTable.STATE, message.getState());
			values.put(MessagesTable.STATUS, message.getStatus());
			values.put(MessagesTable.HIGHLIGHTED, message.isHighlighted() ? 1 : 0);
			values.put(MessagesTable.MAP_ID, message.getMapId());

			// Each message is updated separately by its uuid, which is quoted by sqlEscapeString
			// rather than bound.
			String selection = MessagesTable.MESSAGE_UUID + " = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(message.getUuid()));

			helper.getWritableDatabase().update(MessagesTable.TABLE_NAME,
					values, selection, null);
		}
	}

	public void updateMessage(Message message) {
		ContentValues values = ConvertUtils
				.convertToContentValues(message);

		String[] params = new String[] { message.getMessageUuid() };
		helper.getWritableDatabase().update(MessagesTable.TABLE_NAME, values,
				MessagesTable.MESSAGE_UUID + " = ?", params);

		// Each attachment is inserted as a new row, and existing attachment rows are left as they
		// are.
		for (Attachment a : message.getAttachmentList()) {
			insertAttachment(a);
		}
	}

	public void insertOrUpdateMessage(MessagePresentation messagePresentation) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = ConvertUtils
				.convertToContentValues(messagePresentation);
		String messageId = messagePresentation.getMessageUuid();

		int updated = db
				.update(MessagesTable.TABLE_NAME, values,
						MessagesTable.MESSAGE_UUID + " = ?",
						new String[] { messageId });
		// No row matched the uuid, so the message is new; the update and the insert run as two
		// separate statements.
		if (updated == 0) {
			db.insert(MessagesTable.TABLE_NAME, null, values);
		}
	}

	public long insertNewMessage(MessagePresentation messagePresentation) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = ConvertUtils
				.convertToContentValues(messagePresentation);

		// With CONFLICT_IGNORE, a duplicate message_uuid leaves the existing row unchanged and the
		// call returns -1; otherwise it returns the new row id.
		return db.insertWithOnConflict(MessagesTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public Message getMessage(String messageId) {
		Cursor c = helper.getReadableDatabase().query(MessagesTable.TABLE_NAME,
				null, MessagesTable.MESSAGE_UUID + " = ?",
				new String[] { messageId }, null, null, null);
		// Expects a row with this uuid to exist.
		c.moveToFirst();
		
		Message message = ConvertUtils.convertToMessage(c);
		c.close();

		// Attachments are keyed by the message's id as text, matching the TEXT message_id column.
		message.setAttachmentList(getAttachmentList(Integer.toString(message.getId())));
		return message;
	}

	List<Attachment> getAttachmentList(String messageId) {
		Cursor cursor = helper.getReadableDatabase().query(
				AttachmentsTable.TABLE_NAME, null,
				AttachmentsTable.MESSAGE_ID + " = ?",
				new String[] { messageId }, null, null, null);

		List<Attachment> attachments = ConvertUtils.convertToAttachmentList(cursor);
		cursor.close();
		return attachments;
	}

	public List<PersonalizedMap> getMaps() {
		// Maps come back in ascending ordinal order.
		Cursor c = helper.getReadableDatabase().query(MapsTable.TABLE_NAME, null, null, null, null, null, MapsTable.ORDINAL_NUMBER + " ASC");

		return ConvertUtils.convertToPersonalizedMapList(c);
	}

	public void syncMaps(List<PersonalizedMap> mapList) {
		// The shared database stays open for the cursors and requests still using it. Every map row
		// is deleted, so the table ends up holding exactly the given list. An empty list clears it.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(MapsTable.TABLE_NAME, null, null);

		// The inserts run one by one in list order, with no transaction around them and the
		// delete.
		for (PersonalizedMap map : mapList) {
			ContentValues values = ConvertUtils.convertToContentValues(map);
			db.insert(MapsTable.TABLE_NAME, null, values);
		}
	}

	private String makePlaceholders(int len) {
		// Produces len question marks joined by commas, so 3 gives ?,?,? in a builder of capacity
		// 5. len must be at least 1, because with 0 the capacity is -1 and StringBuilder throws.
		StringBuilder sb = new StringBuilder(len * 2 - 1);
		sb.append("?");
		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}

		return sb.toString();
	}
	
	public void setFilter(String filter) {
		// Applies to every later list query on the shared instance until it is changed.
		this.filter = filter;
	}
	
	public boolean checkMap(PersonalizedMap map) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] params = new String[] { String.valueOf(map.getId()) };
		// Returns true only when no message references this map's id; the rows are fetched just to
		// count them.
		Cursor c =  db.rawQuery("select * from " + MessagesTable.TABLE_NAME + " where " + MessagesTable.MAP_ID + " = ?", params);
		int count = c.getCount();
		c.close();
		
		return count == 0;
	}

}
