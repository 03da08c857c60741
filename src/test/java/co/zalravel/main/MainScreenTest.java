package co.zalravel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.calls.CallUsers;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.message.MessageHelper;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.CreditActivity;
import co.zalravel.ui.activity.CreditRankingActivity;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.LaunchActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.PremiumCallCreditActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.TutorActivity;
import co.zalravel.ui.activity.UriActivity;
import co.zalravel.ui.activity.VoiceActionbarActivity;
import co.zalravel.ui.fragment.ChannelListFragment;
import co.zalravel.ui.fragment.ChannelTabFragment;
import co.zalravel.ui.fragment.ChatFragment;
import co.zalravel.ui.fragment.KeypadFragment;
import co.zalravel.ui.fragment.NavigationFragment;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.fragment.SearchFragment;
import co.zalravel.ui.fragment.SettingsFragment;

import com.sendbird.android.ChatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();
    private Store.User user;

    @Before
    public void setUp() {
        AppHost.startBackend();
        user = Store.get().userFor("821055501234");
        user.signedUp = true;
        SpUtils.putString2("hashkey", user.hashkey);
        SpUtils.putString2("client_id", String.valueOf(user.id));
        SpUtils.putBoolean2("is_registered", true);
    }

    @After
    public void tearDown() {
        host.closeAll();
    }

    private NewMainActivity openMain(Intent extras) {
        return (NewMainActivity) host.open(extras.setClass(AppHost.app(), NewMainActivity.class));
    }

    private static Fragment in(Activity screen, int container) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(container);
    }

    /** The tab shown in the content area, or null when the main view shows. */
    private static Fragment shownTab(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        if (screen.findViewById(R.id.content_layout).getVisibility() != View.VISIBLE) {
            return null;
        }
        for (Fragment tab : new Fragment[] {SearchFragment.getInstance(), RecentFragment.getInstance(),
                KeypadFragment.getInstance(), SettingsFragment.getInstance()}) {
            if (!tab.isHidden()) {
                return tab;
            }
        }
        return null;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.content_action_bar).findViewById(R.id.title)).getText().toString();
    }

    private static boolean drawerOpen(Activity screen, int drawer) {
        AppHost.drawFrames(screen, 500);
        return ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).isDrawerOpen(screen.findViewById(drawer));
    }

    /** The class the screen asked Android to open next, or null. */
    private static String startedBy(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void registeredLaunchShowsTheMainScreenWithItsTabsAndDrawers() {
        host.launch(LaunchActivity.class);
        Activity screen = host.settle(1500);

        assertEquals(NewMainActivity.class, screen.getClass());
        assertTrue(in(screen, R.id.main_view) instanceof ChannelTabFragment);
        assertTrue(in(screen, R.id.nav_layout) instanceof NavigationFragment);
        assertTrue(in(screen, R.id.msg_layout) instanceof ChannelListFragment);
        assertTrue(in(screen, R.id.chat_view) instanceof ChatFragment);
        assertNull(shownTab(screen));
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.pcall_channels)));

        screen.findViewById(R.id.global).performClick();
        assertEquals("global", ChannelTabFragment.selectedChannelType);

        screen.findViewById(R.id.nav_btn).performClick();
        assertTrue(drawerOpen(screen, R.id.nav_drawer));
        screen.findViewById(R.id.msg_btn).performClick();
        assertTrue(drawerOpen(screen, R.id.msg_drawer));
    }

    @Test
    public void intentExtrasOpenTheirTabOrScreen() {
        Object[][] cases = {
                {new Intent().putExtra("fragment", "friend"), SearchFragment.getInstance(), null},
                {new Intent().putExtra("fragment", "setting"), SettingsFragment.getInstance(), null},
                {new Intent().putExtra("fragment", "keypad"), KeypadFragment.getInstance(), null},
                {new Intent().putExtra("fragment", "setting_purchase_ruby"), SettingsFragment.getInstance(), RubyPurchaseActivity.class},
                {new Intent().putExtra("move_to", "FRIEND_LIST"), SearchFragment.getInstance(), null},
                {new Intent().putExtra("move_to", "key_pad"), KeypadFragment.getInstance(), null},
                {new Intent().putExtra("move_to", "setting").putExtra("detail", "sound"), SettingsFragment.getInstance(), null},
                {new Intent().putExtra("move_to", "setting").putExtra("detail", "credit"), null, PremiumCallCreditActivity.class},
        };
        for (Object[] c : cases) {
            NewMainActivity screen = openMain((Intent) c[0]);
            String extras = ((Intent) c[0]).getExtras().toString();
            assertEquals(extras, c[1], shownTab(screen));
            assertEquals(extras, c[2] == null ? null : ((Class<?>) c[2]).getName(), startedBy(screen));
            host.closeAll();
        }

        NewMainActivity screen = openMain(new Intent().putExtra("fragment", "message").putExtra("start_activity", "sendbird://channel-7"));
        assertTrue(drawerOpen(screen, R.id.msg_drawer));
        assertEquals(ChatMessageActivity.class.getName(), startedBy(screen));

        openMain(new Intent().putExtra("fragment", "voice"));
        assertEquals(VoiceActionbarActivity.class.getName(), startedBy(screen));
        host.closeAll();

        screen = openMain(new Intent().putExtra("fragment", "randomcall_start"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.drawer_layout).getVisibility());
    }

    @Test
    public void fiveLogoTapsOpenTheCreditScreen() {
        NewMainActivity screen = openMain(new Intent());
        for (int tap = 1; tap < 5; tap++) {
            screen.findViewById(R.id.action_bar_logo).performClick();
        }
        assertNull(startedBy(screen));
        screen.findViewById(R.id.action_bar_logo).performClick();
        Activity credits = host.settle(300);

        assertEquals(CreditActivity.class, credits.getClass());
        assertTrue(AppHost.texts(credits).contains(credits.getString(R.string.app_name) + " 1.0"));
    }

    @Test
    public void aNewerVersionOpensTheUpdateDialogOnce() {
        SpUtils.putString2("update_ver", "1.1");
        SpUtils.putBoolean2("update_confirm", false);
        openMain(new Intent());
        Intent dialog = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("force_update", dialog.getStringExtra("dialogType"));
        assertFalse(dialog.getBooleanExtra("forceUpdate", true));
        host.closeAll();

        openMain(new Intent());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        host.closeAll();

        SpUtils.putBoolean2("update_force", true);
        openMain(new Intent());
        assertTrue(shadowOf(AppHost.app()).getNextStartedActivity().getBooleanExtra("forceUpdate", false));
        host.closeAll();

        SpUtils.putString2("update_ver", "1.0");
        openMain(new Intent());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(SpUtils.getBoolean2("update_force"));
    }

    /** Opening the app during a free call brings the call's screen back to the front. */
    @Test
    public void aLaunchDuringACallGoesToTheCallScreen() {
        InZalraVelActivity call = CallUsers.dialAndAnswer(host, "821055501235", CallUsers.member("821055501236", "Friend"),
                "01055501236");
        NewMainActivity screen = openMain(new Intent());

        assertSame(call, host.settle(300));
        assertFalse(screen.isFinishing());
        CallUsers.hangUp();
    }

    @Test
    public void paidChannelSettingsComeFromTheServer() {
        user.country = "KR";
        openMain(new Intent());
        host.waitFor(() -> "KRW".equals(PcallState.getInstance().getCreditCurrency()), 3000);

        PcallState settings = PcallState.getInstance();
        assertEquals("KRW", settings.getCreditCurrency());
        assertEquals(0.05f, settings.getRubyCredit(), 0.0001f);
        assertEquals(55f, settings.getCreditExchangeRate(), 0.01f);
        assertEquals(20, settings.getPageSize());
        assertEquals(5, settings.getRubyOptions().length);
    }

    @Test
    public void messageDrawerListsTheChannelsAndItsUnreadTotalReachesTheBadge() throws Exception {
        SpUtils.putBoolean2("is_message", true);
        ChatService.join("sendbird://channel-1", MessageHelper.getInstance(AppHost.app()).getClientId(), "Me");
        ChatService.join("sendbird://channel-1", "friend-9", "Mina");
        ChatService.post("sendbird://channel-1", "friend-9", "hello", "");
        ChatService.post("sendbird://channel-1", "friend-9", "are you there?", "");

        NewMainActivity screen = openMain(new Intent());
        TextView badge = screen.findViewById(R.id.msg_count_txt);
        host.waitFor(() -> badge.getVisibility() == View.VISIBLE, 3000);

        assertEquals("2", badge.getText().toString());
        assertEquals(2, SpUtils.getInt2("unread_message_count"));

        screen.findViewById(R.id.msg_btn).performClick();
        assertTrue(drawerOpen(screen, R.id.msg_drawer));
        assertTrue(AppHost.texts(screen).containsAll(List.of("Mina", "are you there?")));
        ((ListView) screen.findViewById(R.id.channel_list_view)).performItemClick(null, 0, 0);
        assertEquals(ChatMessageActivity.class.getName(), startedBy(screen));
    }

    @Test
    public void drawerRowsOpenWhatTheyName() {
        SpUtils.putString2("credit", "$ 5.00");
        SpUtils.putInt2("missed_call_count", 3);
        NewMainActivity screen = openMain(new Intent());
        ListView rows = screen.findViewById(R.id.nav_layout).findViewById(R.id.list);
        assertEquals(7, rows.getCount());

        assertEquals("3", badge(rows, 2));

        // the friends tab alone has a search button, one however often it is picked
        Object[][] cases = {
                {1, SearchFragment.getInstance(), R.string.main_friend, 1},
                {1, SearchFragment.getInstance(), R.string.main_friend, 1},
                {2, RecentFragment.getInstance(), R.string.main_recent, 0},
                {3, KeypadFragment.getInstance(), R.string.premium_call, 0},
                {4, SettingsFragment.getInstance(), R.string.main_setting, 0},
        };
        for (Object[] c : cases) {
            screen.findViewById(R.id.nav_btn).performClick();
            rows.performItemClick(null, (Integer) c[0], c[0].hashCode());
            assertEquals(c[1], shownTab(screen));
            assertEquals(screen.getString((Integer) c[2]), title(screen));
            assertFalse(drawerOpen(screen, R.id.nav_drawer));
            assertEquals(c[3], ((ViewGroup) screen.findViewById(R.id.btn_area)).getChildCount());
        }
        assertEquals(0, SpUtils.getInt2("missed_call_count"));
        assertNull(badge(rows, 2));
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shownTab(screen));

        rows.performItemClick(null, 5, 5);
        assertEquals(RubyPurchaseActivity.class.getName(), startedBy(screen));
        rows.performItemClick(null, 6, 6);
        assertEquals(CreditRankingActivity.class.getName(), startedBy(screen));
        screen.findViewById(R.id.profile_edit_btn).performClick();
        assertEquals(SettingsProfileActivity.class.getName(), startedBy(screen));
        screen.findViewById(R.id.tutor_menu).performClick();
        assertEquals(TutorActivity.class.getName(), startedBy(screen));
        host.closeAll();

        // The credit screen finds no credit (each time it opens): the premium call row and the
        // settings' credit row go, and the rows after it move up by one; so on the next start.
        screen = openMain(new Intent().putExtra("fragment", "setting"));
        View creditRow = screen.findViewById(R.id.click_area);
        assertTrue(creditRow.isShown());
        for (int open = 0; open < 2; open++) {
            Activity credit = host.open(new Intent(AppHost.app(), PremiumCallCreditActivity.class));
            assertTrue(host.waitForRequests(3000));
            assertTrue(AppHost.texts(credit).contains(credit.getString(R.string.credit_none)));
            credit.finish();
        }
        assertFalse(creditRow.isShown());
        for (int start = 0; start < 2; start++) {
            if (start == 1) {
                host.closeAll();
                screen = openMain(new Intent());
            }
            rows = screen.findViewById(R.id.nav_layout).findViewById(R.id.list);
            assertEquals(6, rows.getCount());
            rows.performItemClick(null, 3, 3);
            assertEquals(SettingsFragment.getInstance(), shownTab(screen));
            rows.performItemClick(null, 4, 4);
            assertEquals(RubyPurchaseActivity.class.getName(), startedBy(screen));
            rows.performItemClick(null, 5, 5);
            assertEquals(CreditRankingActivity.class.getName(), startedBy(screen));
        }
    }

    /** The count badge of a drawer row, or null when it shows none. */
    private static String badge(ListView rows, int position) {
        TextView count = rows.getAdapter().getView(position, null, rows).findViewById(R.id.count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    @Test
    public void aMoveToRecentLinkLandsOnTheRecentTab() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zalravel://move?to=recent&detail=missed"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(UriActivity.class.getName(), target.activityInfo.name);

        host.open(view.setClassName(AppHost.app(), target.activityInfo.name));
        Activity screen = host.settle(1000);

        assertEquals(NewMainActivity.class, screen.getClass());
        assertEquals(RecentFragment.getInstance(), shownTab(screen));
        assertEquals(screen.getString(R.string.main_recent), title(screen));
        assertEquals("missed", screen.getIntent().getStringExtra("detail"));
    }
}
