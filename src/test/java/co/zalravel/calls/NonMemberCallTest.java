package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import co.zalravel.AppHost;
import co.zalravel.tool.CallUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NonMemberCallTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        CallUsers.hangUp();
    }

    @Test
    public void aNumberWithoutTheAppGetsNoFreeCall() {
        CallUsers.signIn(CallUsers.member("821020000061", "Me"));
        host.settle(500);

        CallUtils.placeFreeCall(AppHost.app(), "010-2000-0069", "Stranger", "default");

        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This number does not use free calls yet.", shadowOf(dialog).getMessage().toString());
        host.settle(2500);
        assertNull(host.current());
    }
}
