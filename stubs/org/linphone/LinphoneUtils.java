// Stand-in for the Linphone Android app's LinphoneUtils (the Linphone app is not served by any
// registry): small helpers around calls, keys, the network and contacts, on Android's own APIs.
package org.linphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LinphoneUtils {

    private LinphoneUtils() {
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return new ArrayList<LinphoneCall>(Arrays.asList(lc.getCalls()));
    }

    /**
     * Wi-Fi, or mobile data of 3G or better.
     */
    @SuppressWarnings("deprecation")
    public static boolean isHightBandwidthConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /**
     * During a call, the volume keys change the call volume; true when the key was used so.
     */
    public static boolean onKeyVolumeAdjust(int keyCode) {
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                || !LinphoneService.isReady() || LinphoneManager.getLc().getCallsNb() == 0) {
            return false;
        }
        AudioManager audioManager = (AudioManager) LinphoneService.instance().getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    /**
     * Back goes to the home screen instead of closing the activity; true when it did.
     */
    public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Looks the address's number up in the contacts. When a contact has it, the address takes
     * the contact's name and the contact's photo URI is returned; otherwise null.
     */
    public static Uri findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
        String number = address.getUserName();
        if (number == null || number.isEmpty()) {
            return null;
        }
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            address.setDisplayName(cursor.getString(1));
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            return Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        } finally {
            cursor.close();
        }
    }
}
