/*
 * Stores server messages in the messages table and tracks whether they have been read and replied
 * to. The response type decides the action needed: none needs nothing, read needs reading, and any
 * other type needs a reply. Read and reply times are kept in milliseconds. needingUpload collects
 * rows changed since their uploaded time, and markUploaded stamps them once they have been sent.
 * prune drops messages sent more than a week ago.
 */
package com.pridavio.tractwms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Message {
    @SuppressWarnings("WeakerAccess")
    static final String RESPONSE_TYPE_NONE = "none";
    @SuppressWarnings("WeakerAccess")
    static final String RESPONSE_TYPE_READ = "read";
    @SuppressWarnings("WeakerAccess")
    static final String RESPONSE_TYPE_ACK = "ack";
    static final String RESPONSE_TYPE_CODE = "code";
    static final String RESPONSE_TYPE_REPLY = "reply";

    @SuppressWarnings("unused")
    String id;
    /**
     * Milliseconds since the epoch. It is used for display, for ordering in
     * earliestRequiringAction and for the cutoff in prune.
     */
    private long sent;
    @SuppressWarnings("unused")
    String title;
    private String msg_id;
    private String reply;
    @SuppressWarnings("unused")
    long replied;
    String response_type;
    @SuppressWarnings("unused")
    String body;
    /**
     * Compared against read and replied to find rows changed since the last upload.
     */
    long uploaded;
    long read;

    Message(String id, long sent, String msg_id, String response_type, String title, String body) {
        this.id = id;
        this.msg_id = msg_id;
        this.response_type = response_type;
        this.sent = sent;
        this.title = title;
        this.body = body;
    }

    /**
     * Only columns present in the cursor are copied. The rest keep Java defaults (null or 0), so
     * partial projections still load.
     */
    Message(Cursor c) {
        for(int i=0; i<c.getColumnCount(); i++) {
            switch (c.getColumnName(i)) {
                case "id": id = c.getString(i); break;
                case "sent": sent = c.getLong(i); break;
                case "msg_id": msg_id = c.getString(i); break;
                case "response_type": response_type = c.getString(i); break;
                case "title": title = c.getString(i); break;
                case "body": body = c.getString(i); break;
                case "reply": reply = c.getString(i); break;
                case "replied": replied = c.getLong(i); break;
                case "uploaded": uploaded = c.getLong(i); break;
                case "read": read = c.getLong(i); break;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    String sent(Context ctx) {
        // Formats as time then date, in the device's own formats.
        java.text.DateFormat fmtTime = DateFormat.getTimeFormat(ctx);
        java.text.DateFormat fmtDate = DateFormat.getDateFormat(ctx);
        Date sentDate = new Date(sent);
        return fmtTime.format(sentDate) + " " + fmtDate.format(sentDate);
    }

    @Override
    public String toString() {
        // A null Locale means the numbers are formatted without localization.
        return String.format((Locale) null,
                "Message [id='%s' sent=%d replied='%d' response_type='%s' ]",
                id, sent, replied, response_type);
    }

    /**
     * True for a missing type, none or read, whether or not the message has been read. Every other
     * type needs replied > 0.
     */
    boolean repliedIfNeeded() {
        return response_type == null ||
                response_type.equals(RESPONSE_TYPE_NONE) ||
                response_type.equals(RESPONSE_TYPE_READ) ||
                replied > 0;
    }

    static Message get(String id) {
        if (id == null) return null;
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();

        Cursor c = db.query(
                "messages",
                null,
                "id=?",
                new String[]{id},
                null,
                null,
                null
        );

        Message msg = null;
        if (c.moveToFirst()) {
            msg = new Message(c);
        }
        c.close();

        return msg;
    }

    static Message earliestRequiringAction() {

        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        //need earliest least recently displayed and countless requiring reply
        //could sort by id, but may be out of sequence

        Cursor c = db.query(
                "messages",
                null,
                "(response_type=? AND read=0) OR " +
                        "(response_type IS NOT NULL AND response_type NOT IN(?,?) AND replied=0)",
                new String[]{
                        RESPONSE_TYPE_READ,
                        RESPONSE_TYPE_READ,
                        RESPONSE_TYPE_NONE
                },
                null,
                null,
                "sent",
                "1"
        );

        Message msg = null;
        // A null cursor is treated as no match.
        if (c != null) {
            if (c.moveToFirst()) {
                msg = new Message(c);
            }
            c.close();
        }

        return msg;
    }

    static boolean anyRequiringAction() {
        return earliestRequiringAction() != null;
    }

    /**
     * Deletes rows whose sent is older than now minus 604,800,000 ms (7 × 24 × 3600 × 1000).
     */
    static void prune(SQLiteDatabase db) {
        final long msPerSecond = 1000;
        final long msPerHour = 3600 * msPerSecond;
        final long msPerDay = 24 * msPerHour;
        final long msPerWeek = 7 * msPerDay;
        final long expired = (new Date()).getTime() - msPerWeek;
        db.delete("messages", "sent<" + expired, null);
    }

    /**
     * The read=0 condition keeps only the first read time. This object's read field is not
     * updated.
     */
    void setRead() {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read", System.currentTimeMillis());
        db.update("messages", values, "id=? AND read=0", new String[]{id});
    }

    @SuppressWarnings("SameParameterValue")
    void setReply(String rep) {
        SQLiteDatabase db = DB.sharedInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        values.put("reply", rep);
        values.put("replied", now);
        db.update("messages", values, "id=?", new String[]{id});
    }

    /**
     * If the insert hits a constraint conflict, CONFLICT_IGNORE keeps the existing row, so read
     * and reply state survive a repeated delivery.
     */
    void insert(SQLiteDatabase db) throws SQLException {
        ContentValues values = new ContentValues();
        // _id is left to SQLite, so two messages sent in the same millisecond are both kept.
        values.put("id", id);
        values.put("msg_id", msg_id);
        values.put("response_type", response_type);
        values.put("sent", sent);
        values.put("title", title);
        values.put("body", body);
        db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);

    }

    /**
     * Each row read or replied after its uploaded time is sent, with the times converted to
     * seconds by integer division. For example, 5,000 ms becomes 5, and an unset time stays 0.
     */
    static JSONArray needingUpload() throws JSONException {
        SQLiteDatabase db = DB.sharedInstance.getReadableDatabase();
        JSONArray arr = new JSONArray();

        Cursor c = db.query(
                "messages",
                null,
                "read > uploaded OR replied > uploaded",
                null,
                null,
                null,
                null
        );

        if (c != null) {
            if (c.moveToFirst()) {
                Message msg;
                JSONObject item;
                do {
                    msg = new Message(c);
                    item = new JSONObject();
                    item.put("id", msg.id);
                    item.put("msg_id", msg.msg_id);
                    item.put("read", (int)(msg.read / 1000L));
                    item.put("replied", (int)(msg.replied / 1000L));
                    item.put("reply", msg.reply);
                    arr.put(item);
                } while (c.moveToNext());
            }
            c.close();
        }

        return arr;
    }

    /**
     * Only changes made before the given time are marked, so reads or replies made during the
     * upload are sent next time. AND binds tighter than OR here. The stored upload time is time,
     * so a later read or reply is still newer than it.
     */
    static void markUploaded(long time) {
        ContentValues values = new ContentValues();
        values.put("uploaded", time);
        DB.sharedInstance.getWritableDatabase().update(
                "messages",
                values,
                "read < ? AND read > uploaded OR replied < ? AND replied > uploaded",
                new String[]{String.valueOf(time), String.valueOf(time)}
        );
    }
}
