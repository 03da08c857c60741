package co.zalravel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.TextToast;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.ChattingPurchaseActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.fragment.ChatPageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.RcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class PaidChatTest {
    private final ChatHost chat = new ChatHost();

    @After
    public void leaveTheChat() {
        chat.leave();
    }

    /** A student without the rubies an English chat costs is shown its prices instead of a partner. */
    @Test
    public void tooFewRubiesForTheEnglishChatOpenItsPrices() {
        Store.User adam = chat.signIn("01090005021", "Adam", "MALE", "1990-01-01", RcallApi.RUBY_EN_INTERMEDIATE - 1);
        chat.host.hold(ChattingPurchaseActivity.class);
        chat.openMain();
        chat.start(R.id.eng_mid_item);

        assertTrue(chat.host.waitFor(() -> chat.host.started(ChattingPurchaseActivity.class), 8000));
        assertTrue(chat.host.waitFor(() -> !RcallApi.chatters.get(adam.id).entered, 5000));
        assertFalse(RandomChatManager.getInstance().isEntered());
        assertEquals(RcallApi.INTERMEDIATE, RcallApi.exits.get(RcallApi.exits.size() - 1).channel);
    }

    /**
     * In random chat a gender filter costs rubies: choosing women without them offers to buy
     * rubies, and the filter stays as it was.
     */
    @Test
    public void aGenderFilterWithoutRubiesOffersToBuyThem() {
        chat.signIn("01090005031", "Adam", "MALE", "1990-01-01", 0);
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(AppHost.app().getPackageManager()).installPackage(playStore);
        chat.host.hold(RubyPurchaseActivity.class);
        NewMainActivity main = chat.openMain();
        chat.start(R.id.random_item);
        assertTrue(chat.host.waitFor(() -> SpUtils.getInt2("chat_ruby_gender") == RcallApi.RUBY_SELECT_GENDER, 5000));

        main.findViewById(R.id.gender_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.female_layout).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.fragment_chats_rubies_needed), ((TextView) offer.findViewById(R.id.title)).getText().toString());
        offer.findViewById(R.id.postive).performClick();

        assertTrue(chat.host.waitFor(() -> chat.host.started(RubyPurchaseActivity.class), 2000));
        assertEquals("gender", SpUtils.getString2("ruby_purchase_route"));
        assertEquals(main.getString(R.string.fragment_random_call_gender), ((TextView) main.findViewById(R.id.random_call_gender)).getText().toString());
    }

    /**
     * Women were chosen earlier, but the rubies are gone: the search asks to buy them, and
     * cancelling the offer searches everyone, as the header then says.
     */
    @Test
    public void cancellingTheRubyOfferOfAGenderFilterSearchesEveryone() {
        chat.signIn("01090005151", "Adam", "MALE", "1990-01-01", 0);
        SpUtils.putString2("chat_search_gender", "FEMALE");
        NewMainActivity main = chat.openMain();
        chat.start(R.id.random_item);
        TextView header = (TextView) main.findViewById(R.id.random_call_gender);
        assertEquals(main.getString(R.string.fragment_random_female), header.getText().toString());
        assertTrue(chat.host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 8000));

        ShadowAlertDialog.getLatestAlertDialog().cancel();
        chat.host.settle(300);
        assertEquals("ALL", SpUtils.getString2("chat_search_gender"));
        assertEquals(main.getString(R.string.fragment_random_call_gender), header.getText().toString());
    }

    /**
     * With women chosen, Adam is matched with Bella, not with Carl who waits for a man; the filter's
     * rubies are paid once the call is up.
     */
    @Test
    public void aGenderFilterFindsThatGenderAndIsPaidOnceTheCallIsUp() {
        Store.User carl = waiting("01090005042", "Carl", "MALE", "MALE");
        Store.User bella = waiting("01090005043", "Bella", "FEMALE", "ALL");
        Store.User adam = chat.signIn("01090005041", "Adam", "MALE", "1990-01-01", 30);
        NewMainActivity main = chat.openMain();
        main.findViewById(R.id.gender_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.female_layout).performClick();
        assertEquals(main.getString(R.string.fragment_random_female), ((TextView) main.findViewById(R.id.random_call_gender)).getText().toString());

        chat.start(R.id.random_item);
        assertTrue(chat.host.waitFor(() -> ChatHost.currentCall() != null, 8000));
        RcallApi.Match match = RcallApi.chatters.get(adam.id).match;
        assertEquals(bella, match.callee.user);
        assertEquals(30, adam.ruby);
        ChatHost.answer(ChatHost.currentCall());
        chat.pass(4);
        assertTrue(chat.host.waitFor(() -> match.paid == RcallApi.RUBY_SELECT_GENDER, 3000));
        assertEquals(30 - RcallApi.RUBY_SELECT_GENDER, adam.ruby);
        TextView rubies = (TextView) ChatPageFragment.getInstance().getView().findViewById(R.id.ruby_count);
        assertTrue(chat.host.waitFor(() -> String.valueOf(adam.ruby).equals(rubies.getText().toString()), 3000));
        assertTrue(RcallApi.chatters.get(carl.id).waiting);
    }

    /**
     * A student pays an English chat by the period; once the rubies run out the chat ends and its
     * prices are shown once, with the tutor to rate.
     */
    @Test
    public void theStudentsRubiesRunningOutEndTheTutorChat() {
        Store.User tina = ChatHost.user("01090005052", "Tina", "FEMALE", "1988-05-06", 0);
        tina.tutorStatus = "confirm";
        ChatHost.post(tina, "enter", "channel", RcallApi.INTERMEDIATE);
        ChatHost.post(tina, "next", "channel", RcallApi.INTERMEDIATE);
        Store.User adam = chat.signIn("01090005051", "Adam", "MALE", "1990-01-01", RcallApi.RUBY_EN_INTERMEDIATE);
        chat.host.hold(ChattingPurchaseActivity.class);
        chat.openMain();
        chat.start(R.id.eng_mid_item);
        assertTrue(chat.host.waitFor(() -> ChatHost.currentCall() != null, 8000));
        RcallApi.Match match = RcallApi.chatters.get(adam.id).match;
        ChatHost.answer(ChatHost.currentCall());

        chat.pass(20);
        assertEquals(0, adam.ruby);
        assertEquals(RcallApi.RUBY_EN_INTERMEDIATE * RcallApi.CREDIT_PER_RUBY, tina.tutorCredit, 0.001f);
        chat.pass(RcallApi.EN_SECOND);
        assertEquals(AppHost.app().getString(R.string.fragment_chats_toast_end_ruby), ShadowToast.getTextOfLatestToast());
        assertFalse(chat.host.started(ChattingPurchaseActivity.class));

        chat.pass(31);
        assertTrue(chat.host.started(ChattingPurchaseActivity.class));
        assertEquals(RcallApi.chatters.get(tina.id).rcallId, chat.host.held.get(0).getStringExtra("other_id"));
        assertTrue(chat.host.waitFor(() -> match.endedBy != null, 3000));
        assertEquals("end", match.endedWith);
        assertTrue(chat.host.waitFor(() -> !RcallApi.chatters.get(adam.id).entered, 3000));
        chat.pass(10);
        assertFalse(RandomChatManager.getInstance().isEntered());
        assertEquals(1, chat.host.held.size());
    }

    /** A user waiting in random chat for a partner of the gender asked for, with the rubies that costs. */
    private static Store.User waiting(String phone, String name, String gender, String wanted) {
        Store.User user = ChatHost.user(phone, name, gender, "1993-07-08", RcallApi.RUBY_SELECT_GENDER);
        ChatHost.post(user, "enter", "channel", RcallApi.RANDOM);
        ChatHost.post(user, "next", "channel", RcallApi.RANDOM, "select_gender", wanted);
        return user;
    }
}
