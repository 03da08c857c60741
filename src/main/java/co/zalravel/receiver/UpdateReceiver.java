/*
 * Runs upgrade work when a broadcast's EXTRA_UID matches this app's uid and the user is
 * registered, passing the stored and current versions to applyUpgrade and then storing the current
 * one. applyUpgrade records version history, re-registers GCM, uploads device info, fills in
 * missing defaults and runs version-gated steps. selectDefaultRingtone and copyResourceToFile copy
 * bundled resources into the files directory through copyStream.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Locale;

import org.linphone.LinphonePreferences;

public class UpdateReceiver extends BroadcastReceiver {
	public static final BridgeApplication application = BridgeApplication.getInstance();
	public final static String logTag = UpdateReceiver.class.getSimpleName();

	public UpdateReceiver() {}

	public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "onReceive : " + intent.getAction());
		Bundle b = intent.getExtras();
		int uid = b.getInt(Intent.EXTRA_UID);
		if (uid == AppUtils.getApplicationInfoSafe(application.getPackageManager(), application.getPackageName()).uid && SpUtils.getBoolean2("is_registered")) {
			// Runs before the new version is stored, so oldVersion is the one from the previous
			// run.
			applyUpgrade(SpUtils.getString2("app_version"), application.getAppVersion());
			SpUtils.putString2("app_version", application.getAppVersion());
		}
	}

	public static void applyUpgrade(String oldVersion, String newVersion) {
		Log.d(logTag, "update to " + newVersion);
		// The first upgrade writes "old,new", e.g. "1.2.10,1.2.12"; later ones append ",new".
		if(SpUtils.contains2("update_ver_history")) {
			SpUtils.putString2("update_ver_history", SpUtils.getString2("update_ver_history") + "," + newVersion);
		} else {
			SpUtils.putString2("update_ver_history", oldVersion + "," + newVersion);
		}
		SpUtils.putLong2("test_case_close_time", 60000L);
		GCMIntentService.registerGcm(application, true);
		HashMap<String, String> deviceInfo = CallUtils.collectDeviceInfo();
		ApiClient.postParams(application.getString(R.string.device_info_update), deviceInfo);
		String filePath = application.getFilesDir().getAbsolutePath();

		// Theme defaults and the bundled theme image are applied only when no theme id was ever
		// stored, keeping a user's choice.
		if(!SpUtils.contains2("call_screen_theme_id")) {
			SpUtils.putString2("call_screen_theme_type", "default");
			SpUtils.putString2("call_screen_theme_id", "default");
			Uri imageUri = Uri.parse("android.resource://" + application.getPackageName() + "/2130837755");
			UpdateReceiver.copyResourceToFile(imageUri, filePath + "/theme.png");
		}

		// A missing ringtone file with a non-"default" setting restarts the Linphone service and
		// picks a ringtone in its completion callback.
		if(!new File(filePath + "/ringtone.mp3").exists() && !"default".equals(SpUtils.getString2("sound_ringtone"))) {
			LinphoneServiceRestarter.restartService(application, new Runnable() {
			@Override
			public void run() {
				selectDefaultRingtone();
			}
		});
		}

		// The gates are independent ifs on compareVersions being negative, so one upgrade from an
		// old enough version can run several of them, in this order.
		if(AppUtils.compareVersions(oldVersion, "1.0.16") < 0) {
			BridgeDatabase.getInstance(application).resetNullCounters();
		}
		if(AppUtils.compareVersions(oldVersion, "1.2.2") < 0) {
			// The SIM country ISO is preferred, with the locale country as fallback, and only when
			// no country is stored.
			if(!SpUtils.contains2("user_country")) SpUtils.putString2("user_country", StringUtils.firstNonEmpty(new String[] { TelephonyAudioHelper.getSimCountryIso(), Locale.getDefault().getCountry() }));
		}
		if(AppUtils.compareVersions(oldVersion, "1.2.10") < 0) {
			// Each push setting is turned on only if absent, so existing choices stay.
			if(!SpUtils.contains2("setting_push_recv")) SpUtils.putBoolean2("setting_push_recv", true);
			if(!SpUtils.contains2("setting_push_recv_notice")) SpUtils.putBoolean2("setting_push_recv_notice", true);
			if(!SpUtils.contains2("setting_push_recv_event")) SpUtils.putBoolean2("setting_push_recv_event", true);
			if(!SpUtils.contains2("setting_push_recv_new_friend")) SpUtils.putBoolean2("setting_push_recv_new_friend", true);
		}
		if(AppUtils.compareVersions(oldVersion, "1.2.11") < 0) {
			BridgeDatabase.getInstance(application).updateBridgeUsage();
			ServerManager.resetSipServers();
		}
		if(AppUtils.compareVersions(oldVersion, "1.2.12") < 0) {
			// Re-copies the bundled ringtone for users on the "basic" tone.
			if("basic".equals(SpUtils.getString2("sound_ringtone"))) {
				Uri ringtoneUri = Uri.parse("android.resource://" + application.getPackageName() + "/2131165185");
				UpdateReceiver.copyResourceToFile(ringtoneUri, filePath + "/ringtone.mp3");
			}
		}
	}

	/**
	 * Checks the files directory, in list order, for a file named by each bell's resource id. The
	 * first match is deleted, its bundled tone copied to ringtone.mp3, its name stored in
	 * sound_ringtone and set as the Linphone ringtone. With no match, the last pass stores "basic"
	 * unless the setting is "default" and copies the first bell to ringtone.mp3 without changing
	 * the Linphone preference.
	 */
	public static void selectDefaultRingtone() {
		String filePath = application.getFilesDir().getAbsolutePath();
		File folderInternalFile = application.getFilesDir();
		for(File f : folderInternalFile.listFiles()){
			Log.v(logTag, "files: " + f.getName());
		}
		File file;
		int[] bellResIds = { R.raw.bell_basic, R.raw.bell_footstep, R.raw.bell_orgol, R.raw.bell_adventure, R.raw.bell_dubstep, R.raw.bell_sunset };
		String[] bellNames = { "basic", "footstep", "orgol", "adventure", "dubstep", "sunset" };
		DEFAULT: for(int i = 0; i < bellResIds.length; i++) {
			file = new File(filePath + "/" + bellResIds[i]);
			if (!file.exists()) {
				if (i == bellResIds.length - 1) {
					if(!"default".equals(SpUtils.getString2("sound_ringtone"))) {
						SpUtils.putString2("sound_ringtone", bellNames[0]);
					}
					Uri bellZeroToneUri = Uri.parse("android.resource://" + application.getPackageName() + "/" + bellResIds[0]);
					UpdateReceiver.copyResourceToFile(bellZeroToneUri, filePath + "/ringtone.mp3");
				}
				continue;
			}
			file.delete();
			Uri bellToneUri = Uri.parse("android.resource://" + application.getPackageName() +"/" + bellResIds[i]);
			UpdateReceiver.copyResourceToFile(bellToneUri, filePath + "/ringtone.mp3");
			SpUtils.putString2("sound_ringtone", bellNames[i]);
			LinphonePreferences.instance().setRingtone(filePath + "/ringtone.mp3");
			break DEFAULT;
		}
		folderInternalFile = application.getFilesDir();
		for(File f : folderInternalFile.listFiles()){
			Log.v(logTag, "files: " + f.getName());
		}
	}

	/**
	 * Creates parent folders, then copies; IllegalArgumentException and IOException are printed
	 * and swallowed, so callers carry on even when nothing was copied.
	 */
	public static void copyResourceToFile(Uri source, String destination) {
		try {
			File f = new File(destination);
			f.getParentFile().mkdirs();

			copyStream(application.getContentResolver().openInputStream(source), new FileOutputStream(f));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * When both are file streams, a channel transfer of up to Integer.MAX_VALUE bytes from
     * position 0 is tried first, and any exception there falls through to the buffered loop. That
     * loop reads 8192 bytes at a time until read returns -1 and closes both streams in its finally
     * block, ignoring close errors.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

    	// Try the fast way first
    	if ( output instanceof FileOutputStream && input instanceof FileInputStream ) {
	        try {
	            FileOutputStream fos = (FileOutputStream) output;
	            FileChannel out = fos.getChannel();
	            FileInputStream fis = (FileInputStream) input;
	            FileChannel in = fis.getChannel();
	            in.transferTo(0, Integer.MAX_VALUE, out);
	            in.close();
	            out.close();
				return;
	        } catch (Exception e) {
	            // fall back to the buffered copy below
	        }
    	}

        byte[] buffer = new byte[8192];
        int length;

		try {
			while ((length = input.read(buffer)) >= 0) {
				output.write(buffer, 0, length);
			}
		} finally {
			try { input.close(); } catch (IOException ignore) { }
			try { output.close(); } catch (IOException ignore) { }
		}
    }
}
