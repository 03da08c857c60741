/*
 * Derives a device identifier by MD5-hashing the platform ANDROID_ID and returning the hex digest
 * in upper case.
 */
package co.zalravel.chat;

import android.provider.Settings;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdHelper {

	private static final String TAG = DeviceIdHelper.class.getSimpleName();
	private static final BridgeApplication app = BridgeApplication.getInstance();

	public static String getDeviceId() {

		String deviceId = md5(Settings.Secure.getString(app.getContentResolver(),
				Settings.Secure.ANDROID_ID)).toUpperCase();
		Log.d(TAG, "device id=" + deviceId);
		return deviceId;
	}

	public static String md5(String string) {
		byte[] hash;
			try {
				hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return "";
			}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Masking with 0xFF maps a negative byte into 0 to 255, so each byte yields exactly
			// two hex digits; for example, -1 becomes "ff", and a 16-byte digest gives 32
			// characters.
			hex.append(String.format("%02x", b & 0xFF));
		}

		return hex.toString();
	}
}
