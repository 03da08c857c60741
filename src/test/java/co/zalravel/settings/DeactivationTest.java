package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RegisterIntroActivity;
import co.zalravel.ui.activity.SettingsDeactivateActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.SettingsApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    /**
     * Deactivation is reached from the main screen; the main screen it closes is the one below it.
     */
    @Test
    public void deactivationWithAReasonClearsRegistrationAndReturnsToTheIntro() {
        Store.User user = SettingsHost.signIn("01090007001");
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).get();
        NewMainActivity.instance = main;
        Activity deactivate = host.open(new Intent(AppHost.app(), SettingsDeactivateActivity.class));

        ((EditText) deactivate.findViewById(R.id.et_reason)).setText("  Moving abroad ");
        deactivate.findViewById(R.id.deactivate_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.postive).performClick();

        assertTrue(host.waitFor(() -> host.current() instanceof RegisterIntroActivity, 5000));
        assertTrue(deactivate.isFinishing());
        assertTrue(main.isFinishing());
        assertFalse(SpUtils.getBoolean2("is_registered"));
        assertFalse(SpUtils.contains2("hashkey"));
        assertNull(Store.get().byPhone("01090007001"));
        Map<String, String> report = SettingsApi.deactivations.get(SettingsApi.deactivations.size() - 1);
        assertEquals(user.hashkey, report.get("hashkey"));
        assertEquals("01090007001", report.get("phone"));
        assertEquals("Moving abroad", report.get("reason"));
    }
}
