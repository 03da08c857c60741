package co.zalravel.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.chat.ChatManager;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.pcall.InPcallFragment;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.SpUtils;

import com.sendbird.android.ChatService;
import com.sendbird.android.MessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessageModel;
import com.sendbird.android.model.MessagingChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class InCallMessageTest {
    private final AppHost host = new AppHost();
    private Store.User me;
    private String minaId;
    private ActivityController<FragmentActivity> call;

    @Test
    public void messagesInAChannelCallReachThePartner() throws Exception {
        startCall("01020000001", "01020000002");
        send("Hello");
        assertTrue(host.waitFor(() -> unread(minaId) == 1, 5000));
        send("How are you");
        assertTrue(host.waitFor(() -> unread(minaId) == 2, 5000));

        String url = channels(minaId).get(0).getUrl();
        List<String> conversation = new ArrayList<>();
        SendBird.queryMessageList(url).load(Long.MAX_VALUE, 30, 10, new MessageListQuery.MessageListQueryResult() {
            @Override
            public void onResult(List<MessageModel> messageList) {
                for (MessageModel message : messageList) {
                    conversation.add(((Message) message).getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
        assertTrue(host.waitFor(() -> conversation.size() == 2, 3000));
        assertEquals(List.of("Hello", "How are you"), conversation);

        // Mina answers through the chat service
        ChatService.post(url, minaId, "Fine, thanks", "");
        TextView other = (TextView) call.get().findViewById(R.id.other_msg);
        assertTrue(host.waitFor(() -> "Fine, thanks".equals(other.getText().toString()), 3000));
        assertEquals(View.VISIBLE, other.getVisibility());

        // the call ends: the user leaves the channel, Mina keeps it
        call.pause().stop().destroy();
        assertTrue(host.waitFor(() -> channels(String.valueOf(me.id)).isEmpty(), 3000));
        assertEquals(url, channels(minaId).get(0).getUrl());
    }

    @Test
    public void anEmptyMessageIsSentAsItIs() throws Exception {
        startCall("01020000003", "01020000004");
        send("");
        assertTrue(host.waitFor(() -> unread(minaId) == 1, 5000));
        assertEquals("", ((Message) channels(minaId).get(0).getLastMessage()).getMessage());
        assertEquals(View.VISIBLE, call.get().findViewById(R.id.my_msg).getVisibility());
    }

    /** The user is in a channel call with Mina, as joining her channel sets it up. */
    private void startCall(String myPhone, String minaPhone) {
        AppHost.startBackend();
        ChatManager.instance = null;
        me = Store.get().userFor(myPhone);
        me.name = "Jin";
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("user_name", me.name);
        Store.User mina = Store.get().userFor(minaPhone);
        mina.name = "Mina";
        minaId = String.valueOf(mina.id);
        PcallState.getInstance().setCallCode(minaId);
        PcallState.getInstance().setCallerId("2.0.6");

        Robolectric.setupService(LinphoneService.class);
        call = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup();
        host.opened.add(call.get());
        call.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, InPcallFragment.getInstance()).commit();
        host.settle(200);
    }

    /** Types a message on the call screen's message button: the call screen shows it as the user's. */
    private void send(String text) {
        call.get().findViewById(R.id.message_layout).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof ChatMessageActivity, 2000));
        Activity input = host.current();
        ((EditText) input.findViewById(R.id.etxt_message)).setText(text);
        input.findViewById(R.id.btn_send).performClick();
        assertTrue(input.isFinishing());
        assertEquals(text, ((TextView) call.get().findViewById(R.id.my_msg)).getText().toString());
    }

    private static int unread(String userId) {
        List<MessagingChannel> channels = channels(userId);
        return channels.isEmpty() ? 0 : channels.get(0).getUnreadMessageCount();
    }

    private static List<MessagingChannel> channels(String userId) {
        try {
            return ChatService.getMessagingChannels(userId, null);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
