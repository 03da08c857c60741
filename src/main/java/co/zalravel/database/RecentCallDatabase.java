/*
 * Stores recent-call entries in a single SQLite table through one shared helper instance.
 * getInstance creates the helper lazily, and the constructor opens a writable connection at once;
 * every insert, update, delete and query reuses that connection. Inserts replace blank text values
 * with empty strings and reset status and flag to 0. Queries return raw cursors sorted by the text
 * date column in descending order, capped at 100 rows. Raising the schema version drops the table
 * and all its rows.
 */
package co.zalravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import co.zalravel.data.RecentCall;
import co.zalravel.tool.StringUtils;

public class RecentCallDatabase extends SQLiteOpenHelper implements BaseColumns {
    private final static String TAG = RecentCallDatabase.class.getSimpleName();

    private SQLiteDatabase database = null;
    /**
     * Holds the cursor last returned by getAll or getByIds; each of those calls replaces it.
     */
    private Cursor cursor = null;

    //DB variables (최근 통화 기록)
    static final String DATABASE_NAME = "recent.db";
    static final int DATABASE_VERSION = 1;
    private static final String RECENT_TABLE = "recent";

    // 최근 통화 기록 COL
    private static final String RECENT_ID = "recent_id";
    private static final String CLIENT_ID = "client_id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String IMAGE = "image";
    private static final String IMAGE_ICON = "image_icon";
    private static final String DATE = "date";
    private static final String DURATION = "duration";
    private static final String TYPE = "type";
    private static final String CALL_TYPE = "call_type";
    private static final String STATUS = "status";
    private static final String FLAG = "flag";
    private static RecentCallDatabase instance;


    /**
     * Double-checked locking: the synchronized block runs only while instance is null, and the
     * inner check stops two threads from each creating a helper.
     */
    public static RecentCallDatabase getInstance(Context context) {
        if (instance == null) {

            synchronized (RecentCallDatabase.class) {

                if (instance == null) {

                    instance = new RecentCallDatabase(context);
                }
            }
        }

        return instance;
    }


    public RecentCallDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here means any creation or upgrade of the file runs inside the constructor,
        // before any method touches database.
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "onCreate()");

        // SQL문을 이용하여 테이블을 생성. AUTOINCREMENT: 1씩 자동 증가 함.
        database.execSQL("CREATE TABLE " + RECENT_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RECENT_ID + " TEXT UNIQUE, " +
                CLIENT_ID + " TEXT, " +
                NAME + " TEXT, " +
                NUMBER + " TEXT, " +
                IMAGE + " TEXT, " +
                IMAGE_ICON + " TEXT, " +
                DATE + " TEXT, " +
                DURATION + " TEXT, " +
                TYPE + " TEXT, " +
                CALL_TYPE + " TEXT, " +
                STATUS + " INTEGER DEFAULT 0, " +
                "flag INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        // Discards every stored row; with DATABASE_VERSION at 1, this runs only after the version
        // is raised.
        _db.execSQL("DROP TABLE IF EXISTS " + RECENT_TABLE);
        onCreate(_db);
    }

    @Override
    public void close() {
        database.close();
    }

    public boolean insertRecent(RecentCall record) {
        boolean result = true;

        ContentValues contentValues = new ContentValues();
        contentValues.put(RECENT_ID, record.recentId);
        contentValues.put(CLIENT_ID, StringUtils.nullToEmpty(record.clientId));
        contentValues.put(NAME, StringUtils.nullToEmpty(record.name));
        contentValues.put(NUMBER, StringUtils.nullToEmpty(record.number));
        contentValues.put(IMAGE, StringUtils.nullToEmpty(record.image));
        contentValues.put(IMAGE_ICON, StringUtils.nullToEmpty(record.imageIcon));
        contentValues.put(DATE, record.date);
        contentValues.put(DURATION, record.duration);
        contentValues.put(TYPE, record.type);
        // A null or empty callType is stored as "FR".
        contentValues.put(CALL_TYPE, StringUtils.isEmptyOrNull(record.callType) ? "FR" : record.callType);
        contentValues.put(STATUS, 0);
        contentValues.put(FLAG, 0);

        try {

            // recent_id is UNIQUE, so inserting a record whose id already exists throws, and the
            // method returns false instead of adding a duplicate.
            database.insertOrThrow(RECENT_TABLE, null, contentValues);
        } catch (SQLException e) {

            result = false;

            Log.i(TAG, e.getLocalizedMessage() + e.getMessage());
        }

        return result;
    }

    public void updateImages(String client_id, RecentCall data) {
        String whereClause = String.format("%s=?", CLIENT_ID);
        ContentValues newValue = new ContentValues();

        newValue.put(IMAGE, StringUtils.nullToEmpty(data.image));
        newValue.put(IMAGE_ICON, StringUtils.nullToEmpty(data.imageIcon));

        // Updates every row with this client_id, not just one.
        database.update(RECENT_TABLE, newValue, whereClause, new String[]{client_id});
    }

    public void updateDuration(RecentCall data) {
        String whereClause = String.format("%s=?", DATE);
        ContentValues newValue = new ContentValues();

        newValue.put(DURATION, data.duration);

        // Rows are matched on the exact date string, so every entry sharing that date gets the new
        // duration.
        database.update(RECENT_TABLE, newValue, whereClause, new String[]{data.date});
    }

    public boolean deleteAll() {
        return database.delete(RECENT_TABLE, null, null) > 0;
    }

    public void deleteByIds(String where) {
        // where is placed inside IN (...) as given, so it must be a comma-separated list of _id
        // values; "3,7" yields DELETE FROM recent WHERE _id IN (3,7).
        String sql = String.format("DELETE FROM %s WHERE %s IN (%s)", RECENT_TABLE, _ID, where);

        database.execSQL(sql);
    }

    public Cursor getAll() {
        // date is TEXT, so DESC uses string order; the newest 100 rows come first only when dates
        // are stored in a sortable text format.
        String sql = String.format("SELECT * FROM %s ORDER BY %s DESC limit 100", RECENT_TABLE, DATE);

        cursor = database.rawQuery(sql, null);
        return cursor;
    }

    public Cursor getByIds(String where) {
        // Same IN list rule as deleteByIds, with the same ordering and limit as getAll.
        String sql = String.format("SELECT * FROM %s WHERE %s IN (%s) ORDER BY %s DESC limit 100", RECENT_TABLE, _ID, where, DATE);

        cursor = database.rawQuery(sql, null);
        return cursor;
    }
}
