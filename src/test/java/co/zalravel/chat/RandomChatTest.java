package co.zalravel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.TextToast;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.widget.CustomViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.RemotePeer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.RcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class RandomChatTest {
    private final ChatHost chat = new ChatHost();

    @After
    public void leaveTheChat() {
        chat.leave();
    }

    /**
     * Bella waits in random chat; Adam enters from the main screen, registers SIP with the id the
     * server handed out, is matched with her and calls her. A swipe ends the call (end), and two
     * back presses leave the chat (exit).
     */
    @Test
    public void twoUsersAreMatchedTalkAndLeave() {
        Store.User bella = ChatHost.user("01090005002", "Bella", "FEMALE", "1995-03-04", 0);
        ChatHost.post(bella, "enter", "channel", RcallApi.RANDOM);
        ChatHost.post(bella, "next", "channel", RcallApi.RANDOM, "select_gender", "ALL", "select_country", "ALL", "select_year", "ALL");
        Store.User adam = chat.signIn("01090005001", "Adam", "MALE", "1990-01-01", 0);
        NewMainActivity main = chat.openMain();

        chat.start(R.id.random_item);
        assertTrue(chat.host.waitFor(() -> ChatHost.currentCall() != null, 8000));
        RcallApi.Chatter me = RcallApi.chatters.get(adam.id);
        assertEquals(me.rcallId, LinphoneManager.getLc().getDefaultProxyConfig().getIdentity().replaceAll("^sip:|@.*$", ""));
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, LinphoneManager.getLc().getDefaultProxyConfig().getState());
        LinphoneCall call = ChatHost.currentCall();
        assertEquals(RcallApi.chatters.get(bella.id).rcallId, call.getRemoteAddress().getUserName());
        assertEquals(me, me.match.caller);

        ChatHost.answer(call);
        assertTrue(chat.host.waitFor(() -> me.sipStates.contains("call"), 5000));
        assertFalse(CallStateMachine.getInstance().isIdle());
        RcallApi.Match match = me.match;

        chat.pass(11);
        ((CustomViewPager) main.findViewById(R.id.myViewPager)).setCurrentItem(1, false);
        assertTrue(chat.host.waitFor(() -> match.endedBy == me, 5000));
        assertEquals("end", match.endedWith);
        assertTrue(chat.host.waitFor(() -> ChatHost.currentCall() == null && me.endCallStates.contains("Swipe"), 3000));
        assertTrue(chat.host.waitFor(() -> me.waiting, 6000));

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.fragment_chats_back_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(RandomChatManager.getInstance().isEntered());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(chat.host.waitFor(() -> !me.entered, 5000));
        assertEquals(adam, RcallApi.exits.get(RcallApi.exits.size() - 1).from);
        assertTrue(chat.host.waitFor(() -> me.endCallStates.contains("Exit"), 3000));
    }

    /**
     * Adam waits first. Bella, asking next, is matched with him and calls; his phone answers by
     * itself. She hangs up and ends the chat: her end reaches his phone, which looks for the next
     * partner.
     */
    @Test
    public void theWaitingUserAnswersTheMatchedCall() {
        RcallApi.Chatter me = waitingAlone("01090005011");

        Store.User bella = ChatHost.user("01090005012", "Bella", "FEMALE", "1995-03-04", 0);
        ChatHost.post(bella, "enter", "channel", RcallApi.RANDOM);
        JsonObject next = ChatHost.post(bella, "next", "channel", RcallApi.RANDOM, "select_gender", "ALL").getAsJsonObject("row");
        assertTrue(next.get("do_call").getAsBoolean());
        assertEquals(me.rcallId, next.get("other_id").getAsString());
        String bellaId = RcallApi.chatters.get(bella.id).rcallId;
        assertTrue(chat.host.waitFor(() -> bellaId.equals(RandomChatManager.getInstance().getOtherId()), 5000));

        LinphoneCall call = incomingCall("sip:" + bellaId + "@" + Store.get().sipDomain);
        assertTrue(chat.host.waitFor(() -> me.sipStates.contains("call"), 5000));
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertEquals(2, CallStateMachine.getInstance().getState());

        RemotePeer.hangUp(call);
        ChatHost.post(bella, "end", "channel", RcallApi.RANDOM);
        assertTrue(chat.host.waitFor(() -> me.waiting, 8000));
        assertTrue(CallStateMachine.getInstance().isIdle());
    }

    /**
     * Bella, matched with the waiting Adam, leaves before she calls: Adam's ping learns it without
     * her push (his phone has withdrawn its push registration), and he waits for the next partner.
     */
    @Test
    public void aPartnerLeavingBeforeTheCallIsNoticedByThePing() {
        RcallApi.Chatter me = waitingAlone("01090005131");
        Store.User bella = ChatHost.user("01090005132", "Bella", "FEMALE", "1995-03-04", 0);
        ChatHost.post(bella, "enter", "channel", RcallApi.RANDOM);
        ChatHost.post(bella, "next", "channel", RcallApi.RANDOM, "select_gender", "ALL");
        RcallApi.Match match = me.match;
        String bellaId = RcallApi.chatters.get(bella.id).rcallId;
        assertTrue(chat.host.waitFor(() -> bellaId.equals(RandomChatManager.getInstance().getOtherId()), 5000));

        GCMIntentService.unregisterGcm(AppHost.app());
        ChatHost.post(bella, "exit", "channel", RcallApi.RANDOM);
        assertTrue(chat.host.waitFor(() -> me.waiting, 8000));
        assertTrue(me.pings > 0);
        assertEquals("exit", match.endedWith);
        assertTrue(CallStateMachine.getInstance().isIdle());
        assertNull(ChatHost.currentCall());
    }

    /** Adam, signed in on this phone, starts random chat from the main screen and waits alone; his place on the chat server. */
    private RcallApi.Chatter waitingAlone(String phone) {
        Store.User adam = chat.signIn(phone, "Adam", "MALE", "1990-01-01", 0);
        chat.openMain();
        chat.start(R.id.random_item);
        assertTrue(chat.host.waitFor(() -> RcallApi.chatters.containsKey(adam.id) && RcallApi.chatters.get(adam.id).waiting, 8000));
        return RcallApi.chatters.get(adam.id);
    }

    private LinphoneCall incomingCall(String from) {
        chat.host.waitFor(() -> LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk, 3000);
        try {
            return RemotePeer.incomingCall(LinphoneManager.getLc(), from, false);
        } catch (LinphoneCoreException e) {
            throw new AssertionError(e);
        }
    }
}
