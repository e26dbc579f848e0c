package app.speedtest.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local SQLite store of test results. */
public class ServerList {
    private static final String TABLE = "results";
    /**
     * getResult reads columns by index, so this order must match the SpeedTestResult constructor
     * arguments there.
     */
    private static final String[] COLUMNS = {"_id", "result_key", "download", "upload", "ping", "jitter", "date_time",
            "extra", "score", "latitude", "longitude", "ip", "isp", "server", "bytes_received", "bytes_sent", "share_url"};

    private final Helper helper;
    /**
     * Null until open and again after close. Every query method uses it directly, so call open
     * first.
     */
    private SQLiteDatabase db;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // onUpgrade leaves the table untouched, so raising this version alone does not change
            // the schema.
            super(context, "results.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps the ids of deleted rows from being reused.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, result_key TEXT,"
                    + " download INTEGER, upload INTEGER, ping INTEGER, jitter INTEGER, date_time TEXT, extra TEXT,"
                    + " score INTEGER, latitude REAL, longitude REAL, ip TEXT, isp TEXT, server TEXT,"
                    + " bytes_received INTEGER, bytes_sent INTEGER, share_url TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ServerList(Context context) {
        // The application context keeps the helper from holding on to an activity.
        helper = new Helper(context.getApplicationContext());
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    /** Safe to call more than once. */
    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public void insertResult(String resultKey, int download, int upload, int ping, int jitter, String dateTime,
                             String extra, int score, double latitude, double longitude, String ip, String isp,
                             String server, long bytesReceived, long bytesSent, String shareUrl) {
        ContentValues v = new ContentValues();
        v.put("result_key", resultKey);
        v.put("download", download);
        v.put("upload", upload);
        v.put("ping", ping);
        v.put("jitter", jitter);
        v.put("date_time", dateTime);
        v.put("extra", extra);
        v.put("score", score);
        v.put("latitude", latitude);
        v.put("longitude", longitude);
        v.put("ip", ip);
        v.put("isp", isp);
        v.put("server", server);
        v.put("bytes_received", bytesReceived);
        v.put("bytes_sent", bytesSent);
        v.put("share_url", shareUrl);
        db.insert(TABLE, null, v);
    }

    public void deleteResult(long id) {
        // The id is bound as a parameter. An unknown id deletes nothing.
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    public int getResultCount() {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // COUNT(*) always yields one row. The cursor is closed even if reading fails.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Rows ordered by date, type, latency, download or upload, "ASC" or "DESC" (else by date, descending). */
    public Cursor getResultsCursor(String ordering, String direction) {
        String column;
        // A null ordering is treated like an unknown one and sorts by date.
        switch (ordering == null ? "" : ordering) {
            case "type": column = "score"; break;
            case "latency": column = "ping"; break;
            case "download": column = "download"; break;
            case "upload": column = "upload"; break;
            // date_time is TEXT, so rows sort by string comparison of the stored text.
            default: column = "date_time";
        }
        // Only the exact text "ASC" sorts ascending; null, "asc" or anything else sorts
        // descending. Both the column and the direction come from fixed sets, so caller text never
        // reaches the SQL.
        String dir = "ASC".equals(direction) ? "ASC" : "DESC";
        // _id breaks ties in the same direction, so rows with equal values keep a stable order.
        return db.query(TABLE, COLUMNS, null, null, null, null, column + " " + dir + ", _id " + dir);
    }

    /** The row at a cursor position, or null when it cannot be read. */
    public SpeedTestResult getResult(Cursor c, int position) {
        try {
            // A position outside the cursor gives null.
            if (!c.moveToPosition(position)) return null;
            return new SpeedTestResult(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5),
                    c.getString(6), c.getString(7), c.getInt(8), c.getDouble(9), c.getDouble(10), c.getString(11),
                    c.getString(12), c.getString(13), c.getLong(14), c.getLong(15), c.getString(16));
        } catch (RuntimeException e) {
            // Any read error also gives null, so callers must handle null.
            return null;
        }
    }
}
