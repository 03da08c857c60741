package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.CallUtils;
import co.zalravel.ui.activity.InZalraVelActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.RemotePeer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.CallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class PlaceFreeCallTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        CallUsers.hangUp(host);
    }

    /** Signs in as me, dials friend from the app and lets friend's phone ring and answer. */
    private InZalraVelActivity dialAndAnswer(String me, Store.User friend, String dialed) {
        CallUsers.signIn(CallUsers.member(me, "Me"));
        host.settle(500);
        CallUtils.placeFreeCall(AppHost.app(), dialed, friend.name, "default");
        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 15000));
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals(friend.phone, call.getRemoteAddress().getUserName());
        RemotePeer.ring(call);
        host.settle(3000);
        RemotePeer.answer(call);
        host.settle(500);
        return (InZalraVelActivity) host.current();
    }

    @Test
    public void dialingAFriendConnectsAndEndingWritesARecentRow() {
        Store.User friend = CallUsers.member("821020000002", "Friend");
        InZalraVelActivity screen = dialAndAnswer("821020000001", friend, "010-2000-0002");
        assertTrue(AppHost.texts(screen).contains("00:00"));

        screen.findViewById(R.id.end_call_layout).performClick();
        host.settle(2500);
        assertTrue(screen.isFinishing());
        List<String> numbers = new ArrayList<>();
        Cursor rows = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        while (rows.moveToNext()) {
            numbers.add(rows.getString(rows.getColumnIndex("number")));
        }
        assertTrue(numbers.contains("01020000002"));
        assertTrue(CallApi.callLogs.toString(), host.waitFor(() -> CallApi.callLogs.stream().anyMatch(log -> friend.phone.equals(log.get("other"))), 5000));
    }

    @Test
    public void inCallButtonsTurnOnSpeakerMuteAndDialpad() {
        InZalraVelActivity screen = dialAndAnswer("821020000003", CallUsers.member("821020000004", "Friend"),
                "01020000004");
        LinphoneCore core = LinphoneManager.getLc();

        screen.findViewById(R.id.speaker_btn).findViewById(R.id.touch_layout).performClick();
        screen.findViewById(R.id.mute_btn).findViewById(R.id.touch_layout).performClick();
        screen.findViewById(R.id.keypad_btn).findViewById(R.id.touch_layout).performClick();
        View five = screen.findViewById(R.id.layout_keypad_5);
        long now = SystemClock.uptimeMillis();
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        assertTrue(core.isSpeakerEnabled());
        assertTrue(core.isMicMuted());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_keypad).getVisibility());
        assertEquals("5", ((EditText) screen.findViewById(R.id.et_in_bridge_call_keyboard)).getText().toString());
    }

    @Test
    public void dialingOnesOwnNumberIsRefused() {
        CallUsers.signIn(CallUsers.member("821020000011", "Me"));

        CallUtils.placeFreeCall(AppHost.app(), "010-2000-0011", "Me", "default");
        host.settle(2500);

        assertEquals("You can't call your own number.", ShadowToast.getTextOfLatestToast());
        assertNull(host.current());
    }
}
