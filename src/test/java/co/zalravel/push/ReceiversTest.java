package co.zalravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.receiver.AnnounceReceiver;
import co.zalravel.receiver.ChatReceiver;
import co.zalravel.receiver.GAEventUpdateReceiver;
import co.zalravel.receiver.SettingReceiver;
import co.zalravel.receiver.UpdateReceiver;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.ChatPageFragment;

import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.SettingsApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        assertTrue(host.waitForRequests(10000));
    }

    private static String sentCount(String label) {
        Tracker tracker = BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        for (Map<String, String> hit : tracker.getSentHits()) {
            if (label.equals(hit.get("&el"))) {
                return hit.get("&ev");
            }
        }
        return null;
    }

    /**
     * The daily alarms report the tab clicks counted since the last report, note the date of the
     * newest notice and send the free-call settings to the server.
     */
    @Test
    public void theDailyReportsGoOut() throws Exception {
        Store.User me = Users.signInWithContacts("01030000401", "Hana");
        SpUtils.putInt2("friend_fragment_click_count", 3);
        SpUtils.putInt2("voice_button_click_count", 2);
        SettingsApi.postNotice("Service hours", "2031.05.01", "Calls may drop tonight.");
        SpUtils.putBoolean2("setting_bridge", true);
        SpUtils.putBoolean2("setting_network", true);

        Alarms.fire(GAEventUpdateReceiver.class, null);
        Alarms.fire(AnnounceReceiver.class, null);
        Alarms.fire(SettingReceiver.class, null);
        host.settle(100);
        assertEquals("3", sentCount("Friend fragment click count"));
        assertEquals("2", sentCount("Voice button click count"));
        assertEquals(0, SpUtils.getInt2("friend_fragment_click_count"));
        assertEquals(0, SpUtils.getInt2("voice_button_click_count"));
        assertTrue(host.waitFor(() -> "2031.05.01".equals(SpUtils.getString2("announce_check_time"))
                && SettingsApi.freeCallSettings.containsKey(me.id), 5000));
        assertEquals("false", SettingsApi.freeCallSettings.get(me.id).get("sp_wifi_only"));
    }

    /**
     * The app's own update (sent to the receiver that resolves it above; the host matches manifest
     * receivers by action alone) runs the upgrade from the version stored before, and the server
     * learns the new one.
     */
    @Test
    public void anUpdateOfTheAppRunsTheUpgrade() {
        Store.User me = Users.signInWithContacts("01030000403", "Hana");
        SpUtils.putString2("app_version", "0.9");
        shadowOf((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Carrier");
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + AppHost.app().getPackageName()))
                .setClass(AppHost.app(), UpdateReceiver.class).putExtra(Intent.EXTRA_UID, Process.myUid()).putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.9,1.0", SpUtils.getString2("update_ver_history"));
        assertEquals("1.0", SpUtils.getString2("app_version"));
        assertTrue(host.waitFor(() -> "1.0".equals(me.device.get("app_ver")), 5000));
    }

    /**
     * The system's broadcasts reach the receivers declared for them: the app's own update carries
     * its uid, location switched off hides the distance in random chat, a restart request starts
     * the SIP service, and the random chat reminder shows once its time has come.
     */
    @Test
    public void broadcastsReachTheirReceivers() {
        Users.signInWithContacts("01030000402", "Hana");
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + AppHost.app().getPackageName()))
                .putExtra(Intent.EXTRA_UID, Process.myUid()).putExtra(Intent.EXTRA_REPLACING, true);
        List<ResolveInfo> receivers = AppHost.app().getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(UpdateReceiver.class.getName(), receivers.get(0).activityInfo.name);
        AppHost.app().sendBroadcast(replaced);

        SpUtils.putBoolean2("chat_distance_visibility", true);
        FragmentActivity chat = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        chat.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatPageFragment()).commit();
        chat.getSupportFragmentManager().executePendingTransactions();
        LocationManager location = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHost.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        host.settle(1200);
        assertFalse(SpUtils.getBoolean2("chat_distance_visibility"));
        assertEquals(View.GONE, chat.findViewById(R.id.city).getVisibility());

        AppHost.app().sendBroadcast(new Intent("ACTION.RestartService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinphoneService.class.getName(), shadowOf(AppHost.app()).peekNextStartedService().getComponent().getClassName());

        // the reminder's hour is not now: it is kept for the next time
        SpUtils.putInt2("key_rcall_noti_time", (java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 12) % 24);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.app().sendBroadcast(new Intent(AppHost.app(), ChatReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(81));
        AppHost.app().sendBroadcast(new Intent(AppHost.app(), ChatReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppHost.app().getString(R.string.fragment_random_call_chatting),
                shadowOf(shadowOf(notifications).getNotification(81)).getContentTitle());
    }
}
