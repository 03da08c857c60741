/*
 * Lets the user choose how voice notifications alert: sound and vibration, sound only, vibration
 * only or silent, stored as one string under voice_noti_settings. initLayout draws all four rows
 * unchecked, and syncSelection checks the row for the saved value. A tap first unchecks the row of
 * the value still saved, then checks the tapped row and saves its value, so only the tapped row is
 * left checked. Unlike the ringtone screen, no preview is played.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.view.View;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ChildCheckboxRow;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SettingsNotiVoiceSoundActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String TAG = SettingsNotiVoiceSoundActivity.class.getSimpleName();
    public static final BridgeApplication application = BridgeApplication.getInstance();

    /**
     * One row per mode; the string saved for each row is the same as its view id name.
     */
    private ChildCheckboxRow soundVibrationRow;
    private ChildCheckboxRow soundRow;
    private ChildCheckboxRow vibrationRow;
    private ChildCheckboxRow silentRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_settings_noti_voice_sound);
        setActionBarTitle(getString(R.string.bridge_voice_sound_vibration));
        initLayout();
    }

    private void initLayout() {
        soundVibrationRow = (ChildCheckboxRow) findViewById(R.id.sound_vibration);
        soundVibrationRow.setOnClickListener(this);
        soundVibrationRow.setTitle(getString(R.string.bridge_voice_sound_vibration));
        // Each row starts unchecked, and syncSelection then checks the saved one.
        soundVibrationRow.setBtnResId(R.drawable.btn_chkbox_off);

        soundRow = (ChildCheckboxRow) findViewById(R.id.sound);
        soundRow.setOnClickListener(this);
        soundRow.setTitle(getString(R.string.bridge_voice_sound));
        soundRow.setBtnResId(R.drawable.btn_chkbox_off);

        vibrationRow = (ChildCheckboxRow) findViewById(R.id.vibration);
        vibrationRow.setOnClickListener(this);
        vibrationRow.setTitle(getString(R.string.bridge_voice_vibration));
        vibrationRow.setBtnResId(R.drawable.btn_chkbox_off);

        silentRow = (ChildCheckboxRow) findViewById(R.id.silent);
        silentRow.setOnClickListener(this);
        silentRow.setTitle(getString(R.string.bridge_voice_silent));
        silentRow.setBtnResId(R.drawable.btn_chkbox_off);

        syncSelection();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {
        // Order matters here: clearSelection finds the row to uncheck from the saved value, so it
        // must run before putString2 overwrites that value. Example: saved value silent, tap
        // sound: the silent row is unchecked, sound is checked and the key becomes sound.
        clearSelection();

        int viewId = v.getId();
        if (viewId == R.id.sound_vibration) {
            soundVibrationRow.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_settings", "sound_vibration");
        } else if (viewId == R.id.sound) {
            soundRow.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_settings", "sound");
        } else if (viewId == R.id.vibration) {
            vibrationRow.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_settings", "vibration");
        } else if (viewId == R.id.silent) {
            silentRow.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_settings", "silent");
        }
    }

    private void syncSelection() {
        // With no saved value the default is sound_vibration, so that row starts checked; an
        // unrecognised value checks no row.
        String setting = SpUtils.getStringOrDefault("voice_noti_settings", "sound_vibration");

        if (setting.equals("sound_vibration")) {
            soundVibrationRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else if (setting.equals("sound")) {
            soundRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else if (setting.equals("vibration")) {
            vibrationRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else if (setting.equals("silent")) {
            silentRow.setBtnResId(R.drawable.btn_chkbox_on);
        }
    }

    private void clearSelection() {
        // Same lookup as syncSelection but turns the matching row off, leaving the other three
        // untouched.
        String setting = SpUtils.getStringOrDefault("voice_noti_settings", "sound_vibration");

        if (setting.equals("sound_vibration")) {
            soundVibrationRow.setBtnResId(R.drawable.btn_chkbox_off);
        } else if (setting.equals("sound")) {
            soundRow.setBtnResId(R.drawable.btn_chkbox_off);
        } else if (setting.equals("vibration")) {
            vibrationRow.setBtnResId(R.drawable.btn_chkbox_off);
        } else if (setting.equals("silent")) {
            silentRow.setBtnResId(R.drawable.btn_chkbox_off);
        }
    }
}
