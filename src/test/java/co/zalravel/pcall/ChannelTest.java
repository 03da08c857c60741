package co.zalravel.pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import co.zalravel.AppHost;
import co.zalravel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.PcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @Test
    public void hostAddsAChannel() {
        Store.User me = PcallUsers.member("Mina", "KR", 0);
        PcallUsers.signIn(me);
        FragmentActivity tabs = PcallUsers.channelTabs();
        host.settle(1000);

        tabs.findViewById(R.id.add_channel_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Evening English");
        dialog.findViewById(R.id.positive).performClick();

        assertTrue(host.waitFor(() -> PcallApi.channels.containsKey(me.id), 5000));
        assertEquals("Evening English", PcallApi.channels.get(me.id).title);
        host.settle(1000);
        System.out.println("TEXTS " + AppHost.texts(tabs));
    }
}
