package co.zalravel.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.widget.ListView;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.dev.sinch.PlaceCallActivity;
import co.zalravel.dev.video.TestVideoActivity;
import co.zalravel.dev.voice.VoiceBGMDownloadActivity;
import co.zalravel.dev.voice.VoiceSTTTestActivity;
import co.zalravel.pcall.PcallActivity;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.ChattingPurchaseActivity;
import co.zalravel.ui.activity.CountryNumberActivity;
import co.zalravel.ui.activity.DevLogActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.PasswordActivity;
import co.zalravel.ui.activity.SearchEngineActivity;
import co.zalravel.ui.activity.SecretModeActivity;
import co.zalravel.ui.activity.TutorVoiceActivity;
import co.zalravel.ui.activity.VideoCallActivity;
import co.zalravel.voice.VoiceRecorderService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSleep.class)
public class DeveloperMenuTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        Store.User user = Store.get().userFor("821055507001");
        user.signedUp = true;
        SpUtils.putString2("hashkey", user.hashkey);
        SpUtils.putString2("client_id", String.valueOf(user.id));
        SpUtils.putBoolean2("is_registered", true);
        AppHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host.bindable(VoiceRecorderService.class);
        // a device has its ANDROID_ID; debug builds ask for test ads with it
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void tearDown() {
        host.closeAll();
    }

    /** Clicks the entry of the list shown and returns the screen the host opened for it. */
    private Activity click(SecretActivity menu, int position) {
        ListView list = menu.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return host.settle(300);
    }

    @Test
    public void logoTapOpensTheDeveloperMenuAndEachEntryItsScreen() {
        Activity main = host.open(new Intent(AppHost.app(), NewMainActivity.class));
        main.findViewById(R.id.action_bar_logo).performClick();
        SecretActivity menu = (SecretActivity) host.settle(300);

        // the sub-list's entry in the main list (-1: the main list itself), the entry, its screen
        Object[][] entries = {
                {-1, 8, SecretModeActivity.class},
                {-1, 10, TestVideoActivity.class},
                {4, 4, VideoCallActivity.class},
                {4, 6, SearchEngineActivity.class},
                {5, 0, PasswordActivity.class},
                {5, 4, PlaceCallActivity.class},
                {5, 5, BlurSampleActivity.class},
                {5, 6, FacebookActivity.class},
                {5, 7, AnimationTestActivity.class},
                {5, 8, TutorVoiceActivity.class},
                {6, 1, VoiceToTextTestActivity.class},
                {6, 2, LocationTestActivity.class},
                {6, 3, ChattingPurchaseActivity.class},
                {6, 4, AudioTestActivity.class},
                {7, 1, VoiceChangeTestActivity.class},
                {7, 2, VoiceBGMDownloadActivity.class},
                {7, 3, VoiceSTTTestActivity.class},
                {7, 4, HomeKeyWatcherActivity.class},
        };
        for (Object[] entry : entries) {
            if ((int) entry[0] >= 0) {
                click(menu, (int) entry[0]);
            }
            Activity screen = click(menu, (int) entry[1]);
            assertEquals(entry[2], screen.getClass());
            screen.finish();
            menu.onBackPressed();
            host.settle(100);
        }

        // the base secret mode page opens the dev log and the country number test
        SecretModeActivity secretMode = (SecretModeActivity) click(menu, 8);
        secretMode.findViewById(R.id.sc_button16).performClick();
        assertEquals(DevLogActivity.class, host.settle(300).getClass());
        secretMode.findViewById(R.id.sc_button17).performClick();
        assertEquals(CountryNumberActivity.class, host.settle(300).getClass());

        // the pcall tests open the call screen, incoming or outgoing; no call runs to show in it
        host.hold(PcallActivity.class);
        click(menu, 6);
        for (int entry = 5; entry <= 7; entry++) {
            click(menu, entry);
        }
        assertEquals(3, host.held.size());
        assertTrue(host.held.get(0).getBooleanExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, false));
        assertFalse(host.held.get(1).getBooleanExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, false));
        assertFalse(host.held.get(2).getBooleanExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, false));
    }

    /**
     * The entries that show dialogs: the API server chosen is kept, the prefs dump lists what is
     * stored, and the app lock is checked or set only in step with a stored password.
     */
    @Test
    public void serverChoiceIsKeptPrefsAreListedAndTheLockFollowsThePassword() {
        SecretActivity menu = (SecretActivity) host.open(new Intent(AppHost.app(), SecretActivity.class));
        click(menu, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("dev.apis.kr.example", BridgeApplication.getInstance().getStringValue("api_server"));

        click(menu, 2);
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
                .contains("is_registered[Boolean]: true"));

        host.hold(PasswordActivity.class);
        click(menu, 5);
        click(menu, 1);
        assertEquals("잠금 설정 먼저 해주세요.", ShadowToast.getTextOfLatestToast());
        click(menu, 0);
        SpUtils.putString2("password", "1234");
        click(menu, 0);
        assertEquals("이미 잠금 설정 되어 있습니다.", ShadowToast.getTextOfLatestToast());
        click(menu, 1);
        assertEquals(2, host.held.size());
        assertEquals(100, host.held.get(0).getIntExtra("type", 0));
        assertEquals(101, host.held.get(1).getIntExtra("type", 0));
    }
}
