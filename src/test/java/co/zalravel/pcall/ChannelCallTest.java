package co.zalravel.pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.TextToast;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.IncomingZalraVelActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.RemotePeer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.PcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class ChannelCallTest {
    private final AppHost host = new AppHost();
    private final PcallPhone phone = new PcallPhone(host);

    @Before
    public void setUp() {
        AppHost.startBackend();
        PcallUsers.freshProcess();
    }

    @After
    public void tearDown() {
        phone.end();
    }

    private static String text(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    private static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void guestJoinsAChannelTalksAndEnds() {
        PcallApi.Channel channel = PcallPhone.channel(PcallUsers.member("Jun", "KR", 0), "Evening English", 0);
        PcallUsers.signIn(PcallUsers.member("Mina", "KR", 50));
        phone.register();
        FragmentActivity tabs = PcallUsers.channelTabs();

        phone.row(tabs, "Evening English").findViewById(R.id.item).performClick();
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.pcall_popup_calling)));
        ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();

        assertTrue(host.waitFor(() -> host.current() instanceof PcallActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 5000));
        Activity screen = host.current();
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        // The app dials the number the join gave, which reaches the host's phone.
        assertEquals(channel.join.id, call.getRemoteAddress().getUserName());
        assertTrue(OutgoingPcallFragment.getInstance().isVisible());
        assertTrue(AppHost.texts(screen).contains("Evening English"));
        // A free channel's guest sees the ad banner while it rings.
        assertTrue(screen.findViewById(R.id.ad_layout).isShown());

        RemotePeer.ring(call);
        RemotePeer.answer(call);
        assertTrue(host.waitFor(() -> InPcallFragment.getInstance().isVisible(), 5000));
        assertTrue(AppHost.texts(screen).contains("Jun"));
        assertFalse(OutgoingPcallFragment.getInstance().isVisible());

        back(screen);
        back(screen);
        assertTrue(host.waitFor(() -> call.getState() == LinphoneCall.State.CallReleased && channel.join == null, 5000));
        assertTrue(PcallApi.joins.values().stream().anyMatch(join -> join.channel == channel && join.ended));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void joinWithoutEnoughRubiesShowsTheBuyRubiesDialog() {
        PcallApi.Channel channel = PcallPhone.channel(PcallUsers.member("Jun", "KR", 0), "Business talk", 30);
        PcallUsers.signIn(PcallUsers.member("Mina", "KR", 10));
        SpUtils.putBoolean2("pcall_calling_guide", true);
        FragmentActivity tabs = PcallUsers.channelTabs();

        phone.row(tabs, "Business talk").findViewById(R.id.item).performClick();
        assertTrue(host.waitFor(() -> PcallUsers.dialogTexts().contains(text(R.string.fragment_chats_rubies_needed)), 5000));
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.fragment_setting_buy_ruby)));
        assertNull(channel.join);
        assertFalse(host.current() instanceof PcallActivity);
    }

    @Test
    public void joinAfterTheHostChangedThePriceReloadsTheList() {
        Store.User owner = PcallUsers.member("Jun", "KR", 0);
        PcallApi.Channel channel = PcallPhone.channel(owner, "Business talk", 10);
        PcallUsers.signIn(PcallUsers.member("Mina", "KR", 50));
        SpUtils.putBoolean2("pcall_calling_guide", true);
        FragmentActivity tabs = PcallUsers.channelTabs();
        View row = phone.row(tabs, "Business talk");
        Users.post(owner, "apis/pcall/update_channel", "title", "Business talk", "ruby", "20");

        row.findViewById(R.id.item).performClick();
        assertTrue(host.waitFor(() -> PcallUsers.dialogTexts().contains(text(R.string.pcall_join_fail_chage)), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();
        assertTrue(host.waitFor(() -> text(R.string.pcall_paid_ruby, 20).equals(
                ((TextView) phone.row(tabs, "Business talk").findViewById(R.id.ruby_text)).getText().toString()), 5000));
        assertNull(channel.join);
    }

    @Test
    public void paidCallChargesTheGuestAndEndsWhenTheRubiesRunOut() {
        PcallApi.Channel channel = PcallPhone.channel(PcallUsers.member("Jun", "KR", 0), "Business talk", 10);
        Store.User me = PcallUsers.member("Mina", "KR", 15);
        Activity screen = phone.joinAndTalk(me, "Business talk");
        PcallApi.Join join = channel.join;

        // The first minute is paid 15 seconds into the call, the next one a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(host.waitFor(() -> me.ruby == 5, 5000));
        assertTrue(host.waitFor(() -> ((TextView) InPcallFragment.getInstance().getView().findViewById(R.id.ruby_count)).getText().toString().equals("5"), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.settle(500);
        assertFalse(screen.isFinishing());

        // Without rubies for it the call goes on for 30 seconds of free time, then ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(host.waitFor(() -> join.ended, 5000));
        assertTrue(host.waitFor(screen::isFinishing, 5000));
        assertEquals(5, me.ruby);
        assertEquals(10, join.usedRuby);
    }

    /** This phone hosts a channel; a guest joins it and the guest's call rings here. */
    private LinphoneCall guestRings(Store.User me, PcallApi.Channel channel) throws Exception {
        phone.register();
        // As LaunchActivity does on the app's start.
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(IncomingZalraVelActivity.class);
        PcallUsers.channelTabs();
        host.settle(1000);

        // A guest joins the channel and dials the number the join gave.
        Users.post(PcallUsers.member("Mina", "KR", 50), "apis/pcall/join_channel", "channel_id", channel.id, "ruby", "10");
        LinphoneCall call = RemotePeer.incomingCall(LinphoneManager.getLc(), "sip:" + channel.join.id + "@" + Store.get().sipDomain, false);
        assertTrue(host.waitFor(() -> host.current() instanceof PcallActivity, 5000));
        assertTrue(host.waitFor(() -> IncomingPcallFragment.getInstance().isVisible(), 3000));
        return call;
    }

    @Test
    public void hostAnswersAGuestOnTheIncomingScreen() throws Exception {
        Store.User me = PcallUsers.member("Jun", "KR", 0);
        PcallUsers.signIn(me);
        PcallApi.Channel channel = PcallPhone.channel(me, "Evening English", 10);
        // The main screen's paid-channel settings: a dollar earned per 20 rubies.
        SpUtils.putFloat2("ruby_credit", 0.05f);
        LinphoneCall call = guestRings(me, channel);
        PcallApi.Join join = channel.join;
        Activity screen = host.current();
        assertTrue(AppHost.texts(screen).contains(AppHost.app().getString(R.string.incoming_pcall_guest_calling)));
        assertTrue(AppHost.texts(screen).contains("Evening English"));
        assertTrue(AppHost.texts(screen).contains("Mina"));

        screen.findViewById(R.id.incoming_pcall_answer).performClick();
        assertTrue(host.waitFor(() -> InPcallFragment.getInstance().isVisible(), 5000));
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertTrue(AppHost.texts(screen).contains("Mina"));
        assertTrue(host.waitFor(() -> PcallApi.matchLogs.stream().anyMatch(log -> log.host == me && channel.id.equals(log.channelId)
                && join.id.equals(log.joinedId) && String.valueOf(join.guest.id).equals(log.otherId)), 5000));
        InPcallFragment.getInstance().getView().findViewById(R.id.like_layout).performClick();
        assertTrue(host.waitFor(() -> PcallApi.likes.contains(me.id + ":" + join.guest.id), 5000));
        assertTrue(host.waitFor(() -> !InPcallFragment.getInstance().getView().findViewById(R.id.like_layout).isEnabled(), 3000));

        // 15 seconds in, the host earns the channel's 10 rubies at the paid-channel rate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(host.waitFor(() -> String.format("%.2f", 0.5f).equals(((TextView) InPcallFragment.getInstance()
                .getView().findViewById(R.id.credit_count)).getText().toString()), 5000));

        RemotePeer.hangUp(call);
        assertTrue(host.waitFor(() -> join.ended, 5000));
        assertTrue(host.waitFor(screen::isFinishing, 5000));
        assertNull(channel.join);
    }

    @Test
    public void hostDecliningTheGuestEndsTheJoin() throws Exception {
        Store.User me = PcallUsers.member("Jun", "KR", 0);
        PcallUsers.signIn(me);
        PcallApi.Channel channel = PcallPhone.channel(me, "Evening English", 10);
        LinphoneCall call = guestRings(me, channel);
        PcallApi.Join join = channel.join;
        Activity screen = host.current();

        screen.findViewById(R.id.incoming_pcall_decline).performClick();
        assertTrue(host.waitFor(() -> join.ended && call.getState() == LinphoneCall.State.CallReleased, 5000));
        assertTrue(screen.isFinishing());
        assertNull(channel.join);
        assertTrue(PcallApi.matchLogs.stream().noneMatch(log -> join.id.equals(log.joinedId)));
    }
}
