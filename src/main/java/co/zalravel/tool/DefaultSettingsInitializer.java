package co.zalravel.tool;

import android.content.Context;
import android.net.Uri;

import co.zalravel.R;

import org.linphone.LinphonePreferences;

/**
 * Fills in the default settings (free call use, ringtone, call screen theme, push reception) that
 * sign-up writes, for users who reached the main screen without them, e.g. from the "invite" step.
 * Only missing values are written, so a user's own choices are kept.
 */
public class DefaultSettingsInitializer {

    public static void initDefaultSettings(Context context) {
        String filesPath = context.getFilesDir().getAbsolutePath();

        if (!SpUtils.contains2("setting_bridge")) SpUtils.putBoolean2("setting_bridge", true);
        if (!SpUtils.contains2("setting_network")) SpUtils.putBoolean2("setting_network", true);

        // The bundled "basic" bell is copied to the file Linphone rings with.
        if (!SpUtils.contains2("sound_ringtone")) {
            SpUtils.putString2("sound_ringtone", "basic");
            String ringtonePath = filesPath + "/ringtone.mp3";
            FileUtils.saveRawResource(R.raw.bell_basic, ringtonePath);
            LinphonePreferences.instance().setRingtone(ringtonePath);
        }

        if (!SpUtils.contains2("call_screen_theme_id")) {
            SpUtils.putString2("call_screen_theme_type", "default");
            SpUtils.putString2("call_screen_theme_id", "default");
            Uri imageUri = Uri.parse("android.resource://" + context.getPackageName() + "/2130837755");
            FileUtils.copyUriToFile(imageUri, filesPath + "/theme.png");
        }

        if (!SpUtils.contains2("setting_push_recv")) SpUtils.putBoolean2("setting_push_recv", true);
        if (!SpUtils.contains2("setting_push_recv_notice")) SpUtils.putBoolean2("setting_push_recv_notice", true);
        if (!SpUtils.contains2("setting_push_recv_event")) SpUtils.putBoolean2("setting_push_recv_event", true);
        if (!SpUtils.contains2("setting_push_recv_new_friend")) SpUtils.putBoolean2("setting_push_recv_new_friend", true);
    }
}
