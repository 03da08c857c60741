package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.PopupActivity;
import co.zalravel.ui.widget.FloatingViewNew;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallerOverlayTest {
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
    public void aLookupWithoutAnswerFallsBackToARegularCallUnderTheOverlay() throws Exception {
        CallUsers.signIn(CallUsers.member("821020000041", "Me"));
        host.settle(500);
        // The API server takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            BridgeApplication.getInstance().putValue("api_server", "localhost:" + silent.getLocalPort());
            CallUtils.placeFreeCall(AppHost.app(), "010-2000-0042", "Friend", "default");
            String regularCall = AppHost.app().getString(R.string.floating_view_regular_call);
            assertTrue(host.waitFor(() -> FloatingViewNew.isRunning() && regularCall.equals(((TextView) FloatingViewNew
                    .getInstance().rootView.findViewById(R.id.call_status_txt)).getText().toString()), 10000));
            assertEquals(View.VISIBLE, FloatingViewNew.getInstance().rootView.getVisibility());

            Intent regular = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_CALL, regular.getAction());
            assertEquals("tel:01020000042", regular.getData().toString());

            FloatingViewNew.getInstance().rootView.findViewById(R.id.close_floating_view_layout).performClick();
            host.settle(300);
            assertTrue(host.current() instanceof PopupActivity);
            host.current().findViewById(R.id.postive).performClick();
            host.settle(300);
        }
        assertFalse(SpUtils.getBooleanOrDefault("outside_popup", true));
        assertTrue(SpUtils.getBoolean2("outside_popup_setting"));
    }
}
