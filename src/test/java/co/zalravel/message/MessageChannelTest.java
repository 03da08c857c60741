package co.zalravel.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.chat.ChatManager;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.data.RecentCall;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.fragment.ChannelListFragment;
import co.zalravel.ui.fragment.RecentFragment;

import com.sendbird.android.ChatService;
import com.sendbird.android.model.MessagingChannel;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MessageApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class MessageChannelTest {
    private final AppHost host = new AppHost();

    @Test
    public void messagesToARecentPartnerShowInThePartnersChannelList() throws Exception {
        signIn("01020000011", "Jin");
        Store.User mina = Store.get().userFor("01020000012");
        mina.name = "Mina";
        mina.device.put("app_ver", "2.0.6");
        String minaId = String.valueOf(mina.id);

        RecentCall call = new RecentCall();
        call.name = "Mina";
        call.number = "";
        call.clientId = minaId;
        call.date = String.valueOf(System.currentTimeMillis() - 60000L);
        call.type = "R";
        call.callType = "R";
        call.duration = 200;
        RecentCallDatabase.getInstance(AppHost.app()).insertRecent(call);
        Activity main = host.open(new Intent(AppHost.app(), NewMainActivity.class).putExtra("move_to", "recent"));
        host.settle(500);
        ListView recent = (ListView) main.findViewById(R.id.listview_recent_call);
        recent.getChildAt(recent.getChildCount() - 1).findViewById(R.id.layout_recent_call).performClick();

        // the main screen opens the new channel in its message drawer
        send("Hi Mina");
        ListView list = (ListView) main.findViewById(R.id.channel_list_view);
        assertTrue(host.waitFor(() -> list.getChildCount() == 1, 3000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        send("Are you free tomorrow?");
        assertTrue(host.waitFor(() -> channels(minaId).get(0).getUnreadMessageCount() == 2, 10000));

        // Mina signs in on this device and opens her message drawer
        host.closeAll();
        SpUtils.putString2("hashkey", mina.hashkey);
        SpUtils.putString2("client_id", minaId);
        SpUtils.putString2("user_name", mina.name);
        forgetIdentity();
        ListView hers = (ListView) show(ChannelListFragment.getInstance()).get().findViewById(R.id.channel_list_view);
        assertTrue(host.waitFor(() -> hers.getChildCount() == 1
                && "Are you free tomorrow?".equals(text(hers.getChildAt(0), R.id.message_channel_last_message))
                && "2".equals(text(hers.getChildAt(0), R.id.message_channel_unread)), 10000));
        View row = hers.getChildAt(0);
        assertEquals("Jin", text(row, R.id.message_channel_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_channel_unread).getVisibility());
    }

    @Test
    public void messagingNeedsAnAppThatHasItOnBothSides() throws Exception {
        Store.User me = signIn("01020000013", "Jin");
        Store.User mina = Store.get().userFor("01020000014");
        mina.device.put("app_ver", "2.0.5");
        String minaId = String.valueOf(mina.id);
        FragmentActivity screen = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();

        MessageHelper.openChannel(screen, minaId, "Mina");
        assertTrue(until(() -> screen.getString(R.string.message_popup_msg_error_version).equals(ShadowToast.getTextOfLatestToast())));

        // the user's own app is the old one: the app's update alert instead
        me.device.put("app_ver", "2.0.5");
        mina.device.put("app_ver", "2.0.6");
        MessageHelper.openChannel(screen, minaId, "Mina");
        assertTrue(until(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null));
        Intent alert = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("force_update", alert.getStringExtra("dialogType"));
        assertTrue(channels(minaId).isEmpty());
    }

    /** A priced message channel is paid from the user's rubies once the user agrees. */
    @Test
    public void aPricedChannelIsPaidFromTheUsersRubies() throws Exception {
        Store.User me = signIn("01020000015", "Jin");
        me.ruby = 10;
        Store.User mina = Store.get().userFor("01020000016");
        mina.device.put("app_ver", "2.0.6");
        FragmentActivity screen = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        MessageApi.channelPrice = 3;
        try {
            MessageHelper.openChannel(screen, String.valueOf(mina.id), "Mina");
            assertTrue(until(() -> ShadowDialog.getLatestDialog() != null));
            ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();
            assertTrue(until(() -> !channels(String.valueOf(mina.id)).isEmpty()));
        } finally {
            MessageApi.channelPrice = 0;
        }
        assertEquals(7, me.ruby);
        assertTrue(until(() -> SpUtils.getInt2("user_ruby") == 7));
    }

    private Store.User signIn(String phone, String name) {
        AppHost.startBackend();
        Store.User me = Store.get().userFor(phone);
        me.name = name;
        me.device.put("app_ver", "2.0.6");
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("client_id", String.valueOf(me.id));
        SpUtils.putString2("user_name", name);
        forgetIdentity();
        return me;
    }

    /** ChatManager and MessageHelper read who is signed in once, when first made. */
    private static void forgetIdentity() {
        ChatManager.instance = null;
        try {
            java.lang.reflect.Field helper = MessageHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A screen of the main screen, hosted in a plain FragmentActivity the way the main screen adds it. */
    private ActivityController<FragmentActivity> show(Fragment fragment) {
        ActivityController<FragmentActivity> screen = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup();
        host.opened.add(screen.get());
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.settle(300);
        return screen;
    }

    private void send(String text) {
        assertTrue(host.waitFor(() -> host.current() instanceof ChatMessageActivity, 2000));
        Activity input = host.current();
        ((EditText) input.findViewById(R.id.etxt_message)).setText(text);
        input.findViewById(R.id.btn_send).performClick();
        assertTrue(input.isFinishing());
    }

    /** Runs the main looper until the condition holds, opening none of the screens the app asks for. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<MessagingChannel> channels(String userId) {
        try {
            return ChatService.getMessagingChannels(userId, null);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
