package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.SettingsProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @Test
    public void savedProfileReachesTheServerAndTheAppOnlyWithAName() {
        Store.User user = SettingsHost.signIn("01090002001");
        Activity screen = host.open(SettingsProfileActivity.createIntent(AppHost.app()));

        ((EditText) screen.findViewById(R.id.user_profile_name)).setText("");
        screen.findViewById(R.id.user_profile_save).performClick();
        assertEquals(screen.getString(R.string.register_profile_insert_name), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.user_profile_name)).setText("Mina");
        ((EditText) screen.findViewById(R.id.user_profile_english_name)).setText("Mina");
        ((EditText) screen.findViewById(R.id.user_profile_job)).setText("Pilot");
        screen.findViewById(R.id.user_profile_female).performClick();
        screen.findViewById(R.id.user_profile_save).performClick();

        assertTrue(host.waitFor(() -> "Mina".equals(SpUtils.getString2("user_name")), 3000));
        assertEquals("Mina", user.name);
        assertEquals("female", user.gender);
        assertEquals("Pilot", user.job);
        assertEquals("Pilot", SpUtils.getString2("user_chat_job"));
        assertEquals(screen.getString(R.string.settings_profile_success_update), ShadowToast.getTextOfLatestToast());
    }
}
