package co.zalravel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.TextToast;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.fragment.ChatPageFragment;

import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.sendbird.android.ChatService;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.RemotePeer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.PushApi;
import server.RcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class InCallTest {
    private final ChatHost chat = new ChatHost();
    private Store.User bella;
    private Store.User adam;
    private NewMainActivity main;

    @After
    public void leaveTheChat() {
        chat.leave();
    }

    /** Adam (with rubies) and Bella talk in random chat; Adam called. */
    private void talking(String adamPhone, String bellaPhone) {
        talking(adamPhone, bellaPhone, "0", "0");
    }

    /** The same, with Bella's phone at that longitude and latitude. */
    private void talking(String adamPhone, String bellaPhone, String x, String y) {
        bella = ChatHost.user(bellaPhone, "Bella", "FEMALE", "1995-03-04", 0);
        ChatHost.post(bella, "enter", "channel", RcallApi.RANDOM, "city_x", x, "city_y", y);
        ChatHost.post(bella, "next", "channel", RcallApi.RANDOM, "select_gender", "ALL", "city_x", x, "city_y", y);
        adam = chat.signIn(adamPhone, "Adam", "MALE", "1990-01-01", 30);
        main = chat.openMain();
        chat.start(R.id.random_item);
        assertTrue(chat.host.waitFor(() -> ChatHost.currentCall() != null, 8000));
        ChatHost.answer(ChatHost.currentCall());
        assertTrue(chat.host.waitFor(() -> main.findViewById(R.id.add_friend_btn).isEnabled(), 5000));
    }

    /**
     * During the call Adam asks Bella to be friends, which costs rubies; she accepts on her phone,
     * and her acceptance adds her to his friends.
     */
    @Test
    public void aFriendRequestDuringTheCallIsAccepted() {
        talking("01090005061", "01090005062");

        main.findViewById(R.id.add_friend_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.postive).performClick();
        assertTrue(chat.host.waitFor(() -> !RcallApi.friendRequests.isEmpty()
                && RcallApi.friendRequests.get(RcallApi.friendRequests.size() - 1).from == adam, 3000));
        assertEquals(30 - RcallApi.RUBY_ACCEPT_FRIEND, adam.ruby);
        TextView banner = (TextView) main.findViewById(R.id.add_friend_text);
        assertTrue(chat.host.waitFor(() -> main.getString(R.string.fragment_random_call_add_friend_request).equals(banner.getText().toString()), 3000));
        assertEquals(String.valueOf(adam.id), PushApi.sent(bella).get(0).get("from_client_id"));

        JsonObject accepted = ChatHost.post(bella, "accept_friend", "to", String.valueOf(adam.id));
        assertEquals(adam.phone, accepted.getAsJsonObject("row").getAsJsonObject("user").get("phone").getAsString());
        assertTrue(chat.host.waitFor(() -> isContact(bella) && !ContactCache.getInstance().isLoading(), 3000));
        assertTrue(RcallApi.friends.contains(Math.min(adam.id, bella.id) + "-" + Math.max(adam.id, bella.id)));
    }

    /** Whether the phone's address book of app users holds the user, by client id. */
    private static boolean isContact(Store.User user) {
        try (Cursor addresses = BridgeDatabase.getInstance(AppHost.app()).queryAddresses()) {
            while (addresses.moveToNext()) {
                if (String.valueOf(user.id).equals(addresses.getString(addresses.getColumnIndex("client_id")))
                        && user.phone.equals(addresses.getString(addresses.getColumnIndex("standard_number")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adam gives Bella rubies during the call; she earns credit for them. The first amount is more
     * than he has and is refused; he sends a smaller one in the same dialog.
     */
    @Test
    public void aRubyTipGoesToThePartner() {
        talking("01090005071", "01090005072");

        main.findViewById(R.id.gift_btn).performClick();
        AlertDialog gift = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) gift.findViewById(R.id.gift_rubies)).setText("50");
        gift.findViewById(R.id.postive).performClick();
        assertTrue(chat.host.waitFor(() -> AppHost.app().getString(R.string.fragment_chats_need_rubies_find).equals(ShadowToast.getTextOfLatestToast()), 3000));
        ((EditText) gift.findViewById(R.id.gift_rubies)).setText("12");
        gift.findViewById(R.id.postive).performClick();

        assertTrue(chat.host.waitFor(() -> adam.ruby == 30 - 12, 3000));
        assertEquals(12 * RcallApi.CREDIT_PER_RUBY, bella.tutorCredit, 0.001f);
        assertTrue(chat.host.waitFor(() -> AppHost.app().getString(R.string.chat_ruby_sent).equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals("Adam", PushApi.sent(bella).get(0).get("from_name"));
        assertNotNull(main);
    }

    /**
     * In the call Adam sees how far Bella is, opens her profile (the server is told), turns the
     * speaker off and reports her (his first report of the day is free); the banner ad is loaded.
     */
    @Test
    public void thePartnersProfileDistanceSpeakerAndReport() {
        ChatHost.locate(127.0, 37.5);
        SpUtils.putBoolean2("chat_distance_visibility", true);
        talking("01090005081", "01090005082", "127.1", "37.5");
        chat.pass(2);
        View page = ChatPageFragment.getInstance().getView();
        TextView distance = (TextView) page.findViewById(R.id.city);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals("8km, ", distance.getText().toString());
        AdView ad = (AdView) page.findViewById(R.id.ad_view);
        assertTrue(chat.host.waitFor(() -> ad.getLoadCount() > 0, 3000));
        assertTrue(ad.getLoadedRequest().getTestDevices().isEmpty());

        page.findViewById(R.id.other_img).performClick();
        Activity profile = chat.host.settle(300);
        assertEquals(ChatProfileDetailActivity.class, profile.getClass());
        assertEquals("Bella", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertTrue(chat.host.waitFor(() -> !RcallApi.profileNotices.isEmpty(), 3000));
        assertEquals(bella, RcallApi.profileNotices.get(0).to);
        profile.finish();

        assertTrue(LinphoneManager.getLc().isSpeakerEnabled());
        page.findViewById(R.id.speaker_layout).performClick();
        assertFalse(LinphoneManager.getLc().isSpeakerEnabled());
        assertEquals(AppHost.app().getString(R.string.fragment_chats_speaker_off), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.alert_layout).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        report.findViewById(R.id.sexual_layout).performClick();
        report.findViewById(R.id.postive).performClick();
        assertTrue(chat.host.waitFor(() -> !RcallApi.reports.isEmpty()
                && RcallApi.reports.get(RcallApi.reports.size() - 1).from == adam, 3000));
        RcallApi.Act reported = RcallApi.reports.get(RcallApi.reports.size() - 1);
        assertEquals(bella, reported.to);
        assertEquals("sexual", reported.value);
        assertEquals(30, adam.ruby);
        assertTrue(chat.host.waitFor(() -> AppHost.app().getString(R.string.fragment_chats_report_success).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    /** Adam reports Bella's profile: the report names the profile. */
    @Test
    public void aReportOfThePartnersProfile() {
        talking("01090005121", "01090005122");
        ChatPageFragment.getInstance().getView().findViewById(R.id.alert_layout).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        report.findViewById(R.id.profile_layout).performClick();
        report.findViewById(R.id.postive).performClick();
        assertTrue(chat.host.waitFor(() -> !RcallApi.reports.isEmpty()
                && RcallApi.reports.get(RcallApi.reports.size() - 1).from == adam, 3000));
        assertEquals("profile", RcallApi.reports.get(RcallApi.reports.size() - 1).value);
    }

    /**
     * During the call Adam writes Bella on the chat page's message screen (random mode): his text
     * shows as his, reaches her in a message channel, and her answer shows as hers.
     */
    @Test
    public void aMessageWrittenDuringTheCallReachesThePartnerAndHerAnswerIsShown() throws IOException {
        talking("01090005141", "01090005142");
        View page = ChatPageFragment.getInstance().getView();
        page.findViewById(R.id.message_layout).performClick();
        assertTrue(chat.host.waitFor(() -> chat.host.current() instanceof ChatMessageActivity, 2000));
        Activity input = chat.host.current();
        ((EditText) input.findViewById(R.id.etxt_message)).setText("Hello");
        input.findViewById(R.id.btn_send).performClick();
        assertTrue(input.isFinishing());
        assertEquals("Hello", ((TextView) page.findViewById(R.id.my_msg)).getText().toString());

        String bellaId = String.valueOf(bella.id);
        assertTrue(chat.host.waitFor(() -> unread(bellaId) == 1, 5000));
        MessagingChannel channel = ChatService.getMessagingChannels(bellaId, null).get(0);
        assertEquals("Hello", ((Message) channel.getLastMessage()).getMessage());

        ChatService.post(channel.getUrl(), bellaId, "Hi Adam", "");
        TextView answer = (TextView) page.findViewById(R.id.other_msg);
        assertTrue(chat.host.waitFor(() -> "Hi Adam".equals(answer.getText().toString()), 3000));
        assertEquals(View.VISIBLE, answer.getVisibility());
    }

    /** How many messages of her message channel the user has not read. */
    private static int unread(String clientId) {
        try {
            List<MessagingChannel> channels = ChatService.getMessagingChannels(clientId, null);
            return channels.isEmpty() ? 0 : channels.get(0).getUnreadMessageCount();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** After Bella hangs up and ends the chat, Adam rates her on the review; the rating earns him a ruby. */
    @Test
    public void afterTheCallThePartnerIsRated() {
        talking("01090005091", "01090005092");
        chat.pass(11);
        RemotePeer.hangUp(ChatHost.currentCall());
        ChatHost.post(bella, "end", "channel", RcallApi.RANDOM);
        chat.pass(1);

        View page = ChatPageFragment.getInstance().getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.manner_review_layout).getVisibility());
        page.findViewById(R.id.manner_star4).performClick();
        assertTrue(chat.host.waitFor(() -> adam.ruby == 30 + RcallApi.RUBY_RATING, 3000));
        RcallApi.Act rating = RcallApi.ratings.get(RcallApi.ratings.size() - 1);
        assertEquals(bella, rating.to);
        assertEquals("4.0", rating.value);
        assertEquals(RcallApi.RANDOM, rating.channel);
        assertEquals(4, RcallApi.rating(bella, RcallApi.RANDOM), 0.001f);
        assertTrue(chat.host.waitFor(() -> AppHost.app().getString(R.string.fragment_chats_1ruby_received, 1).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }
}
