/*
 * Builds the in-memory recent-call list from RecentCallDatabase rows and loads the single-call
 * details for a chosen entry. loadRecords walks the cursor once and formats each row's date column
 * as "MM/dd" and "a hh:mm" in a locale taken from the user_country preference. Where ContactCache
 * knows the number, the stored name, number and images are replaced. It then merges the row into
 * the previous record when number (or client id), date and call-type prefix match, or starts a new
 * one. The records list is shared through the singleton and refilled in place on each load.
 */
package co.zalravel.data;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.PhoneNumberTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallHistoryManager {

    public static final String TAG = CallHistoryManager.class.getSimpleName();
    /**
     * Volatile so a fully constructed instance is visible to other threads once the double-checked
     * lock below assigns it.
     */
    private static volatile CallHistoryManager instance;

    /**
     * Only the first caller's context is kept. Later calls return the same instance whatever
     * context they pass.
     */
    public static CallHistoryManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CallHistoryManager.class) {
                if (instance == null) {
                    instance = new CallHistoryManager(context);
                }
            }
        }
        return instance;
    }

    private Context context;
    private ArrayList<CallRecord2> records;

    /**
     * Public, so callers can also build separate managers with their own records list outside the
     * singleton.
     */
    public CallHistoryManager(Context context) {
        this.context = context;

        this.records = new ArrayList<CallRecord2>();
    }

    /**
     * Returns the live list, not a copy. A later loadRecords clears and refills this same object,
     * so holders of the reference see the change.
     */
    public ArrayList<CallRecord2> getRecords() {
        return this.records;
    }

    /**
     * Returns at once when context is null, leaving the previous records untouched. Otherwise it
     * clears the list and rebuilds it from every database row in cursor order.
     */
    public void loadRecords() {
        if (context == null) {
            return;
        }

        // The stored preference is passed as the Locale language argument, so it affects the
        // month/day text and the AM/PM marker.
        String userCountry = SpUtils.getString2("user_country");
        Locale mLocale = new Locale(userCountry);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", mLocale);
        SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm", mLocale);

        // Cleared before the query, so if the query throws, the list is left empty rather than
        // holding stale records.
        this.records.clear();

        // Tracks the last record added. A row can only merge into it, so only rows adjacent in
        // cursor order ever combine.
        CallRecord2 record = null;

        Cursor cursor = RecentCallDatabase.getInstance(context).getAll();
        Log.d(TAG, "************************ LOAD DB START count: " + cursor.getCount());

        while (cursor.moveToNext()) {
            Log.d(TAG, "======================== TABLE START");
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String imageIcon = cursor.getString(cursor.getColumnIndex("image_icon"));
            // The date column is read as epoch milliseconds and formatted twice. Merging later
            // compares only the "MM/dd" string, so the time of day does not matter.
            String date = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            String time = timeFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String callType = cursor.getString(cursor.getColumnIndex("call_type"));
            // Stay empty and 0 unless the contact cache has an entry for this number.
            String memo = "";
            int flag = 0;

            Log.d(TAG, "DB date: " + cursor.getString(cursor.getColumnIndex("date")));

            // 캐시에 연락처가 있으면 그 정보를 사용한다.
            CallRecord contact = ContactCache.getInstance().findContact(number);
            // On a cache hit, the contact's display title and number win over the database values.
            // Its ringtone and vibration fields are copied into image and imageIcon.
            if (contact != null) {
                Log.d(TAG, "DB name: " + name);
                Log.d(TAG, "DB number: " + number);
                Log.d(TAG, "DB image: " + image);
                Log.d(TAG, "DB imageIcon: " + imageIcon);
                name = contact.getDisplayTitle();
                number = contact.number;
                image = contact.ringtone;
                imageIcon = contact.vibration;
                memo = contact.memo;
                flag = contact.stateFlags;
            }

            // Blank values get a localized no-name label and the "default" image keys, so later
            // code never sees an empty name or image.
            if (StringUtils.isEmptyOrNull(name)) {
                name = context.getString(R.string.no_name);
            }
            if (StringUtils.isEmptyOrNull(image)) {
                image = "default";
            }
            if (StringUtils.isEmptyOrNull(imageIcon)) {
                imageIcon = "default";
            }

            // 동일번호의 같은날 같은 유형의 기록은 하나로 표시
            boolean isSameNumber = false;
            boolean isSameClientId = false;
            boolean isSameCallType = false;
            // Numbers are compared after normalization, so differently formatted forms of one
            // number match. Client ids are compared, case-insensitively, only when either number
            // is blank.
            if (record != null) {
                if (!StringUtils.isEmptyOrNull(record.getNumber()) && !StringUtils.isEmptyOrNull(number)) {
                    isSameNumber = PhoneNumberTools.normalizeForUserOrEmpty(record.getNumber())
                            .equals(PhoneNumberTools.normalizeForUserOrEmpty(number));
                } else if (!StringUtils.isEmptyOrNull(record.extra) && !StringUtils.isEmptyOrNull(clientId)) {
                    isSameClientId = record.extra.equalsIgnoreCase(clientId);
                }
                // Only the first character of the previous record's flag and this row's callType
                // is compared.
                isSameCallType = record.flag.substring(0, 1).equals(callType.substring(0, 1));
            }
            // Example: adjacent rows for one number on 03/07, with the same callType first letter
            // and durations 30 and 45, become one record. Its count is 2, its duration 75, its
            // status is the two types joined by a comma, and the second _id is appended to the
            // note.
            if ((isSameClientId || isSameNumber) && record.getDate().equals(date) && isSameCallType) {
                // Set merge values
                record.setStatus(record.getStatus() + "," + type);
                record.setDuration(record.getDuration() + duration);
                record.setCount(record.getCount() + 1);
                record.setNote(record.getNote() + "," + id);
            } else {
                // Set new values
                record = new CallRecord2(number, name, date, time, type, duration, image, imageIcon, 1, memo, id, clientId, callType, flag);
                records.add(record);
            }

            Log.d(TAG, "id: " + id);
            Log.d(TAG, "clientId: " + clientId);
            Log.d(TAG, "name: " + name);
            Log.d(TAG, "number: " + number);
            Log.d(TAG, "image: " + image);
            Log.d(TAG, "imageIcon: " + imageIcon);
            Log.d(TAG, "date: " + date);
            Log.d(TAG, "time: " + time);
            Log.d(TAG, "duration: " + duration);
            Log.d(TAG, "type: " + type);
            Log.d(TAG, "callType: " + callType);
            Log.d(TAG, "gcm: " + memo);
            Log.d(TAG, "flag: " + flag);
            Log.d(TAG, "======================== TABLE END");
        }
        // Closed after the loop so the database cursor is released once all rows are read.
        cursor.close();
        Log.d(TAG, "************************ LOAD DB END");
    }

    /**
     * Returns null and leaves details untouched when context is null. Otherwise it clears the
     * caller's list, fills it from getByIds(id) in cursor order and returns the same list object.
     */
    public ArrayList<CallHistoryEntry> loadDetails(ArrayList<CallHistoryEntry> details, String id) {
        if (context == null) {
            return null;
        }

        String userCountry = SpUtils.getString2("user_country");
        Locale mLocale = new Locale(userCountry);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", mLocale);
        SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm", mLocale);

        details.clear();

        Cursor cursor = RecentCallDatabase.getInstance(context).getByIds(id);
        Log.d(TAG, "************************ LOAD DETAIL DB START id: " + id + ", count: " + cursor.getCount());

        while (cursor.moveToNext()) {
            String date = dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            String time = timeFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            int duration = cursor.getInt(cursor.getColumnIndex("duration"));
            // The row's _id is passed as the CallHistoryEntry argument named gcm.
            String gcm = cursor.getString(cursor.getColumnIndex("_id"));
            String callType = cursor.getString(cursor.getColumnIndex("call_type"));

            details.add(new CallHistoryEntry(date, time, type, duration, gcm, callType));

            Log.d(TAG, "======================== TABLE START");
            Log.d(TAG, "id: " + gcm);
            Log.d(TAG, "name: " + cursor.getString(cursor.getColumnIndex("name")));
            Log.d(TAG, "number: " + cursor.getString(cursor.getColumnIndex("number")));
            Log.d(TAG, "date DB: " + cursor.getString(cursor.getColumnIndex("date")));
            Log.d(TAG, "date: " + date);
            Log.d(TAG, "time: " + time);
            Log.d(TAG, "duration: " + duration);
            Log.d(TAG, "type: " + type);
            Log.d(TAG, "callType: " + callType);
            Log.d(TAG, "======================== TABLE END");
        }
        cursor.close();
        Log.d(TAG, "************************ TABLE DETAIL DB END");

        return details;
    }
}
