/*
 * Lets the user pick one of four voice notification sounds, stored as a string under
 * voice_noti_ringtone, and plays the chosen sound once as a preview. initLayout draws every row
 * unchecked, then syncSelection checks the row for the saved value. On a tap, clearSelection
 * unchecks the row of the value still saved. onClick then checks the tapped row, saves its value
 * and calls playRingtone. This works only while the saved value names the row currently shown as
 * checked.
 */
package co.zalravel.ui.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ChildCheckboxRow;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Settings - Notifications for Voice
 */
public class SettingsNotiVoiceRingtoneActivity extends BaseActionBarActivity implements View.OnClickListener {
    public static final String TAG = SettingsNotiVoiceRingtoneActivity.class.getSimpleName();
    public static final BridgeApplication application = BridgeApplication.getInstance();

    /**
     * The four choice rows; after syncSelection at most one is checked, and it matches the saved
     * value.
     */
    private ChildCheckboxRow basicRow;
    private ChildCheckboxRow chimebellRow;
    private ChildCheckboxRow marimba1Row;
    private ChildCheckboxRow marimba2Row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_settings_noti_voice_ringtone);
        setActionBarTitle(getString(R.string.bridge_voice_notification_sound));
        initLayout();
    }

    private void initLayout() {
        basicRow = (ChildCheckboxRow) findViewById(R.id.basic);
        basicRow.setOnClickListener(this);
        basicRow.setTitle(getString(R.string.bridge_voice_default_notification));
        // Each row starts unchecked, so syncSelection only has to turn one on.
        basicRow.setBtnResId(R.drawable.btn_chkbox_off);

        chimebellRow = (ChildCheckboxRow) findViewById(R.id.chimebell);
        chimebellRow.setOnClickListener(this);
        chimebellRow.setTitle(getString(R.string.bridge_voice_chimebell));
        chimebellRow.setBtnResId(R.drawable.btn_chkbox_off);

        marimba1Row = (ChildCheckboxRow) findViewById(R.id.marimba1);
        marimba1Row.setOnClickListener(this);
        marimba1Row.setTitle(getString(R.string.bridge_voice_marimba1));
        marimba1Row.setBtnResId(R.drawable.btn_chkbox_off);

        marimba2Row = (ChildCheckboxRow) findViewById(R.id.marimba2);
        marimba2Row.setOnClickListener(this);
        marimba2Row.setTitle(getString(R.string.bridge_voice_marimba2));
        marimba2Row.setBtnResId(R.drawable.btn_chkbox_off);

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
        // This must run before the putString2 below. It finds the row to uncheck by reading the
        // old saved value, so after the write it would uncheck the new choice instead. Example:
        // saved value chimebell, tap marimba1: the chimebell row is unchecked, marimba1 is checked
        // and the key becomes marimba1.
        clearSelection();

        int viewId = v.getId();
        if (viewId == R.id.basic) {
            // Tapping the row that is already selected unchecks and rechecks it, saves the same
            // value again and plays the preview again.
            basicRow.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_ringtone", "basic");
            playRingtone("basic");
        } else if (viewId == R.id.chimebell) {
            chimebellRow.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_ringtone", "chimebell");
            playRingtone("chimebell");
        } else if (viewId == R.id.marimba1) {
            marimba1Row.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_ringtone", "marimba1");
            playRingtone("marimba1");
        } else if (viewId == R.id.marimba2) {
            marimba2Row.setBtnResId(R.drawable.btn_chkbox_on);
            SpUtils.putString2("voice_noti_ringtone", "marimba2");
            playRingtone("marimba2");
        }
    }

    private void syncSelection() {
        // Falls back to basic when nothing is saved; a value that matches none of the four leaves
        // every row unchecked.
        String setting = SpUtils.getStringOrDefault("voice_noti_ringtone", "basic");

        if (setting.equals("basic")) {
            basicRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else if (setting.equals("chimebell")) {
            chimebellRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else if (setting.equals("marimba1")) {
            marimba1Row.setBtnResId(R.drawable.btn_chkbox_on);
        } else if (setting.equals("marimba2")) {
            marimba2Row.setBtnResId(R.drawable.btn_chkbox_on);
        }
    }

    private void clearSelection() {
        // Same lookup as syncSelection but unchecks; it touches only the one row named by the
        // saved value.
        String setting = SpUtils.getStringOrDefault("voice_noti_ringtone", "basic");

        if (setting.equals("basic")) {
            basicRow.setBtnResId(R.drawable.btn_chkbox_off);
        } else if (setting.equals("chimebell")) {
            chimebellRow.setBtnResId(R.drawable.btn_chkbox_off);
        } else if (setting.equals("marimba1")) {
            marimba1Row.setBtnResId(R.drawable.btn_chkbox_off);
        } else if (setting.equals("marimba2")) {
            marimba2Row.setBtnResId(R.drawable.btn_chkbox_off);
        }
    }

    /**
     * Uses the application object, not this activity, as the context for the player. For each
     * choice it builds an android.resource URI from the package name and a fixed resource id,
     * creates a player with MediaPlayer.create and starts one non-looping playback.
     */
    private static void playRingtone(String settingType) {
        // Play sound
        MediaPlayer mp = new MediaPlayer();
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
        }

        if (settingType.equals("basic")) {
            Uri alarmSound = Uri.parse("android.resource://" + application.getPackageName() + "/2131165207");
            mp = MediaPlayer.create(application, alarmSound);
        } else if (settingType.equals("chimebell")) {
            Uri alarmSound = Uri.parse("android.resource://" + application.getPackageName() + "/2131165208");
            mp = MediaPlayer.create(application, alarmSound);
        } else if (settingType.equals("marimba1")) {
            Uri alarmSound = Uri.parse("android.resource://" + application.getPackageName() + "/2131165209");
            mp = MediaPlayer.create(application, alarmSound);
        } else if (settingType.equals("marimba2")) {
            Uri alarmSound = Uri.parse("android.resource://" + application.getPackageName() + "/2131165210");
            mp = MediaPlayer.create(application, alarmSound);
        }
        // MediaPlayer.create returns null when the resource cannot be opened or prepared, and then
        // nothing is played.
        if (mp == null) {
            return;
        }

        mp.setLooping(false);
        // Releases the player when playback ends so its native resources are freed; nothing else
        // keeps a reference to it once this method returns.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }
}
