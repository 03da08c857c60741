package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.CallUtils;
import co.zalravel.ui.activity.InZalraVelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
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
        host.stopServices();
    }

    @Test
    public void dialingAFriendConnectsAndEndingWritesARecentRow() {
        CallUsers.signIn(CallUsers.member("821020000001", "Me"));
        Store.User friend = CallUsers.member("821020000002", "Friend");

        CallUtils.placeFreeCall(AppHost.app(), "010-2000-0002", "Friend", "default");
        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 8000));
        InZalraVelActivity screen = (InZalraVelActivity) host.current();
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals(friend.phone, call.getRemoteAddress().getUserName());

        RemotePeer.ring(call);
        host.settle(3000);
        RemotePeer.answer(call);
        host.settle(500);
        assertTrue(AppHost.texts(screen).contains("00:00"));

        screen.findViewById(R.id.end_call_layout).performClick();
        host.settle(2500);
        assertTrue(screen.isFinishing());
        Cursor rows = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        assertTrue(rows.moveToFirst());
        assertEquals("01020000002", rows.getString(rows.getColumnIndex("number")));
        assertEquals(friend.phone, CallApi.callLogs.get(CallApi.callLogs.size() - 1).get("other"));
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
