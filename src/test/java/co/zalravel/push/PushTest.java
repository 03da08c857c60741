package co.zalravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.receiver.ContactUpdateReceiver;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.fragment.ChatPageFragment;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.PushApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        assertTrue(host.waitForRequests(10000));
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private boolean registered(Store.User me) {
        String id = GCMRegistrar.getRegistrationId(AppHost.app());
        return !id.isEmpty() && id.equals(me.device.get("reg_id"));
    }

    /** Registers for pushes as the server's gcm_register order has the app do. */
    private void register(Store.User me) {
        GCMIntentService.registerGcm(AppHost.app(), true);
        assertTrue(host.waitFor(() -> registered(me), 5000));
    }

    /** The random chat screen, in random mode as entering random chat sets it. */
    private static FragmentActivity randomChat() {
        RandomChatManager.getInstance().setChatMode(RandomChatManager.chatModeRandom);
        FragmentActivity chat = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        chat.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatPageFragment()).commit();
        chat.getSupportFragmentManager().executePendingTransactions();
        return chat;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * A push the server could not send makes it order the app to register; once registered through
     * GCM, a message another user sends shows as a notification with the sender and the unread count.
     */
    @Test
    public void aMessageFromAnotherUserShowsOnceTheAppRegisteredForPushes() {
        Store.User me = Users.signInWithContacts("01030000001", "Hana");
        Store.User jun = Users.named("01030000002", "Jun");
        String url = Users.post(jun, "apis/msg/channel/create", "other_id", String.valueOf(me.id))
                .getAsJsonObject("row").get("channel_url").getAsString();
        Users.post(jun, "sendbird/send", "user_id", String.valueOf(jun.id), "channel_url", url, "message", "Are you there?");

        // the phone book alarm: a sync, whose reply carries the order
        AppHost.app().sendBroadcast(new Intent(AppHost.app(), ContactUpdateReceiver.class));
        assertTrue(host.waitFor(() -> registered(me), 5000));

        Users.post(jun, "sendbird/send", "user_id", String.valueOf(jun.id), "channel_url", url, "message", "Hello?");
        assertTrue(host.waitFor(() -> notification(30) != null, 5000));
        assertEquals("Jun", shadowOf(notification(30)).getContentTitle());
        assertEquals(2, notification(30).number);
    }

    /** In random chat, a friend request from the partner asks whether to accept it. */
    @Test
    public void aFriendRequestInRandomChatAsksToAccept() {
        Store.User me = Users.signInWithContacts("01030000011", "Hana");
        Store.User jun = Users.named("01030000012", "Jun");
        register(me);
        randomChat();

        // as the server sends it when the partner asks (apis/rcall/request_friend)
        assertTrue(PushApi.send(me, "type", "friend_request", "from_client_id", String.valueOf(jun.id), "call_type", ""));
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        assertEquals(AppHost.app().getString(R.string.fragment_random_call_add_friend_accept_msg), dialogText(R.id.content2));
    }

    /** A tip from the partner shows who gave it and what it added to the credit, which the chat screen shows. */
    @Test
    public void aTipShowsWhatItAdded() {
        Store.User me = Users.signInWithContacts("01030000021", "Hana");
        register(me);
        SpUtils.putFloat2("tutor_credit", 10.5f);
        host.open(new Intent(AppHost.app(), NewMainActivity.class));
        FragmentActivity chat = randomChat();

        // as the server sends it when the partner tips (apis/rcall/tip)
        assertTrue(PushApi.send(me, "type", "tip", "from_name", "Jun", "score", "12.75"));
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        String message = dialogText(R.id.message1);
        assertTrue(message, message.startsWith("Jun sent you a tip") && message.endsWith("(+ $2.25)"));
        assertEquals(12.75f, SpUtils.getFloat2("tutor_credit"), 0);
        assertTrue(AppHost.texts(chat).contains("12.75"));
    }

    /** Once the app gives up its registration, as finishing the sign-up does, the server can no longer push to it. */
    @Test
    public void anUnregisteredAppGetsNoPushes() {
        Store.User me = Users.signInWithContacts("01030000031", "Hana");
        register(me);
        GCMIntentService.unregisterGcm(AppHost.app());
        assertTrue(host.waitFor(() -> "".equals(me.device.get("reg_id")), 5000));
        assertFalse(PushApi.send(me, "type", "tip", "from_name", "Jun", "score", "1"));
    }
}
