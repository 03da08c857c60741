package co.zalravel.pcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.fragment.ChannelTabFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PcallApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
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

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    private static int icon(FragmentActivity tabs) {
        Drawable drawable = ((ImageView) tabs.findViewById(R.id.add_channel_btn)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** Types the title in the channel dialog shown last and confirms it. */
    private static void confirmChannel(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(title);
        dialog.findViewById(R.id.positive).performClick();
    }

    @Test
    public void hostOpensAChannelAndFindsItAsTheirOwnInTheList() {
        Store.User me = PcallUsers.member("Mina", "KR", 0);
        PcallUsers.signIn(me);
        FragmentActivity tabs = PcallUsers.channelTabs();
        host.settle(500);

        tabs.findViewById(R.id.add_channel_btn).performClick();
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.pcall_add_title)));
        // A new channel is offered paid; the free option turns that off.
        ShadowDialog.getLatestDialog().findViewById(R.id.free_channel_btn).performClick();
        confirmChannel("Evening English");

        assertTrue(host.waitFor(() -> text(R.string.pcall_add_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        PcallApi.Channel channel = PcallApi.channels.get(me.id);
        assertEquals("Evening English", channel.title);
        assertEquals(0, channel.ruby);
        assertTrue(host.waitFor(() -> icon(tabs) == R.drawable.ic_main_setting, 3000));
        // The lists asked for before the channel was made are answered, and shown again with it as the own one.
        assertTrue(host.waitForRequests(5000));

        // The own channel's row opens the channel's settings.
        phone.row(tabs, "Evening English").findViewById(R.id.item).performClick();
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.pcall_update_title)));
        assertEquals("Evening English", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).getText().toString());
    }

    @Test
    public void titleWithWordsTheFilterRefusesOpensNoChannel() {
        Store.User me = PcallUsers.member("Mina", "KR", 0);
        PcallUsers.signIn(me);
        FragmentActivity tabs = PcallUsers.channelTabs();
        host.settle(500);

        tabs.findViewById(R.id.add_channel_btn).performClick();
        confirmChannel("Shit talk");

        assertTrue(host.waitFor(() -> text(R.string.pcall_bad_words).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(PcallApi.channels.containsKey(me.id));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hostMakesTheChannelPaidAndThenClosesIt() {
        Store.User me = PcallUsers.member("Mina", "KR", 0);
        PcallUsers.signIn(me);
        PcallPhone.channel(me, "Evening English", 0);
        FragmentActivity tabs = PcallUsers.channelTabs();
        // The open channel is found on the server when the tabs show.
        assertTrue(host.waitFor(() -> icon(tabs) == R.drawable.ic_main_setting, 5000));

        tabs.findViewById(R.id.add_channel_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Evening English", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        dialog.findViewById(R.id.paid_channel_btn).performClick();
        Spinner prices = dialog.findViewById(R.id.ruby_spinner);
        prices.setSelection(2);
        confirmChannel("Business English");
        assertTrue(host.waitFor(() -> PcallApi.channels.get(me.id).ruby == (int) prices.getItemAtPosition(2), 5000));
        assertEquals("Business English", PcallApi.channels.get(me.id).title);

        tabs.findViewById(R.id.add_channel_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertTrue(PcallUsers.dialogTexts().contains(text(R.string.pcall_delete_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();
        assertTrue(host.waitFor(() -> !PcallApi.channels.containsKey(me.id), 5000));
        assertTrue(host.waitFor(() -> icon(tabs) == R.drawable.ic_main_newch, 3000));
        assertEquals(text(R.string.pcall_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsListLocalGlobalAndAllChannelsAndPullingRefreshesThem() throws Exception {
        PcallPhone.channel(PcallUsers.member("Jun", "KR", 0), "Seoul evening", 0);
        PcallPhone.channel(PcallUsers.member("Amy", "US", 0), "New York morning", 0);
        PcallUsers.signIn(PcallUsers.member("Mina", "KR", 0));
        FragmentActivity tabs = PcallUsers.channelTabs();

        phone.row(tabs, "Seoul evening");
        assertEquals(-1, PcallPhone.position(tabs, "New York morning"));

        tabs.findViewById(R.id.global).performClick();
        assertEquals("global", ChannelTabFragment.selectedChannelType);
        phone.row(tabs, "New York morning");
        assertEquals(-1, PcallPhone.position(tabs, "Seoul evening"));

        tabs.findViewById(R.id.all).performClick();
        phone.row(tabs, "New York morning");
        phone.row(tabs, "Seoul evening");

        PcallPhone.channel(PcallUsers.member("Tom", "GB", 0), "London tea", 0);
        SwipeRefreshLayout pull = PcallPhone.page(tabs, "all").findViewById(R.id.refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        phone.row(tabs, "London tea");
        assertFalse(pull.isRefreshing());
    }
}
