package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.widget.FloatingViewNew;

import java.util.List;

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
    public void aDialedFriendIsCalledForFreeWhenTheSwitchIsAutomatic() throws Exception {
        CallUsers.signIn(CallUsers.member("821020000031", "Me"));
        Store.User friend = CallUsers.member("821020000032", "Friend");
        friend.device.put("app_ver", "1.5.0");
        friend.device.put("os_type", "ANDROID");
        SpUtils.putBoolean2("pstn_to_free_auto", true);
        host.settle(500);

        dial("010-2000-0032");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The overlay shows whom the call goes to.
        assertTrue(host.waitFor(() -> FloatingViewNew.isRunning() && FloatingViewNew.getInstance().rootView.getVisibility() == View.VISIBLE
                && "Friend".equals(((TextView) FloatingViewNew.getInstance().rootView.findViewById(R.id.name)).getText().toString()), 5000));
        assertTrue(host.waitFor(() -> BridgeApplication.getInstance().getBridgeState()
                == CallConstants.CallState.pendingBridge, 5000));
        // The app has hung up the regular call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 15000));
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals(friend.phone, call.getRemoteAddress().getUserName());
        // The switch removes the regular call from the phone's call log (CallUtils.deleteLastCallLogEntry).
        String[] asked = AppHost.app().getPackageManager().getPackageInfo(AppHost.app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(List.of(asked).containsAll(List.of(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)));
    }

    @Test
    public void aDialedNumberWithoutTheAppIsDialedOnce() {
        CallUsers.signIn(CallUsers.member("821020000033", "Me"));
        host.settle(500);

        dial("010-2000-0039");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(host.waitForRequests(5000));
        host.settle(2500);

        // The dialer's own call goes on; the app places none.
        assertEquals(List.of(), host.outside);
        assertEquals(CallConstants.CallState.pstnCallCheckConnection, BridgeApplication.getInstance().getBridgeState());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        host.settle(500);
        assertEquals(List.of(), host.outside);
    }
}
