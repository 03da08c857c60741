package co.zalravel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.TextToast;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.ChatRecentActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.widget.RangeSeekBar;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.RcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class ChatSettingsTest {
    private final ChatHost chat = new ChatHost();

    @After
    public void leaveTheChat() {
        chat.leave();
    }

    /**
     * The age range chosen in the chat settings is stored, and the next search asks for partners
     * of those ages only: Adam is matched with Bella, not with Dan, who is older and waited first.
     */
    @Test
    public void theAgeRangeIsStoredAndAsksForPartnersOfThoseAges() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Store.User dan = ChatHost.user("01090005102", "Dan", "MALE", (year - 60) + "-01-01", 0);
        Store.User bella = ChatHost.user("01090005103", "Bella", "FEMALE", (year - 25) + "-01-01", 0);
        ChatHost.post(dan, "enter", "channel", RcallApi.RANDOM);
        ChatHost.post(dan, "next", "channel", RcallApi.RANDOM, "select_gender", "ALL");
        ChatHost.post(bella, "enter", "channel", RcallApi.RANDOM);
        ChatHost.post(bella, "next", "channel", RcallApi.RANDOM, "select_gender", "ALL", "select_year", (year - 35) + "-" + (year - 18));
        Store.User adam = chat.signIn("01090005101", "Adam", "MALE", (year - 30) + "-01-01", 0);
        NewMainActivity main = chat.openMain();
        main.findViewById(R.id.setting_menu_btn).performClick();
        Activity settings = chat.host.settle(300);
        assertEquals(ChatSettingActivity.class, settings.getClass());
        TextView range = (TextView) settings.findViewById(R.id.age_range);
        assertEquals("0 - 90", range.getText().toString());

        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) ((ViewGroup) settings.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        drag(bar, 0, 20);
        drag(bar, 90, 40);
        assertEquals("20 - 40", range.getText().toString());
        assertEquals(20, SpUtils.getInt2("chat_age_min"));
        assertEquals(40, SpUtils.getInt2("chat_age_max"));
        settings.finish();

        chat.start(R.id.random_item);
        assertTrue(chat.host.waitFor(() -> ChatHost.currentCall() != null, 8000));
        RcallApi.Chatter me = RcallApi.chatters.get(adam.id);
        assertEquals((year - 40) + "-" + (year - 20), me.selectYear);
        assertEquals(bella, me.match.callee.user);
        assertTrue(RcallApi.chatters.get(dan.id).waiting);
    }

    /**
     * While Adam waits for a partner, the users lately in the channel are shown over the chat,
     * newest first and without himself, and he stays waiting; one of them opens in detail. The
     * chat settings opened from there lead back to them.
     */
    @Test
    public void recentUsersAreShownWhileWaitingAndTheSettingsLeadBackToThem() {
        Store.User bella = ChatHost.user("01090005112", "Bella", "FEMALE", "1995-03-04", 0);
        Store.User carl = ChatHost.user("01090005113", "Carl", "MALE", "1993-07-08", 0);
        ChatHost.post(bella, "enter", "channel", RcallApi.RANDOM);
        ChatHost.post(carl, "enter", "channel", RcallApi.RANDOM);
        Store.User adam = chat.signIn("01090005111", "Adam", "MALE", "1990-01-01", 0);
        chat.host.hold(ChatSettingActivity.class);
        chat.openMain();
        chat.start(R.id.random_item);

        assertTrue(chat.host.waitFor(() -> chat.host.current() instanceof ChatRecentActivity, 10000));
        ChatRecentActivity recent = (ChatRecentActivity) chat.host.settle(1000);
        assertTrue(RcallApi.chatters.get(adam.id).waiting);
        assertEquals(2, ChatRecentList.getInstance().getCount());
        assertEquals("Carl", ChatRecentList.getInstance().getItem(0).name);
        assertEquals("Bella", ChatRecentList.getInstance().getItem(1).name);
        assertTrue(AppHost.texts(recent).contains("Carl"));
        // the list loaded again while it is shown (an entry), with a newer user first, shows him first
        ChatHost.post(ChatHost.user("01090005114", "Dan", "MALE", "1991-02-03", 0), "enter", "channel", RcallApi.RANDOM);
        ChatRecentList.getInstance().loadRecent(0);
        assertTrue(chat.host.waitFor(() -> ChatRecentList.getInstance().getCount() == 3, 5000));
        assertEquals("Dan", ChatRecentList.getInstance().getItem(0).name);
        assertTrue(chat.host.waitFor(() -> AppHost.texts(recent).contains("Dan"), 3000));

        recent.findViewById(R.id.profile_img_circle).performClick();
        Activity detail = chat.host.settle(300);
        assertEquals(ChatProfileDetailActivity.class, detail.getClass());
        assertEquals("Dan", ((TextView) detail.findViewById(R.id.profile_name)).getText().toString());
        detail.finish();

        recent.findViewById(R.id.setting_menu_btn).performClick();
        chat.host.settle(100);
        assertTrue(chat.host.started(ChatSettingActivity.class));
        ActivityController<ChatSettingActivity> settings = AppHost.track(
                Robolectric.buildActivity(ChatSettingActivity.class, chat.host.held.get(0))).setup();
        settings.pause().stop();
        long recentScreens = chat.host.opened.stream().filter(screen -> screen instanceof ChatRecentActivity).count();
        chat.host.settle(300);
        assertEquals(recentScreens + 1, chat.host.opened.stream().filter(screen -> screen instanceof ChatRecentActivity).count());
    }

    /**
     * The profile of a partner from an English advanced call (as the recent call detail opens it)
     * shows her grade in that channel, not her manner in random chat.
     */
    @Test
    public void aPartnersProfileFromAnEnglishCallShowsHerGradeThere() {
        Store.User tina = ChatHost.user("01090005122", "Tina", "FEMALE", "1988-05-06", 0);
        Store.User sam = ChatHost.user("01090005123", "Sam", "MALE", "1996-02-03", 0);
        ChatHost.post(tina, "enter", "channel", RcallApi.ADVANCED);
        String tinaId = RcallApi.chatters.get(tina.id).rcallId;
        ChatHost.post(sam, "rating", "other_id", tinaId, "rating", "5", "channel", RcallApi.ADVANCED);
        ChatHost.post(sam, "rating", "other_id", tinaId, "rating", "1", "channel", RcallApi.RANDOM);
        chat.signIn("01090005121", "Adam", "MALE", "1990-01-01", 0);

        Activity detail = chat.host.open(ChatProfileDetailActivity.createIntent(AppHost.app(), String.valueOf(tina.id), "Tina", "EA"));
        assertTrue(chat.host.waitFor(() -> detail.findViewById(R.id.manner_title) != null, 3000));
        assertEquals(detail.getString(R.string.fragment_chats_grade), ((TextView) detail.findViewById(R.id.manner_title)).getText().toString());
        assertEquals(R.drawable.ic_rvwstar_yllw_n, shadowOf(((ImageView) detail.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
    }

    /** Drags the bar's thumb at value from to value to, as a finger does. */
    private static void drag(RangeSeekBar<Integer> bar, int from, int to) {
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x(bar, from), bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (x(bar, from) + x(bar, to)) / 2, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x(bar, to), bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x(bar, to), bar.getHeight() / 2f, 0));
    }

    /** Where the value sits on the bar (range 0 to 90, thumbs 12 dp wide each side). */
    private static float x(RangeSeekBar<Integer> bar, int value) {
        float thumb = 12 * bar.getResources().getDisplayMetrics().density;
        return bar.getPaddingLeft() + thumb + value / 90f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * thumb);
    }
}
