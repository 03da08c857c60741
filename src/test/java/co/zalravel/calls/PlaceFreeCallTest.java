package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.CallUtils;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.NewMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.CallApi;
import server.PushApi;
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
        CallUsers.hangUp();
    }

    /** The rows of the recent call list: number and duration in seconds. */
    private static List<String> recentRows() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("number")) + " " + cursor.getInt(cursor.getColumnIndex("duration")));
        }
        return rows;
    }

    @Test
    public void dialingAFriendConnectsAndEndingShowsTheCallWithItsLengthInTheRecentTab() {
        Store.User friend = CallUsers.member("821020000002", "Friend");
        CallUsers.signIn(CallUsers.member("821020000001", "Me"));
        Activity main = host.open(new Intent(AppHost.app(), NewMainActivity.class).putExtra("move_to", "recent"));
        InZalraVelActivity screen = CallUsers.dialAndAnswer(host, "821020000001", friend, "010-2000-0002");
        host.settle(3000);

        screen.findViewById(R.id.end_call_layout).performClick();
        assertTrue(host.waitFor(() -> screen.isDestroyed() && !recentRows().isEmpty(), 5000));
        String talked = recentRows().get(0).substring("01020000002 ".length());
        assertTrue(recentRows().get(0), recentRows().get(0).startsWith("01020000002 ") && Integer.parseInt(talked) >= 3);
        assertTrue(host.waitFor(() -> CallApi.callLogs.stream().anyMatch(log -> friend.phone.equals(log.get("other"))
                && talked.equals(log.get("second")) && Integer.parseInt(log.get("upstream")) > 0
                && Integer.parseInt(log.get("downstream")) > 0), 5000));
        assertTrue(PushApi.sent(friend).stream().anyMatch(push -> "end_call".equals(push.get("type"))));

        // back on the main screen, the recent tab lists the call and its button calls again
        assertEquals(main, host.current());
        ListView recent = (ListView) main.findViewById(R.id.listview_recent_call);
        assertTrue(host.waitFor(() -> recent.getChildCount() > 0, 2000));
        View row = recent.getChildAt(recent.getChildCount() - 1);
        assertEquals("Friend", ((TextView) row.findViewById(R.id.txt_recent_call_name)).getText().toString());
        host.settle(1000);
        row.findViewById(R.id.layout_recent_call).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity && host.current() != screen
                && LinphoneManager.getLc().getCurrentCall() != null, 15000));
        assertEquals(friend.phone, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
    }

    /** The friend's app ends the call (CallEndPusher): the server's push ends it on this phone. */
    @Test
    public void theFriendEndingTheCallEndsItHere() {
        Store.User friend = CallUsers.member("821020000004", "Friend");
        InZalraVelActivity screen = CallUsers.dialAndAnswer(host, "821020000003", friend, "010-2000-0004");
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();

        Users.post(friend, "apis/app/end_call_push", "phone", "821020000003");
        assertTrue(host.waitFor(() -> call.getState() == LinphoneCall.State.CallReleased && screen.isFinishing(), 5000));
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
