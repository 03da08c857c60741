package co.zalravel.pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.TextToast;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.RubyPurchaseActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PcallApi;
import server.Store;

/** What the guest does on the in-call screen of a channel call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class InPcallTest {
    private final AppHost host = new AppHost();
    private final PcallPhone phone = new PcallPhone(host);
    private Store.User owner;
    private Store.User me;
    private Activity screen;

    @Before
    public void setUp() {
        AppHost.startBackend();
        PcallUsers.freshProcess();
        owner = PcallUsers.member("Jun", "KR", 0);
        owner.device.put("app_ver", "2.1.0");
        owner.device.put("os_type", "ANDROID");
        PcallPhone.channel(owner, "Evening English", 0);
        me = PcallUsers.member("Mina", "KR", 50);
        host.hold(RubyPurchaseActivity.class);
        host.hold(ChatMessageActivity.class);
        screen = phone.joinAndTalk(me, "Evening English");
    }

    @After
    public void tearDown() {
        phone.end();
    }

    /** The ping interval apis/pcall/init gives. */
    private static final int PING_SECONDS = 10;

    private View inCall(int id) {
        return InPcallFragment.getInstance().getView().findViewById(id);
    }

    private static String text(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    @Test
    public void pingFindsTheHostGoneAndEndsTheCall() {
        PcallApi.Join join = PcallApi.channels.get(owner.id).join;
        Users.post(owner, "apis/pcall/end_channel", "channel_id", join.channel.id, "joined_id", join.id);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PING_SECONDS));
        assertTrue(host.waitFor(() -> phone.call.getState() == LinphoneCall.State.CallReleased, 5000));
        assertTrue(host.waitFor(screen::isFinishing, 5000));
    }

    @Test
    public void theHostEndingTheCallEndsItByPush() {
        assertTrue(Users.registerForPushes(host, me));
        // no keep-alive ping finds the host gone first
        PcallTimers.getInstance().stopPing();
        PcallApi.Join join = PcallApi.channels.get(owner.id).join;
        Users.post(owner, "apis/pcall/end_channel", "channel_id", join.channel.id, "joined_id", join.id);

        assertTrue(host.waitFor(() -> phone.call.getState() == LinphoneCall.State.CallReleased, 5000));
        assertTrue(host.waitFor(screen::isFinishing, 5000));
    }

    @Test
    public void likingTheHostTellsTheServer() {
        inCall(R.id.like_layout).performClick();
        assertTrue(host.waitFor(() -> PcallApi.likes.contains(me.id + ":" + owner.id), 5000));
        assertTrue(host.waitFor(() -> !inCall(R.id.like_layout).isEnabled(), 3000));
        assertEquals(text(R.string.pcall_like_success, "Jun"), ShadowToast.getTextOfLatestToast());
    }

    /** A like that the server answers after the call has ended and its screen has gone shows nothing. */
    @Test
    public void aLikeAnsweredAfterTheCallHasEndedIsLeft() {
        synchronized (Looper.getMainLooper().getQueue()) {
            inCall(R.id.like_layout).performClick();
            LinphoneManager.getLc().terminateAllCalls();
            assertTrue(host.waitFor(screen::isDestroyed, 5000));
        }
        assertTrue(host.waitFor(() -> PcallApi.likes.contains(me.id + ":" + owner.id), 5000));
        assertTrue(host.waitForRequests(5000));
    }

    @Test
    public void profileCardShowsMeAndLeadsToTheRubyShop() {
        inCall(R.id.profile_icon).performClick();
        assertTrue(PcallUsers.dialogTexts().contains("Mina"));
        assertTrue(PcallUsers.dialogTexts().contains("South Korea"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ruby_purchase_btn).performClick();
        host.settle(300);
        assertTrue(host.started(RubyPurchaseActivity.class));
        assertEquals("profile", SpUtils.getString2("ruby_purchase_route"));

        host.held.clear();
        inCall(R.id.ruby_layout).performClick();
        host.settle(300);
        assertTrue(host.started(RubyPurchaseActivity.class));
    }

    @Test
    public void messageButtonOpensTheChatOfThisCall() {
        inCall(R.id.message_layout).performClick();
        host.settle(300);
        assertTrue(host.started(ChatMessageActivity.class));
        assertEquals("pcall", host.held.get(host.held.size() - 1).getStringExtra("call_type"));
    }

    @Test
    public void reportTipAndFriendRequestAskAboutTheHost() {
        inCall(R.id.alert_layout).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing() && report.findViewById(R.id.sexual_layout) != null);
        report.findViewById(R.id.negative).performClick();

        inCall(R.id.gift_btn).performClick();
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.chat_send_ruby, "Jun")));
        ShadowDialog.getLatestDialog().dismiss();

        // Accepting a friend costs the rubies apis/pcall/init named.
        inCall(R.id.add_friend_btn).performClick();
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.fragment_random_call_add_friend_request_msg_cut, 5)));
    }

    @Test
    public void videoStartsOnceTheCameraPreviewIsReady() {
        SurfaceView preview = (SurfaceView) inCall(R.id.videoCaptureSurface);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(text(R.string.pcall_init_video_call), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> phone.call.getState() == LinphoneCall.State.StreamsRunning
                && phone.call.getCurrentParamsCopy().getVideoEnabled(), 5000));
        assertFalse(screen.isFinishing());
    }
}
