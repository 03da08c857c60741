/*
 * Shows the notification settings screen: a master push row above a voice section and a general
 * section, backed by four boolean preferences stored through SpUtils. onCreate loads the four
 * flags and paints every checkbox from them. Each checkbox tap flips its flag, writes it back at
 * once and calls updatePushState, which checks the master row and shows the sub-rows while at
 * least one flag is on. The master row instead sets all four flags to one value. The two sound
 * rows only open the voice sound and ringtone screens, which keep their own preferences.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ChildCheckboxHeader;
import co.zalravel.ui.component.ChildCheckboxRow;
import co.zalravel.ui.component.ChildMenuRow;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Settings - Notifications
 */
public class SettingsNotiActivity extends BaseActionBarActivity implements View.OnClickListener {
    public static final String TAG = SettingsNotiActivity.class.getSimpleName();
    public static final BridgeApplication application = BridgeApplication.getInstance();

    /**
     * In-memory copies of the stored preferences; every write in this class updates a field and
     * its SpUtils key together, so the two match. eventEnabled has no row of its own and changes
     * only with noticeEnabled or through the master row.
     */
    boolean noticeEnabled;
    boolean eventEnabled;
    boolean friendEnabled;
    boolean voiceEnabled;

    /**
     * Master row; its checkbox and divider are derived from isAnyEnabled and are not stored
     * anywhere.
     */
    private ChildCheckboxRow pushRow;

    // Sub menus

    private ChildCheckboxRow friendRow;
    /**
     * A single row that stands for both the notice and the event preferences.
     */
    private ChildCheckboxRow noticeRow;

    /**
     * voiceHeader carries the checkbox for the voice flag; otherHeader has its checkbox hidden and
     * acts only as a section title.
     */
    private ChildCheckboxHeader voiceHeader;
    private ChildCheckboxHeader otherHeader;

    /**
     * Navigation rows with no checkbox state in this screen.
     */
    private ChildMenuRow voiceSoundRow;
    private ChildMenuRow voiceRingtoneRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_settings_noti);
        setActionBarTitle(getString(R.string.settings_noti_title));

        pushRow = (ChildCheckboxRow) findViewById(R.id.layout_settings_noti_push);
        pushRow.setOnClickListener(this);
        pushRow.setTitle(getString(R.string.settings_noti_push));

        voiceHeader = (ChildCheckboxHeader) findViewById(R.id.voice_header);
        voiceHeader.setOnClickListener(this);
        voiceHeader.setTitle(getString(R.string.message_title));
        voiceHeader.setDivVisibility(false);

        voiceSoundRow = (ChildMenuRow) findViewById(R.id.voice_sound);
        voiceSoundRow.setTitle(getString(R.string.bridge_voice_sound_vibration));
        voiceSoundRow.setOnClickListener(this);
        voiceSoundRow.setDivVisibility(false);

        voiceRingtoneRow = (ChildMenuRow) findViewById(R.id.voice_ringtone);
        voiceRingtoneRow.setTitle(getString(R.string.bridge_voice_notification_sound));
        voiceRingtoneRow.setOnClickListener(this);
        voiceRingtoneRow.setDivVisibility(false);

        otherHeader = (ChildCheckboxHeader) findViewById(R.id.other);
        otherHeader.setTitle(getString(R.string.fragment_setting_general));
        otherHeader.setOnClickListener(this);
        otherHeader.setCheckboxVisibility(false);

        friendRow = (ChildCheckboxRow) findViewById(R.id.friend);
        friendRow.setOnClickListener(this);
        friendRow.setTitle(getString(R.string.bridge_voice_friends_notification));
        friendRow.setDivVisibility(false);

        noticeRow = (ChildCheckboxRow) findViewById(R.id.notice_event);
        noticeRow.setOnClickListener(this);
        noticeRow.setTitle(getString(R.string.bridge_voice_notice_friends));
        noticeRow.setDivVisibility(false);

        // Read saved settings
        noticeEnabled = SpUtils.getBooleanOrDefault("setting_push_recv_notice", true);
        // Each key defaults to true, so with nothing saved every flag is on and the master row
        // starts checked. The flags must be loaded before updatePushState below, which reads them.
        eventEnabled = SpUtils.getBooleanOrDefault("setting_push_recv_event", true);
        friendEnabled = SpUtils.getBooleanOrDefault("setting_push_recv_new_friend", true);
        voiceEnabled = SpUtils.getBooleanOrDefault("voice_notification", true);

        // Update UI based on read state
        updatePushState();

        // Update notification rows
        if (noticeEnabled) {
            // The notice row shows only noticeEnabled; eventEnabled has no checkbox of its own.
            noticeRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else {
            noticeRow.setBtnResId(R.drawable.btn_chkbox_off);
        }

        if (friendEnabled) {
            friendRow.setBtnResId(R.drawable.btn_chkbox_on);
        } else {
            friendRow.setBtnResId(R.drawable.btn_chkbox_off);
        }

        // The voice flag is shown on the section header rather than on a row.
        if (voiceEnabled) {
            voiceHeader.setBtnResId(R.drawable.btn_chkbox_on);
        } else {
            voiceHeader.setBtnResId(R.drawable.btn_chkbox_off);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so Google Analytics counts the screen only
        // while it is started.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The master row toggles the whole set, not a single flag. Example: notice, event and
        // friend are off and voice is on. isAnyEnabled is true, so a tap turns voice off as well
        // and hides the sub-rows; a second tap turns all four on.
        if (viewId == R.id.layout_settings_noti_push) {
            // Master switch: toggle all/none
            if (isAnyEnabled()) {
                // Turn all off and hide sub-rows
                pushRow.setBtnResId(R.drawable.btn_chkbox_off);
                setSubRowsVisible(false);
                disableAllNotifications();
                pushRow.setDivVisibility(false);
            } else {
                // Turn all on and show sub-rows
                pushRow.setBtnResId(R.drawable.btn_chkbox_on);
                setSubRowsVisible(true);
                enableAllNotifications();
                pushRow.setDivVisibility(true);
            }
        } else if (viewId == R.id.notice_event) {
            // One tap flips both the notice and event flags and saves both keys, so this row
            // controls the pair together.
            noticeEnabled = !noticeEnabled;
            eventEnabled = !eventEnabled;
            SpUtils.putBoolean2("setting_push_recv_notice", noticeEnabled);
            SpUtils.putBoolean2("setting_push_recv_event", eventEnabled);
            if (noticeEnabled) {
                noticeRow.setBtnResId(R.drawable.btn_chkbox_on);
            } else {
                noticeRow.setBtnResId(R.drawable.btn_chkbox_off);
            }
            // Re-checking after every single toggle means that turning off the last enabled flag
            // also unchecks the master row and hides the sub-rows.
            updatePushState();
        } else if (viewId == R.id.friend) {
            friendEnabled = !friendEnabled;
            SpUtils.putBoolean2("setting_push_recv_new_friend", friendEnabled);
            if (friendEnabled) {
                friendRow.setBtnResId(R.drawable.btn_chkbox_on);
            } else {
                friendRow.setBtnResId(R.drawable.btn_chkbox_off);
            }
            updatePushState();
        } else if (viewId == R.id.voice_header) {
            voiceEnabled = !voiceEnabled;
            SpUtils.putBoolean2("voice_notification", voiceEnabled);
            if (voiceEnabled) {
                voiceHeader.setBtnResId(R.drawable.btn_chkbox_on);
            } else {
                voiceHeader.setBtnResId(R.drawable.btn_chkbox_off);
            }
            updatePushState();
        } else if (viewId == R.id.voice_sound) {
            // No extras are passed; the sub-screens read their own saved values.
            Intent intent = new Intent(this, SettingsNotiVoiceSoundActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.voice_ringtone) {
            Intent intent = new Intent(this, SettingsNotiVoiceRingtoneActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns true when any of the four flags is on; eventEnabled counts even though no row shows
     * it.
     */
    private boolean isAnyEnabled() {
        return noticeEnabled || eventEnabled || friendEnabled || voiceEnabled;
    }

    /**
     * Derives the master row from the flags: checked, divider shown and sub-rows visible when any
     * flag is on, and all three reversed otherwise. It is called from onCreate and after each
     * single-row toggle, so it must run only after the flags are loaded.
     */
    private void updatePushState() {
        if (isAnyEnabled()) {
            pushRow.setBtnResId(R.drawable.btn_chkbox_on);
            setSubRowsVisible(true);
            pushRow.setDivVisibility(true);
        } else {
            pushRow.setBtnResId(R.drawable.btn_chkbox_off);
            setSubRowsVisible(false);
            pushRow.setDivVisibility(false);
        }
    }

    /**
     * Sets and saves all four flags as true, then checks the three visible checkboxes; onClick
     * updates the master row's own checkbox and divider.
     */
    private void enableAllNotifications() {
        noticeEnabled = true;
        SpUtils.putBoolean2("setting_push_recv_notice", noticeEnabled);
        eventEnabled = true;
        SpUtils.putBoolean2("setting_push_recv_event", eventEnabled);
        friendEnabled = true;
        SpUtils.putBoolean2("setting_push_recv_new_friend", friendEnabled);
        voiceEnabled = true;
        SpUtils.putBoolean2("voice_notification", voiceEnabled);

        setSubRowsVisible(true);
        voiceHeader.setBtnResId(R.drawable.btn_chkbox_on);
        friendRow.setBtnResId(R.drawable.btn_chkbox_on);
        noticeRow.setBtnResId(R.drawable.btn_chkbox_on);
    }

    /**
     * Mirror of enableAllNotifications with false; onClick unchecks the master row.
     */
    private void disableAllNotifications() {
        noticeEnabled = false;
        SpUtils.putBoolean2("setting_push_recv_notice", noticeEnabled);
        eventEnabled = false;
        SpUtils.putBoolean2("setting_push_recv_event", eventEnabled);
        friendEnabled = false;
        SpUtils.putBoolean2("setting_push_recv_new_friend", friendEnabled);
        voiceEnabled = false;
        SpUtils.putBoolean2("voice_notification", voiceEnabled);

        setSubRowsVisible(false);
        voiceHeader.setBtnResId(R.drawable.btn_chkbox_off);
        friendRow.setBtnResId(R.drawable.btn_chkbox_off);
        noticeRow.setBtnResId(R.drawable.btn_chkbox_off);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden rows keep their layout space and the screen does
     * not reflow when the master row toggles. The general header and both sound rows follow the
     * same switch, although none of them has a stored flag.
     */
    private void setSubRowsVisible(boolean visible) {
        if (visible) {
            friendRow.setVisibility(View.VISIBLE);
            noticeRow.setVisibility(View.VISIBLE);

            voiceHeader.setVisibility(View.VISIBLE);
            otherHeader.setVisibility(View.VISIBLE);

            voiceSoundRow.setVisibility(View.VISIBLE);
            voiceRingtoneRow.setVisibility(View.VISIBLE);
        } else {
            friendRow.setVisibility(View.INVISIBLE);
            noticeRow.setVisibility(View.INVISIBLE);

            voiceHeader.setVisibility(View.INVISIBLE);
            otherHeader.setVisibility(View.INVISIBLE);

            voiceSoundRow.setVisibility(View.INVISIBLE);
            voiceRingtoneRow.setVisibility(View.INVISIBLE);
        }
    }
}
