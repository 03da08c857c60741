package co.zalravel.pcall;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ChannelListView;
import co.zalravel.ui.fragment.ChannelFragment;
import co.zalravel.ui.fragment.ChannelTabFragment;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.RemotePeer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import server.PcallApi;
import server.Store;

/**
 * This phone in the pcall tests: its SIP account registered with the Linphone stand-in, the
 * channel list, and a guest's call on a host's channel, the test playing the host's phone.
 */
final class PcallPhone {
    final AppHost host;
    private ServiceController<LinphoneService> linphone;
    /** The call this phone placed or took. */
    LinphoneCall call;

    PcallPhone(AppHost host) {
        this.host = host;
    }

    /** The phone's SIP account is registered, as it stays while the app runs. */
    void register() {
        linphone = Robolectric.buildService(LinphoneService.class).create();
        AppUtils.registerSip(Store.get().sipDomain);
        assertTrue(host.waitFor(() -> LinphoneManager.getLc().getDefaultProxyConfig() != null
                && LinphoneManager.getLc().getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk, 3000));
    }

    /** Hangs up what is left, lets the app finish its requests, and stops Linphone. */
    void end() {
        if (linphone != null) {
            LinphoneManager.getLc().terminateAllCalls();
        }
        host.settle(1000);
        if (linphone != null) {
            linphone.destroy();
        }
    }

    /** The view of the channel page of this location ("local", "global" or "all"), or null. */
    static View page(FragmentActivity tabs, String location) {
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelFragment && location.equals(fragment.getArguments().getString("location"))) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The list's position of the first channel with this title on the shown page, or -1. */
    static int position(FragmentActivity tabs, String title) {
        View page = page(tabs, ChannelTabFragment.selectedChannelType);
        ListView list = page == null ? null : (ListView) page.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ChannelListView.ChannelItem && title.equals(((ChannelListView.ChannelItem) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the channel with this title on the shown page, the list scrolled to it. */
    View row(FragmentActivity tabs, String title) {
        View[] row = new View[1];
        assertTrue(host.waitFor(() -> (row[0] = shownRow(tabs, title)) != null, 5000));
        return row[0];
    }

    /** The shown row of the channel with this title, or null after scrolling the list to it. */
    private static View shownRow(FragmentActivity tabs, String title) {
        View page = page(tabs, ChannelTabFragment.selectedChannelType);
        ListView list = page == null ? null : (ListView) page.findViewById(R.id.list);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.title);
            if (child.findViewById(R.id.item) != null && text != null && title.equals(text.getText().toString())) {
                return child;
            }
        }
        int position = position(tabs, title);
        if (position >= 0) {
            list.setSelection(position);
        }
        return null;
    }

    /**
     * The guest, signed in on this phone, who has seen the calling guide before, taps the channel
     * with this title; the host's phone answers.
     */
    Activity joinAndTalk(Store.User guest, String title) {
        PcallUsers.signIn(guest);
        SpUtils.putBoolean2("pcall_calling_guide", true);
        register();
        FragmentActivity tabs = PcallUsers.channelTabs();
        row(tabs, title).findViewById(R.id.item).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof PcallActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 5000));
        Activity screen = host.current();
        call = LinphoneManager.getLc().getCurrentCall();
        RemotePeer.answer(call);
        assertTrue(host.waitFor(() -> InPcallFragment.getInstance().isVisible(), 5000));
        return screen;
    }

    /** The host's channel with this title, as the host's app opens it. */
    static PcallApi.Channel channel(Store.User owner, String title, int ruby) {
        Users.post(owner, "apis/pcall/add_channel", "title", title, "ruby", String.valueOf(ruby));
        return PcallApi.channels.get(owner.id);
    }
}
