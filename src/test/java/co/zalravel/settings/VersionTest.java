package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.SettingsVersionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.SettingsApi;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Shows the installed and the latest version, and whether calls go out free: free while the
     * account is registered, regular with the reason once free calls are turned off.
     */
    @Test
    public void showsVersionsAndTheConnectionState() {
        SettingsHost.signIn("01090005001");
        SpUtils.putString2("user_country", "CN");
        SpUtils.putBoolean2("setting_bridge", true);
        SpUtils.putBoolean2("setting_network", true);
        SettingsApi.latestRelease = "1.2.0";
        linphone = Robolectric.buildService(LinphoneService.class).create();
        new AccountCounter().execute();
        String free = AppHost.app().getString(R.string.dialog_settings_state_detail_free_call);

        Activity version = host.open(new Intent(AppHost.app(), SettingsVersionActivity.class));
        assertTrue(host.waitFor(() -> "1.2.0".equals(text(version, R.id.txt_new_version))
                && free.equals(text(version, R.id.txt_row_setting_state)), 3000));
        assertEquals(BridgeApplication.getInstance().getAppVersion(), text(version, R.id.txt_my_version));

        SpUtils.putBoolean2("setting_bridge", false);
        Activity again = host.open(new Intent(AppHost.app(), SettingsVersionActivity.class));
        String noBridge = AppHost.app().getString(R.string.fragment_setting_reason_nobridge);
        assertTrue(host.waitFor(() -> noBridge.equals(text(again, R.id.txt_row_setting_state)), 3000));
    }

    /** Outside China the latest version is read from the app's store page; a newer one offers the update. */
    @Test
    public void theStorePageOffersANewerVersion() {
        SettingsHost.signIn("01090005002");
        SettingsApi.latestRelease = "99.0.0";

        Activity version = host.open(new Intent(AppHost.app(), SettingsVersionActivity.class));
        View update = version.findViewById(R.id.new_version_btn);
        assertTrue(host.waitFor(() -> "99.0.0".equals(text(version, R.id.txt_new_version)) && update.getVisibility() == View.VISIBLE, 5000));
        assertEquals(version.getString(R.string.setting_version_btn), text(version, R.id.new_version_btn));
    }
}
