package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.SettingsNotiActivity;
import co.zalravel.ui.activity.SettingsNotiVoiceRingtoneActivity;
import co.zalravel.ui.activity.SettingsNotiVoiceSoundActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    private static final String[] PUSH_FLAGS = {"setting_push_recv_notice", "setting_push_recv_event",
            "setting_push_recv_new_friend", "voice_notification"};
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        SettingsHost.signIn("01090004001");
    }

    private static boolean checked(Activity screen, int row) {
        ImageView box = (ImageView) screen.findViewById(row).findViewById(R.id.btn);
        return shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.btn_chkbox_on;
    }

    /** The push row turns every notification off while any is on, and all on when none is. */
    @Test
    public void pushRowSwitchesAllNotificationsAndEachRowItsOwn() {
        Activity noti = host.open(new Intent(AppHost.app(), SettingsNotiActivity.class));
        assertTrue(checked(noti, R.id.layout_settings_noti_push));

        noti.findViewById(R.id.friend).performClick();
        assertFalse(SpUtils.getBoolean2("setting_push_recv_new_friend"));
        assertTrue(checked(noti, R.id.layout_settings_noti_push));

        noti.findViewById(R.id.layout_settings_noti_push).performClick();
        for (String flag : PUSH_FLAGS) {
            assertFalse(flag, SpUtils.getBoolean2(flag));
        }
        assertEquals(View.INVISIBLE, noti.findViewById(R.id.friend).getVisibility());

        noti.findViewById(R.id.layout_settings_noti_push).performClick();
        for (String flag : PUSH_FLAGS) {
            assertTrue(flag, SpUtils.getBoolean2(flag));
        }
        noti.findViewById(R.id.notice_event).performClick();
        assertFalse(SpUtils.getBoolean2("setting_push_recv_notice"));
        assertFalse(SpUtils.getBoolean2("setting_push_recv_event"));
        assertEquals(View.VISIBLE, noti.findViewById(R.id.friend).getVisibility());

        noti.findViewById(R.id.voice_sound).performClick();
        assertEquals(SettingsNotiVoiceSoundActivity.class.getName(), SettingsHost.started(noti).getComponent().getClassName());
        noti.findViewById(R.id.voice_ringtone).performClick();
        assertEquals(SettingsNotiVoiceRingtoneActivity.class.getName(), SettingsHost.started(noti).getComponent().getClassName());
    }

    @Test
    public void voiceAlertAndToneChoicesAreStoredAndShownChecked() {
        Activity sound = host.open(new Intent(AppHost.app(), SettingsNotiVoiceSoundActivity.class));
        assertTrue(checked(sound, R.id.sound_vibration));
        sound.findViewById(R.id.silent).performClick();
        assertEquals("silent", SpUtils.getString2("voice_noti_settings"));
        assertFalse(checked(sound, R.id.sound_vibration));

        Uri chimebell = Uri.parse("android.resource://" + AppHost.app().getPackageName() + "/" + R.raw.chimebell);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), chimebell), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity tone = host.open(new Intent(AppHost.app(), SettingsNotiVoiceRingtoneActivity.class));
        tone.findViewById(R.id.chimebell).performClick();
        assertEquals("chimebell", SpUtils.getString2("voice_noti_ringtone"));

        Activity again = host.open(new Intent(AppHost.app(), SettingsNotiVoiceRingtoneActivity.class));
        assertTrue(checked(again, R.id.chimebell));
        assertFalse(checked(again, R.id.basic));
    }
}
