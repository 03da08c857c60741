package co.zalravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.receiver.SettingReceiver;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.LaunchActivity;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.PushApi;
import server.SettingsApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        PushApi.publishRelease(null, false);
        assertTrue(host.waitForRequests(10000));
    }

    /**
     * With a release out that users must take, the reply to the app's start asks for the update,
     * and the update screen offers only the store.
     */
    @Test
    public void aForcedReleaseOpensTheUpdateScreenWithOnlyTheStoreButton() {
        Store.User me = Users.signInWithContacts("01030000201", "Hana");
        me.device.put("app_ver", "1.0");
        PushApi.publishRelease("1.1", true);

        host.launch(LaunchActivity.class);
        assertTrue(host.waitFor(() -> host.current() instanceof DialogActivity, 5000));
        Activity update = host.current();
        assertEquals(View.GONE, update.findViewById(R.id.negative).getVisibility());
        update.findViewById(R.id.postive).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals("market://details?id=co.zalravel", store.getDataString());
    }

    /**
     * The settings report's reply carries the orders queued for the user: the app registers for
     * pushes, tells of the update in a toast, and does nothing for the SIP server check.
     */
    @Test
    public void queuedOrdersRegisterForPushesAndTellOfTheUpdate() {
        Store.User me = Users.signInWithContacts("01030000202", "Hana");
        SpUtils.putBoolean2("setting_bridge", true);
        PushApi.order(me, "cmd", "check_sip_server");
        PushApi.order(me, "cmd", "gcm_register");
        PushApi.order(me, "cmd", "update_toast");

        AppHost.app().sendBroadcast(new Intent(AppHost.app(), SettingReceiver.class));
        assertTrue(host.waitFor(() -> !GCMRegistrar.getRegistrationId(AppHost.app()).isEmpty()
                && GCMRegistrar.getRegistrationId(AppHost.app()).equals(me.device.get("reg_id")), 5000));
        assertEquals("true", SettingsApi.freeCallSettings.get(me.id).get("sp_use_bridge"));
        assertEquals(AppHost.app().getString(R.string.common_utils_update_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
