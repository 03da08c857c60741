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

    /** The numbers of the rows of the recent call list. */
    private static List<String> recentNumbers() {
        List<String> numbers = new ArrayList<>();
        Cursor rows = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        while (rows.moveToNext()) {
            numbers.add(rows.getString(rows.getColumnIndex("number")));
        }
        return numbers;
    }

    @Test
    public void dialingAFriendConnectsAndEndingShowsTheCallInTheRecentTab() {
        Store.User friend = CallUsers.member("821020000002", "Friend");
        CallUsers.signIn(CallUsers.member("821020000001", "Me"));
        Activity main = host.open(new Intent(AppHost.app(), NewMainActivity.class).putExtra("move_to", "recent"));
        InZalraVelActivity screen = CallUsers.dialAndAnswer(host, "821020000001", friend, "010-2000-0002");

        screen.findViewById(R.id.end_call_layout).performClick();
        assertTrue(host.waitFor(() -> screen.isDestroyed() && recentNumbers().contains("01020000002"), 5000));
        assertTrue(host.waitFor(() -> CallApi.callLogs.stream().anyMatch(log -> friend.phone.equals(log.get("other"))), 5000));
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

    @Test
    public void dialingOnesOwnNumberIsRefused() {
        CallUsers.signIn(CallUsers.member("821020000011", "Me"));

        CallUtils.placeFreeCall(AppHost.app(), "010-2000-0011", "Me", "default");
        host.settle(2500);

        assertEquals("You can't call your own number.", ShadowToast.getTextOfLatestToast());
        assertNull(host.current());
    }
}
