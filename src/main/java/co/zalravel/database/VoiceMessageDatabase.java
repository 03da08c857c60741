/*
 * Keeps voice message records in one SQLite table and offers lookups, inserts and updates keyed by
 * row _id, message_id, file name or phone number. The constructor opens a writable connection that
 * all methods share. state only moves forward through the updateStateBy* methods, forceStateById
 * sets it unconditionally, and getPendingMessages selects rows whose state is below 3. flag is a
 * bit set: setFlag*, clearFlagByMessageId and isFlagSet turn a bit index into a power-of-two mask.
 * The upgrade from version 1 rebuilds the table and carries the old rows across.
 */
package co.zalravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class VoiceMessageDatabase extends SQLiteOpenHelper implements BaseColumns {
    private final static String TAG = VoiceMessageDatabase.class.getSimpleName();

    private SQLiteDatabase database = null;
    /**
     * Holds the cursor last returned by a query method; each query replaces it.
     */
    private Cursor cursor = null;

    //DB variables
    static final String DATABASE_NAME = "voice.db";
    /**
     * Raising this value triggers onUpgrade with the stored version passed as oldVersion.
     */
    static final int DATABASE_VERSION = 2;

    //음성 메시지 기록
    private static final String VOICE_MESSAGE_TABLE = "voice_message";

    //음성 메시지 COL
    private static final String MESSAGE_ID = "message_id";
    private static final String FILE_HASH = "file_hash";           // 파일 해시값
    private static final String FILE_PATH = "file_path";
    private static final String FILE_NAME = "file_name";
    private static final String TYPE = "type";
    private static final String STATE = "state";
    private static final String FLAG = "flag";                     // 비트 플래그
    private static final String PHONE_NUM = "phone_num";
    private static final String LOAD_DATE = "load_date";
    private static final String TOTAL_TIME = "total_time";
    private static final String PAUSE_TIME = "pause_time";
    private static final String NAME = "name";

    private static final String IMAGE = "image";
    private static final String IMAGE_ICON = "image_icon";

    public VoiceMessageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "onCreate()");
        
        // SQL문을 이용하여 테이블을 생성
        String sql = "CREATE TABLE " + VOICE_MESSAGE_TABLE + "(" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            MESSAGE_ID + " TEXT UNIQUE, " +
            FILE_HASH + " TEXT, " +
            FILE_PATH + " TEXT, " +
            FILE_NAME + " TEXT, " +
            TYPE + " TEXT NOT NULL, " +
            STATE + " INTEGER, " +
            FLAG + " INTEGER DEFAULT 0, " +
            PHONE_NUM + " TEXT, " +
            LOAD_DATE + " TEXT, " +
            TOTAL_TIME + " TEXT, " +
            PAUSE_TIME + " TEXT, " +
            NAME + " TEXT, " +
            IMAGE + " TEXT, " +
            IMAGE_ICON + " TEXT)";

		database.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        
        String VOICE_MESSAGE_OLDVER_TABLE = VOICE_MESSAGE_TABLE + "_oldver";
        // Removes any leftover copy first, because ALTER TABLE RENAME fails when the target name
        // already exists.
        database.execSQL("DROP TABLE IF EXISTS " + VOICE_MESSAGE_OLDVER_TABLE);
        // Moves the existing table aside so the new schema can be created under the original name.
        database.execSQL("ALTER TABLE " + VOICE_MESSAGE_TABLE + " RENAME TO " + VOICE_MESSAGE_OLDVER_TABLE);
        
        switch (oldVersion) {
            case 1: {
	            // For a version 1 file, the table is recreated with the full version 2 column set.
	            String sql = "CREATE TABLE " + VOICE_MESSAGE_TABLE + "(" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MESSAGE_ID + " TEXT UNIQUE, " +
                    FILE_HASH + " TEXT, " +
                    FILE_PATH + " TEXT, " +
                    FILE_NAME + " TEXT, " +
                    TYPE + " TEXT NOT NULL, " +
                    STATE + " INTEGER, " +
                    FLAG + " INTEGER DEFAULT 0, " +
                    PHONE_NUM + " TEXT, " +
                    LOAD_DATE + " TEXT, " +
                    TOTAL_TIME + " TEXT, " +
                    PAUSE_TIME + " TEXT, " +
                    NAME + " TEXT, " +
                    IMAGE + " TEXT, " +
                    IMAGE_ICON + " TEXT)";
                database.execSQL(sql);
                
                // Only these thirteen columns are copied, _id included, so row ids are preserved;
                // image and image_icon are left out and are NULL in migrated rows.
                String join = TextUtils.join(",", new String[] {
                    VoiceMessageDatabase._ID, MESSAGE_ID,
                    FILE_HASH, FILE_PATH, FILE_NAME, TYPE, STATE, FLAG,
                    PHONE_NUM, LOAD_DATE, TOTAL_TIME, PAUSE_TIME, NAME});

	            sql = "INSERT INTO " + VOICE_MESSAGE_TABLE + "(" + join + ") " +
		            "SELECT " + join + " FROM " + VOICE_MESSAGE_OLDVER_TABLE;

	            database.execSQL(sql);
	        }
        }
        
        // Drops the renamed copy once the rows have been carried over.
        database.execSQL("DROP TABLE IF EXISTS " + VOICE_MESSAGE_OLDVER_TABLE);
    }
    
    public Cursor getAllMessages() {
        // Newest load_date first; rows with equal dates fall back to message_id descending, both
        // compared as text.
        String sql = String.format(
            "SELECT * FROM %s ORDER BY %s DESC, %s DESC",
            VOICE_MESSAGE_TABLE, LOAD_DATE, MESSAGE_ID);
        
        cursor = database.rawQuery(sql, null);
        
        return cursor;
    }

    public Cursor getIdByFileName(String fileName) {
        String sql = String.format(
            "SELECT %s FROM %s WHERE %s = ?",
            _ID, VOICE_MESSAGE_TABLE, FILE_NAME);
        
        // Returns only the _id column. String.valueOf turns a null name into the text "null",
        // which is then matched literally.
        cursor = database.rawQuery(sql, new String[]{String.valueOf(fileName)});

        return cursor;
    }

    public Cursor getByMessageId(String messageId) {
        String sql = String.format(
            "SELECT * FROM %s WHERE %s = ?",
            VOICE_MESSAGE_TABLE, MESSAGE_ID);

        cursor = database.rawQuery(sql, new String[]{String.valueOf(messageId)});

        return cursor;
    }

    public Cursor getByPhoneNum(String phone) {
        String sql = String.format(
            "SELECT * FROM %s WHERE %s = ?",
            VOICE_MESSAGE_TABLE, PHONE_NUM);

        cursor = database.rawQuery(sql, new String[]{String.valueOf(phone)});

        return cursor;
    }

    public Cursor getPendingMessages() {
        String sql = String.format(
            "SELECT * FROM %s WHERE %s < %d",
            VOICE_MESSAGE_TABLE, STATE, 3);

        cursor = database.rawQuery(sql, null);

        return cursor;
    }

    public boolean insertMessage(ContentValues values) {
        boolean result = true;

        try {
            // message_id is UNIQUE and type is NOT NULL, so a duplicate id or a missing type
            // throws, and the method returns false.
            database.insertOrThrow(VOICE_MESSAGE_TABLE, null, values);
        } catch (SQLException e) {
            result = false;

            Log.i(TAG, e.getLocalizedMessage() + e.getMessage());
        }

        return result;
    }

    public void updateById(String id, ContentValues newValue) {
        String whereClause = String.format("%s=?", _ID);

        database.update(VOICE_MESSAGE_TABLE, newValue, whereClause, new String[]{id});
    }
    
    public void updateByMessageId(String messageId, ContentValues newValue) {
        String whereClause = String.format("%s=?", MESSAGE_ID);

        database.update(VOICE_MESSAGE_TABLE, newValue, whereClause, new String[]{messageId});
    }

    public void deleteByPhoneNum(String id) {
        String sql = String.format(
            "DELETE FROM %s WHERE %s = ?",
            VOICE_MESSAGE_TABLE, PHONE_NUM
        );

        // Removes every row whose phone_num equals the argument.
        database.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    public void updateStateByMessageId(String messageId, int newValue) {
        // The extra state < newValue condition makes the update one-way: a row at state 2 is left
        // alone by newValue 1 and moved by newValue 4.
        String sql = String.format(
            "UPDATE %s SET %s = %d WHERE %s = ? AND %s < %d",
            VOICE_MESSAGE_TABLE, STATE, newValue, MESSAGE_ID, STATE, newValue
        );

        database.execSQL(sql, new Object[]{String.valueOf(messageId)});
    }

    public void updateStateById(String id, int newValue) {
        // Same forward-only rule as updateStateByMessageId, keyed by _id instead.
        String sql = String.format(
            "UPDATE %s SET %s = %d WHERE %s = ? AND %s < %d",
            VOICE_MESSAGE_TABLE, STATE, newValue, _ID, STATE, newValue
        );

        database.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    public void forceStateById(String id, int newValue) {
        // Sets state whatever its current value, so it can also move state backward.
        String sql = String.format(
            "UPDATE %s SET %s = %d WHERE %s = ?",
            VOICE_MESSAGE_TABLE, STATE, newValue, _ID, STATE, newValue
        );

        database.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    public void setFlagByMessageId(String messageId, int flagValue) {
        // flagValue is a bit index: 3 gives mask 8, so a flag of 1 becomes 9; setting a bit that
        // is already set changes nothing.
        String sql = String.format(
            "UPDATE %s SET %s = %s | %d WHERE %s = ?",
            VOICE_MESSAGE_TABLE, FLAG, FLAG, (int)Math.pow(2, flagValue), MESSAGE_ID
        );

        database.execSQL(sql, new Object[]{String.valueOf(messageId)});
    }
    
    public void clearFlagByMessageId(String messageId, int flagValue) {
        // -1 - mask equals the bitwise complement of mask, so the AND clears only that bit; e.g.
        // mask 8 turns 9 into 1.
        String sql = String.format(
            "UPDATE %s SET %s = %s & (-1 -%d) WHERE %s = ?",
            VOICE_MESSAGE_TABLE, FLAG, FLAG, (int)Math.pow(2, flagValue), MESSAGE_ID
        );

        database.execSQL(sql, new Object[]{String.valueOf(messageId)});
    }

    public void setFlagById(String id, int flagValue) {
        // Same bit-setting as setFlagByMessageId, keyed by _id.
        String sql = String.format(
            "UPDATE %s SET %s = %s | %d WHERE %s = ?",
            VOICE_MESSAGE_TABLE, FLAG, FLAG, (int) Math.pow(2, flagValue), _ID
        );

        database.execSQL(sql, new Object[]{String.valueOf(id)});
    }

    public static boolean isFlagSet(int currentValue, int flagValue) {
        // Gives a single-bit mask for flagValue 0 through 30; e.g. currentValue 9 with flagValue 3
        // gives 9 & 8 = 8, so the result is true.
        int mask = (int)Math.pow(2, flagValue);
        return (currentValue & mask) > 0;
    }
}
