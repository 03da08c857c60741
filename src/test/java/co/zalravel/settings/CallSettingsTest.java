package co.zalravel.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.receiver.SettingReceiver;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.SettingsCallActivity;
import co.zalravel.ui.activity.SettingsDetailActivity;
import co.zalravel.ui.activity.SettingsSoundActivity;
import co.zalravel.ui.activity.SettingsThemeActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.SettingsApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {
    private final AppHost host = new AppHost();
    private ServiceController<LinphoneService> linphone;

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        if (linphone != null) {
            linphone.destroy();
        }
    }

    /**
     * On mobile data, turning "Wi-Fi only" on stores setting_network off; free calls stop being
     * usable and the SIP account stops registering, and turning it off again registers it anew.
     */
    @Test
    public void rowsOpenTheirSettingAndTheNetworkToggleReRegisters() {
        SettingsHost.signIn("01090003001");
        SpUtils.putBoolean2("setting_bridge", true);
        SpUtils.putBoolean2("setting_network", true);
        linphone = Robolectric.buildService(LinphoneService.class).create();
        new AccountCounter().execute();
        Activity call = host.open(new Intent(AppHost.app(), SettingsCallActivity.class));

        int[] rows = {R.id.layout_setting_outside_popup, R.id.layout_setting_auto_connect_free_call,
                R.id.layout_setting_auto_connect_regular_call, R.id.layout_setting_network_use};
        String[] types = {"outside_popup", "pstn_to_free_auto", "free_to_regular_auto1", "setting_network"};
        Intent detail = null;
        for (int i = 0; i < rows.length; i++) {
            call.findViewById(rows[i]).performClick();
            detail = SettingsHost.started(call);
            assertEquals(SettingsDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(types[i], detail.getStringExtra("type"));
        }
        call.findViewById(R.id.layout_setting_ringtone).performClick();
        assertEquals(SettingsSoundActivity.class.getName(), SettingsHost.started(call).getComponent().getClassName());
        call.findViewById(R.id.layout_setting_theme).performClick();
        assertEquals(SettingsThemeActivity.class.getName(), SettingsHost.started(call).getComponent().getClassName());

        host.settle(200);
        assertTrue(CallUtils.isBridgeUsable());
        Activity network = host.open(detail);
        network.findViewById(R.id.row).performClick();
        host.settle(200);

        assertFalse(SpUtils.getBoolean2("setting_network"));
        assertFalse(CallUtils.isBridgeUsable());
        assertFalse(LinphonePreferences.instance().isAccountEnabled(0));
        assertEquals(LinphoneCore.RegistrationState.RegistrationCleared, LinphoneManager.getLc().getProxyConfigList()[0].getState());

        network.findViewById(R.id.row).performClick();
        host.settle(200);
        assertTrue(SpUtils.getBoolean2("setting_network"));
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, LinphoneManager.getLc().getProxyConfigList()[0].getState());
    }

    /** The outside popup is on until its row is turned off; the default counts as on. */
    @Test
    public void toggleWithADefaultFlipsFromTheShownValue() {
        SettingsHost.signIn("01090003002");
        Intent intent = new Intent(AppHost.app(), SettingsDetailActivity.class)
                .putExtra("type", "outside_popup").putExtra("default", true).putExtra("title", "Popup");
        Activity detail = host.open(intent);

        detail.findViewById(R.id.row).performClick();
        assertTrue(SpUtils.contains2("outside_popup"));
        assertFalse(SpUtils.getBooleanOrDefault("outside_popup", true));
    }

    @Test
    public void chosenRingtoneIsStoredAndItsFileHandedToLinphone() throws IOException {
        SettingsHost.signIn("01090003003");
        playable(R.raw.bell_footstep);
        playable(Settings.System.DEFAULT_RINGTONE_URI);
        ActivityController<SettingsSoundActivity> sound = Robolectric.buildActivity(SettingsSoundActivity.class).setup();

        sound.get().findViewById(R.id.img_radio2).performClick();
        sound.pause();

        String path = AppHost.app().getFilesDir().getAbsolutePath() + "/ringtone.mp3";
        assertEquals("footstep", SpUtils.getString2("sound_ringtone"));
        assertEquals(path, LinphonePreferences.instance().getRingtone());
        try (InputStream raw = AppHost.app().getResources().openRawResource(R.raw.bell_footstep)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }

        sound.resume();
        sound.get().findViewById(R.id.img_radio0).performClick();
        sound.pause();
        assertEquals("default", SpUtils.getString2("sound_ringtone"));
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI.toString(), LinphonePreferences.instance().getRingtone());
    }

    private static void playable(int raw) {
        playable(Uri.parse("android.resource://" + AppHost.app().getPackageName() + "/" + raw));
    }

    private static void playable(Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void chosenThemeIsKeptAndShownNextTime() {
        SettingsHost.signIn("01090003004");
        SpUtils.putString2("call_screen_theme_id", "default");
        Activity theme = host.open(new Intent(AppHost.app(), SettingsThemeActivity.class));

        theme.findViewById(R.id.image3).performClick();
        assertEquals("flower", SpUtils.getString2("call_screen_theme_id"));

        Activity again = host.open(new Intent(AppHost.app(), SettingsThemeActivity.class));
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    /** The free-call settings go to the server as "use free calls" and "Wi-Fi only". */
    @Test
    public void settingReceiverReportsTheFreeCallSettings() {
        Store.User user = SettingsHost.signIn("01090003005");
        SpUtils.putBoolean2("setting_bridge", true);
        SpUtils.putBoolean2("setting_network", false);

        new SettingReceiver().onReceive(AppHost.app(), new Intent(AppHost.app(), SettingReceiver.class));

        assertTrue(host.waitFor(() -> SettingsApi.freeCallSettings.containsKey(user.id), 3000));
        Map<String, String> reported = SettingsApi.freeCallSettings.get(user.id);
        assertEquals("true", reported.get("sp_use_bridge"));
        assertEquals("true", reported.get("sp_wifi_only"));
    }
}
