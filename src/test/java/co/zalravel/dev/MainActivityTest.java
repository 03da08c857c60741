package co.zalravel.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.MainActivity;
import co.zalravel.ui.activity.SearchActivity;
import co.zalravel.ui.fragment.ChannelListFragment;
import co.zalravel.ui.fragment.ChatFragment;
import co.zalravel.ui.fragment.KeypadFragment;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.fragment.SearchFragment;
import co.zalravel.ui.fragment.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

/** The older main screen: its six tab pages, the tab bar and the screens its top bar opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        Store.User user = Store.get().userFor("821055507101");
        user.signedUp = true;
        SpUtils.putString2("hashkey", user.hashkey);
        SpUtils.putString2("client_id", String.valueOf(user.id));
        SpUtils.putBoolean2("is_registered", true);
    }

    @After
    public void tearDown() {
        host.closeAll();
    }

    @Test
    public void opensWithItsTabsAndTheTabBarSwitchesPages() {
        MainActivity main = (MainActivity) host.open(new Intent(AppHost.app(), MainActivity.class));
        host.settle(500);
        ViewPager pager = main.findViewById(R.id.pager);

        Class<?>[] pages = {SearchFragment.class, RecentFragment.class, ChatFragment.class, KeypadFragment.class,
                SettingsFragment.class, ChannelListFragment.class};
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getClass());
        }
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_friend_bottom_bar).getVisibility());

        int[][] tabs = {{R.id.layout_recent, 1}, {R.id.layout_message, 5}, {R.id.layout_setting, 4}, {R.id.layout_friend, 0}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            assertEquals(tab[1], pager.getCurrentItem());
        }
        // the keypad page hides the tab bar; its title goes back to the page before
        main.findViewById(R.id.floating_keypad_btn).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        main.findViewById(R.id.keypad_title_layout).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());

        main.findViewById(R.id.search_layout).performClick();
        Activity search = host.settle(500);
        assertEquals(SearchActivity.class, search.getClass());
        search.finish();
        main.findViewById(R.id.settings_layout).performClick();
        Activity settings = host.settle(500);
        assertEquals(co.zalravel.dev.deprecated.SettingsActivity.class, settings.getClass());
        assertTrue(AppHost.texts(settings).contains(settings.getString(R.string.main_setting)));
    }
}
