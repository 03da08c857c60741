package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.IncomingZalraVelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.RemotePeer;
import org.robolectric.RobolectricTestRunner;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ReceiveFreeCallTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        CallUsers.hangUp(host);
    }

    /** friend's app dials this phone: the server wakes it, it registers, and the call rings in. */
    private LinphoneCall callFrom(Store.User friend, Store.User me) throws LinphoneCoreException {
        CallUsers.refresh(friend, me);
        assertTrue(host.waitFor(() -> LinphoneService.isReady() && LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk, 5000));
        // As LaunchActivity does on the app's start.
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(IncomingZalraVelActivity.class);
        LinphoneCall call = RemotePeer.incomingCall(LinphoneManager.getLc(), CallUsers.sipAddress(friend), false);
        assertTrue(host.waitFor(() -> host.current() instanceof IncomingZalraVelActivity, 3000));
        return call;
    }

    @Test
    public void answeringAnIncomingCallOpensTheCallScreen() throws Exception {
        Store.User me = CallUsers.member("821020000021", "Me");
        CallUsers.signIn(me);
        LinphoneCall call = callFrom(CallUsers.member("821020000022", "Friend"), me);

        host.current().findViewById(R.id.incoming_call_answer).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity, 3000));
        host.settle(500);

        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertTrue(AppHost.texts(host.current()).contains("00:00"));
    }

    @Test
    public void decliningEndsTheCall() throws Exception {
        Store.User me = CallUsers.member("821020000023", "Me");
        CallUsers.signIn(me);
        LinphoneCall call = callFrom(CallUsers.member("821020000024", "Friend"), me);

        host.current().findViewById(R.id.incoming_call_decline).performClick();
        host.settle(500);

        assertEquals(LinphoneCall.State.CallReleased, call.getState());
        assertEquals(null, host.current());
    }
}
