package co.zalravel.tool;

import android.app.AlarmManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.receiver.ContactUpdateReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ContactObserver extends ContentObserver {
    private static final String TAG = ContactObserver.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    public static String contactHash = "";
    public static String contactSnapshot = "";

    public ContactObserver() {
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d(TAG, "onChange");

        long start = System.currentTimeMillis();
        // check if addressbooks has changed
        Cursor c = app.getContentResolver().
                query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null,
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC");
        String contactString = ContactUtils.joinContactNames(c);
        contactSnapshot = md5Hex(contactString);
        contactHash = SpUtils.getString2("contact_hash");

        // if the address book changed, reschedule the contact update alarms
        if(!contactHash.equals(contactSnapshot)
                || contactHash == null || contactHash.equals("")) {
            contactHash = contactSnapshot;

            // cancel the pending alarm
            AlarmScheduler.cancelAlarm(ContactUpdateReceiver.class);
            // register the alarms again
            AlarmScheduler.scheduleOnce(ContactUpdateReceiver.class, 15 * 1000);
            AlarmScheduler.scheduleInexactRepeating(ContactUpdateReceiver.class, 60, AlarmManager.INTERVAL_DAY);
            Log.d(TAG, "contacts updated. register alarm in " + (System.currentTimeMillis() - start));

            SpUtils.putString2("contact_hash", contactSnapshot);
        }
    }

    private static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashInBytes = md.digest(message.getBytes());

            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<hashInBytes.length;i++) {
                hexString.append(Integer.toHexString(0xFF & hashInBytes[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
