package co.zalravel.pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.DeviceSleep;
import co.zalravel.R;
import co.zalravel.TextToast;
import co.zalravel.tool.AppUtils;
import co.zalravel.ui.component.ChannelListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.RemotePeer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import server.PcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSleep.class, TextToast.class})
public class ChannelCallTest {
    private final AppHost host = new AppHost();
    private ServiceController<LinphoneService> linphone;

    @Before
    public void setUp() {
        AppHost.startBackend();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        if (linphone != null) {
            LinphoneManager.getLc().terminateAllCalls();
            host.settle(500);
            linphone.destroy();
        }
    }

    /** The phone's SIP account is registered, as it stays while the app runs. */
    private void registered() {
        linphone = Robolectric.buildService(LinphoneService.class).create();
        AppUtils.registerSip(Store.get().sipDomain);
        assertTrue(host.waitFor(() -> LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk, 3000));
    }

    /** The list's position of the first channel with this title, or -1. */
    private static int position(FragmentActivity tabs, String title) {
        ListView list = tabs.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ChannelListView.ChannelItem && title.equals(((ChannelListView.ChannelItem) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the list to the channel with this title and taps its row. */
    private void tapChannel(FragmentActivity tabs, String title) {
        assertTrue(host.waitFor(() -> position(tabs, title) >= 0, 5000));
        ListView list = tabs.findViewById(R.id.list);
        int position = position(tabs, title);
        list.setSelection(position);
        host.settle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.item).performClick();
    }

    @Test
    public void hostAnswersAGuestOnTheIncomingScreen() throws Exception {
        Store.User me = PcallUsers.member("Jun", "KR", 0);
        PcallUsers.signIn(me);
        PcallUsers.post(me, "apis/pcall/add_channel", "title", "Evening English", "ruby", "10");
        registered();
        // As LaunchActivity does on the app's start.
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(co.zalravel.ui.activity.IncomingZalraVelActivity.class);
        PcallUsers.channelTabs();
        host.settle(1500);

        Store.User guest = PcallUsers.member("Mina", "KR", 50);
        PcallUsers.post(guest, "apis/pcall/join_channel", "channel_id", PcallApi.channels.get(me.id).id, "ruby", "10");
        PcallApi.Join join = PcallApi.channels.get(me.id).join;
        LinphoneCall call = RemotePeer.incomingCall(LinphoneManager.getLc(), "sip:" + join.id + "@" + Store.get().sipDomain, false);
        assertTrue(host.waitFor(() -> host.current() instanceof PcallActivity, 5000));
        Activity screen = host.current();
        host.settle(500);
        System.out.println("INCOMING " + AppHost.texts(screen));
        screen.findViewById(R.id.incoming_pcall_answer).performClick();
        host.settle(1500);
        System.out.println("INCALL " + AppHost.texts(screen) + " " + call.getState() + " logs " + PcallApi.matchLogs.size());

        RemotePeer.hangUp(call);
        assertTrue(host.waitFor(() -> join.ended, 5000));
        host.settle(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void guestJoinsAChannelTalksAndEnds() {
        Store.User owner = PcallUsers.member("Jun", "KR", 0);
        PcallUsers.post(owner, "apis/pcall/add_channel", "title", "Evening English");
        Store.User me = PcallUsers.member("Mina", "KR", 50);
        PcallUsers.signIn(me);
        registered();

        FragmentActivity tabs = PcallUsers.channelTabs();
        tapChannel(tabs, "Evening English");
        System.out.println("DIALOG " + PcallUsers.dialogTexts());
        android.app.Dialog guide = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.postive).performClick();

        assertTrue(host.waitFor(() -> host.current() instanceof PcallActivity, 5000));
        Activity call = host.current();
        assertTrue(host.waitFor(() -> LinphoneManager.getLc().getCurrentCall() != null, 5000));
        LinphoneCall dialed = LinphoneManager.getLc().getCurrentCall();
        PcallApi.Channel channel = PcallApi.channels.get(owner.id);
        assertEquals(channel.join.id, dialed.getRemoteAddress().getUserName());
        System.out.println("OUT " + AppHost.texts(call));

        RemotePeer.ring(dialed);
        RemotePeer.answer(dialed);
        host.settle(1500);
        System.out.println("IN " + AppHost.texts(call));

        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.waitFor(() -> channel.join == null, 5000));
        host.settle(1000);
        assertTrue(call.isFinishing());
    }
}
