package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import co.zalravel.AppHost;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.widget.FloatingViewNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class DialerCallTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        CallUsers.hangUp();
    }

    /** The phone's dialer starts a regular call to number. */
    private void dial(String number) {
        Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        AppHost.app().sendOrderedBroadcast(dial, null, null, null, Activity.RESULT_OK, number, null);
    }

    /** The telephony system reports the regular call's state. */
    private void phoneState(String state) {
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void aDialedFriendIsCalledForFreeWhenTheSwitchIsAutomatic() {
        CallUsers.signIn(CallUsers.member("821020000031", "Me"));
        Store.User friend = CallUsers.member("821020000032", "Friend");
        friend.device.put("app_ver", "1.5.0");
        friend.device.put("os_type", "ANDROID");
        SpUtils.putBoolean2("pstn_to_free_auto", true);
        host.settle(500);

        dial("010-2000-0032");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(host.waitFor(() -> FloatingViewNew.isRunning(), 2000));
        assertTrue(host.waitFor(() -> BridgeApplication.getInstance().getBridgeState()
                == CallConstants.CallState.pendingBridge, 5000));
        // The app has hung up the regular call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 15000));
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals(friend.phone, call.getRemoteAddress().getUserName());
    }
}
