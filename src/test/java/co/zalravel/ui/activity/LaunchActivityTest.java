package co.zalravel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @Test
    public void firstLaunchOpensTheIntro() {
        host.launch(LaunchActivity.class);
        Activity screen = host.settle(1500);

        assertEquals(RegisterIntroActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.signup_btn));
    }

    @Test
    public void registeredLaunchOpensTheMainScreen() {
        SpUtils.putBoolean2("is_registered", true);
        host.launch(LaunchActivity.class);
        Activity screen = host.settle(1500);

        assertEquals(NewMainActivity.class, screen.getClass());
    }
}
