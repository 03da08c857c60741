package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.receiver.NotificationReceiver;
import co.zalravel.receiver.NotificationReceiver2;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.IncomingZalraVelActivity;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.Robolectric;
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
        CallUsers.hangUp();
    }

    /**
     * This phone is signed in as the member with myPhone, and the member with friendPhone dials it from
     * their app: the server wakes this phone, it registers, and the call rings in.
     */
    private LinphoneCall callFrom(String friendPhone, String myPhone) throws LinphoneCoreException {
        Store.User me = CallUsers.member(myPhone, "Me");
        CallUsers.signIn(me);
        // the phone's push registration has reached the server before the call
        assertTrue(host.waitFor(() -> GCMRegistrar.getRegistrationId(AppHost.app()).equals(me.device.get("reg_id")), 3000));
        Store.User friend = CallUsers.member(friendPhone, "Friend");
        CallUsers.refresh(friend, me);
        assertTrue(host.waitFor(() -> LinphoneService.isReady() && LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk, 5000));
        // As LaunchActivity does on the app's start.
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(IncomingZalraVelActivity.class);
        LinphoneCall call = RemotePeer.incomingCall(LinphoneManager.getLc(), CallUsers.sipAddress(friend), false);
        assertTrue(host.waitFor(() -> host.current() instanceof IncomingZalraVelActivity, 3000));
        return call;
    }

    /** The account the phone registered is kept: the app's next start is reachable without a push. */
    @Test
    public void theNextStartIsReachableWithTheKeptAccount() throws Exception {
        decline(callFrom("821020000030", "821020000029"));
        LinphoneService.instance().onDestroy();

        Robolectric.buildService(LinphoneService.class).create();
        assertTrue(host.waitFor(() -> LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk, 3000));
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(IncomingZalraVelActivity.class);
        RemotePeer.incomingCall(LinphoneManager.getLc(), CallUsers.sipAddress(Store.get().byPhone("821020000030")), false);
        assertTrue(host.waitFor(() -> host.current() instanceof IncomingZalraVelActivity, 3000));
    }

    /** Waits until the in-call screen shows the connected call. */
    private boolean inCall(LinphoneCall call) {
        return host.waitFor(() -> host.current() instanceof InZalraVelActivity
                && call.getState() == LinphoneCall.State.StreamsRunning && AppHost.texts(host.current()).contains("00:00"), 5000);
    }

    /** Waits until the call is over and no call screen is left. */
    private boolean ended(LinphoneCall call) {
        return host.waitFor(() -> call.getState() == LinphoneCall.State.CallReleased && host.current() == null, 5000);
    }

    @Test
    public void answeringAnIncomingCallOpensTheCallScreen() throws Exception {
        LinphoneCall call = callFrom("821020000022", "821020000021");
        // the server's push (call) has told this phone of the call
        assertTrue(host.waitFor(() -> shadowOf((NotificationManager) AppHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(14) != null, 3000));

        host.current().findViewById(R.id.incoming_call_answer).performClick();

        assertTrue(inCall(call));
    }

    @Test
    public void decliningEndsTheCall() throws Exception {
        decline(callFrom("821020000024", "821020000023"));
    }

    private void decline(LinphoneCall call) {
        host.current().findViewById(R.id.incoming_call_decline).performClick();
        assertTrue(ended(call));
    }

    @Test
    public void notificationActionsAnswerSwitchAndEndTheCall() throws Exception {
        LinphoneCall call = callFrom("821020000026", "821020000025");
        Context app = AppHost.app();

        // A notification action is a broadcast to that one receiver.
        new NotificationReceiver2().onReceive(app, new Intent(app, NotificationReceiver2.class).setAction("co.zalravel.RECEIVE_CALL"));
        assertTrue(inCall(call));
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).setAction("co.zalravel.SPEAKER"));
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).setAction("co.zalravel.MUTE"));
        assertTrue(host.waitFor(() -> LinphoneManager.getLc().isSpeakerEnabled() && LinphoneManager.getLc().isMicMuted(), 2000));

        // The action also brings the call screen up with end_call; it is the screen that is up.
        host.hold(InZalraVelActivity.class);
        new NotificationReceiver2().onReceive(app, new Intent(app, NotificationReceiver2.class).setAction("co.zalravel.END_CALL").putExtra("id", 2));
        assertTrue(ended(call));
        assertTrue(host.held.get(0).getBooleanExtra("end_call", false));
    }

    @Test
    public void headsetButtonAnswersAndThenEndsTheCall() throws Exception {
        LinphoneCall call = callFrom("821020000028", "821020000027");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

        AppHost.app().sendBroadcast(press);
        assertTrue(inCall(call));

        AppHost.app().sendBroadcast(press);
        assertTrue(ended(call));
    }

    /** The recent call list's rows: type (1 incoming, 3 missed), length in seconds, number. */
    private static List<String> recents() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("type")) + " " + cursor.getInt(cursor.getColumnIndex("duration"))
                    + " " + cursor.getString(cursor.getColumnIndex("number")));
        }
        return rows;
    }

    @Test
    public void answeredAndMissedCallsReachRecentsWithTheirLength() throws Exception {
        LinphoneCall call = callFrom("821020000030", "821020000029");
        host.current().findViewById(R.id.incoming_call_answer).performClick();
        assertTrue(inCall(call));
        // The caller shows as the callee of a call made does.
        assertTrue(AppHost.texts(host.current()).contains("01020000030"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        host.current().findViewById(R.id.end_call_layout).performClick();
        assertTrue(ended(call));

        // Another member calls and gives up before it is answered.
        LinphoneCall missed = RemotePeer.incomingCall(LinphoneManager.getLc(),
                CallUsers.sipAddress(CallUsers.member("821020000031", "Other")), false);
        assertTrue(host.waitFor(() -> host.current() instanceof IncomingZalraVelActivity, 3000));
        RemotePeer.hangUp(missed);
        assertTrue(ended(missed));

        assertTrue(host.waitFor(() -> recents().contains("3 0 01020000031"), 3000));
        assertTrue(recents().toString(), recents().stream().anyMatch(row -> row.matches("1 6[5-9] 01020000030")));
    }
}
