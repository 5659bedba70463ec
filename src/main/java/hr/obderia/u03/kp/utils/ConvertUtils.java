/*
 * Maps message, attachment and personalized map objects to and from local database rows keyed by
 * column name. Each convertToContentValues overload fills a ContentValues for an insert or update,
 * and the Cursor readers rebuild objects by looking up the same column names, so a renamed column
 * has to change on both sides. getFileSize formats a byte count for display in binary units.
 */
package hr.obderia.u03.kp.utils;

import android.content.ContentValues;
import android.database.Cursor;

import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.MessagePresentation;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.Sender;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ConvertUtils {

    /**
     * Builds a row from a list-level message summary; content and change time are not put, so
     * those columns are left out of the values rather than set.
     */
    public static ContentValues convertToContentValues(MessagePresentation messagePresentation) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("message_uuid", messagePresentation.getMessageUuid());
        contentValues.put("message_id", messagePresentation.getMessageId());
        // Stored as epoch milliseconds; getReceiveTime must not return null or this throws
        // NullPointerException.
        contentValues.put("send_timestamp", messagePresentation.getReceiveTime().getTime());
        contentValues.put("subject", messagePresentation.getSubject());
        contentValues.put("status", messagePresentation.getStatus());
        contentValues.put("state", messagePresentation.getState());
        contentValues.put("sender_short_name", messagePresentation.getSenderShortName());
        contentValues.put("sender_name", messagePresentation.getSenderShortName());
        // Booleans are stored as 1 or 0, matching the == 1 checks when rows are read back.
        contentValues.put("attachement_flag", messagePresentation.isAttachmentFlag() ? 1 : 0);
        contentValues.put("security_level", messagePresentation.getSecurityLevel());
        contentValues.put("highlighted", messagePresentation.isHighlighted() ? 1 : 0);
        contentValues.put("map_id", messagePresentation.getMapId());

        return contentValues;
    }

    /**
     * Builds a full row including content and change time; getSender, getReceiveTime and
     * getChangeTime must all be non-null.
     */
    public static ContentValues convertToContentValues(Message message) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("message_uuid", message.getMessageUuid());
        contentValues.put("message_id", message.getId());
        contentValues.put("send_timestamp", message.getReceiveTime().getTime());
        contentValues.put("subject", message.getSubject());
        contentValues.put("status", message.getStatus());
        contentValues.put("state", message.getState());
        contentValues.put("sender_short_name", message.getSender().getShortName());
        contentValues.put("sender_name", message.getSender().getName());
        contentValues.put("change_timestamp", message.getChangeTime().getTime());
        contentValues.put("content", message.getContent());
        contentValues.put("security_level", message.getSecurityLevel());
        contentValues.put("attachement_flag", message.isAttachmentFlag() ? 1 : 0);
        contentValues.put("highlighted", message.isHighlighted() ? 1 : 0);
        contentValues.put("map_id", message.getMapId());

        return contentValues;
    }

    public static ContentValues convertToContentValues(Attachment attachment) {
        ContentValues contentValues = new ContentValues();

        // _id is taken from the attachment's own id rather than left for the database to assign.
        contentValues.put("_id", attachment.getId());
        contentValues.put("message_id", attachment.getMessageId());
        contentValues.put("name", attachment.getName());
        contentValues.put("attachment_size", attachment.getAttachmentSize());
        contentValues.put("extension", attachment.getExtension());
        contentValues.put("mime_type", attachment.getMimeType());
        contentValues.put("path", attachment.getPath());

        return contentValues;
    }

    /**
     * Reads only the row the cursor is on and does not move it, so the caller must position it
     * first. getColumnIndex gives -1 for a column the query did not select, and the read then
     * fails, so the query must include every column named here.
     */
    public static Message convertToMessage(final Cursor cursor) {
        Message message = new Message();

        message.setId(cursor.getInt(cursor
                .getColumnIndex("message_id")));
        message.setMessageUuid(cursor.getString(cursor
                .getColumnIndex("message_uuid")));
        message.setSubject(cursor.getString(cursor
                .getColumnIndex("subject")));
        message.setContent(cursor.getString(cursor
                .getColumnIndex("content")));
        message.setReceiveTime(new Date(cursor.getLong(cursor
                .getColumnIndex("send_timestamp"))));
        message.setSendTime(new Date(cursor.getLong(cursor
                .getColumnIndex("send_timestamp"))));
        message.setState(cursor.getString(cursor
                .getColumnIndex("state")));
        message.setStatus(cursor.getString(cursor
                .getColumnIndex("status")));
        // Any stored value other than 1 reads as false.
        message.setAttachmentFlag(cursor.getInt(cursor
                .getColumnIndex("attachement_flag")) == 1);
        message.setHighlighted(cursor.getInt(cursor
                .getColumnIndex("highlighted")) == 1);
        message.setMapId(cursor.getInt(cursor
                .getColumnIndex("map_id")));

        // Only the two sender name columns are stored, so the rebuilt Sender has just those fields
        // set.
        Sender sender = new Sender();
        sender.setShortName(cursor.getString(cursor
                .getColumnIndex("sender_short_name")));
        sender.setName(cursor.getString(cursor
                .getColumnIndex("sender_name")));
        message.setSender(sender);

        return message;
    }

    /**
     * Walks the cursor from its first row to its last, building one Attachment per row; an empty
     * cursor gives an empty list. The cursor is left past its last row and is not closed here.
     */
    public static List<Attachment> convertToAttachmentList(Cursor cursor) {
        List<Attachment> attachments = new ArrayList<Attachment>();

        // moveToFirst returns false for an empty result, which skips the do-while so no read
        // happens on a missing row.
        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                attachment.setAttachmentSize(cursor.getInt(cursor.getColumnIndex("attachment_size")));
                attachment.setExtension(cursor.getString(cursor.getColumnIndex("extension")));
                attachment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                attachment.setMessageId(cursor.getInt(cursor.getColumnIndex("message_id")));
                attachment.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                attachment.setName(cursor.getString(cursor.getColumnIndex("name")));
                attachment.setPath(cursor.getString(cursor.getColumnIndex("path")));
                attachments.add(attachment);
            } while (cursor.moveToNext());
        }

        return attachments;
    }

    /**
     * Same walk as convertToAttachmentList, building one PersonalizedMap per row from _id, name
     * and ordinal_number.
     */
    public static List<PersonalizedMap> convertToPersonalizedMapList(Cursor cursor) {
        List<PersonalizedMap> maps = new ArrayList<PersonalizedMap>();

        if (cursor.moveToFirst()) {
            do {
                PersonalizedMap map = new PersonalizedMap();
                map.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                map.setName(cursor.getString(cursor.getColumnIndex("name")));
                map.setOrdinalNumber(cursor.getInt(cursor.getColumnIndex("ordinal_number")));
                maps.add(map);
            } while (cursor.moveToNext());
        }

        return maps;
    }

    public static ContentValues convertToContentValues(PersonalizedMap personalizedMap) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", personalizedMap.getId());
        contentValues.put("name", personalizedMap.getName());
        contentValues.put("ordinal_number", personalizedMap.getOrdinalNumber());

        return contentValues;
    }

    /**
     * Picks the unit by how many whole powers of 1024 fit: for 1536, log10(1536)/log10(1024) is
     * about 1.06, truncated to 1, so 1536/1024 = 1.5 gives "1.5 KB". Zero and negative sizes
     * return "0" before the logarithm, which is undefined there.
     */
    public static String getFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        // The pattern keeps at most one decimal and groups thousands, so 1000 bytes gives "1,000
        // B" with an English default locale.
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

}
