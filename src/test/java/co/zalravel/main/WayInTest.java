package co.zalravel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.CountrySearchActivity;
import co.zalravel.ui.activity.CreditRankingActivity;
import co.zalravel.ui.activity.LaunchActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RegisterIntroActivity;
import co.zalravel.ui.activity.RegisterSmsAuthActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/**
 * The ways in from the first screen, by touch, on a phone of 360 by 740 dp drawn as Android draws
 * it: each control the screens' code uses is shown with a size, inside the screen, and a touch on
 * its middle reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class WayInTest {
    private final AppHost host = new AppHost().showWindows();

    @After
    public void tearDown() {
        host.closeAll();
    }

    /** Fails unless each view is shown, with a size, wholly inside its window. */
    private static void fits(Activity screen, int... ids) {
        for (int id : ids) {
            fits(screen.findViewById(id));
        }
    }

    private static void fits(View view) {
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        assertTrue(name + " is shown", view.isShown());
        Rect seen = new Rect();
        View window = view.getRootView();
        assertTrue(name + " has a size and is on the screen", view.getGlobalVisibleRect(seen)
                && seen.width() == view.getWidth() && seen.height() == view.getHeight()
                && seen.right <= window.getWidth() && seen.bottom <= window.getHeight());
    }

    /** Touches the middle of the view through its window, as a finger does; returns the screen then shown. */
    private Activity touch(View view) {
        fits(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        Activity shown = host.settle(1000);
        AppHost.drawFrames(shown, 500);
        return shown;
    }

    private Activity touch(Activity screen, int id) {
        return touch(screen.findViewById(id));
    }

    /** Opens the navigation drawer by touch; returns its menu's row. */
    private View menuRow(Activity main, int row) {
        touch(main, R.id.nav_btn);
        ListView menu = (ListView) main.findViewById(R.id.nav_drawer).findViewById(R.id.list);
        return menu.getChildAt(row - menu.getFirstVisiblePosition());
    }

    @Test
    public void eachWayInIsSeenAndReachedByTouch() {
        AppHost.startBackend();
        host.launch(LaunchActivity.class);
        Activity intro = host.settle(1500);
        assertEquals(RegisterIntroActivity.class, intro.getClass());
        fits(intro, R.id.agreement_txt, R.id.privacy_txt, R.id.facebook_btn);
        Activity sms = touch(intro, R.id.signup_btn);
        assertEquals(RegisterSmsAuthActivity.class, sms.getClass());
        fits(sms, R.id.et_signup_phone, R.id.btn_signup_auth, R.id.et_sign_confirm, R.id.code_btn, R.id.request_again_txt);
        Activity countries = touch(sms, R.id.country_layout);
        assertEquals(CountrySearchActivity.class, countries.getClass());
        fits(countries, R.id.back_img, R.id.search_bar, R.id.list_view);

        // a registered user's launch
        Users.signIn(Store.get().userFor("821055501299"), "KR").signedUp = true;
        SpUtils.putBoolean2("has_image0", true);
        host.launch(LaunchActivity.class);
        Activity main = host.settle(3000);
        assertEquals(NewMainActivity.class, main.getClass());
        AppHost.drawFrames(main, 500);
        fits(main, R.id.local, R.id.global, R.id.all, R.id.eng_mid_item, R.id.random_item, R.id.add_channel_btn);
        touch(main, R.id.add_channel_btn);
        Dialog channel = ShadowDialog.getLatestDialog();
        fits(channel.findViewById(R.id.edit_text));
        touch(channel.findViewById(R.id.positive));
        channel.dismiss();
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        // the drawer's rows: the friends, recent, premium call and settings tabs, then two screens
        int[][] shows = {{R.id.search_input, R.id.search_list}, {R.id.listview_recent_call},
            {R.id.country_selector_layout, R.id.et_number, R.id.layout_keypad1, R.id.layout_keypad_sharp, R.id.premium_call_layout},
            {R.id.row_setting_firstmenu_layout}};
        Class<?>[] opens = {RubyPurchaseActivity.class, CreditRankingActivity.class};
        int[] opensShow = {R.id.img_button1, R.id.ranking_listview};
        for (int row = 1; row <= shows.length + opens.length; row++) {
            Activity shown = touch(menuRow(main, row));
            if (row <= shows.length) {
                assertEquals(main, shown);
                fits(main, shows[row - 1]);
                // the tab's bar leads back to the main view
                touch(main.findViewById(R.id.content_action_bar).findViewById(R.id.back_btn));
            } else {
                assertEquals(opens[row - shows.length - 1], shown.getClass());
                fits(shown, opensShow[row - shows.length - 1]);
                shown.onBackPressed();
                host.settle(500);
            }
        }
        // the keypad takes a touched digit
        touch(menuRow(main, 3));
        touch(main, R.id.layout_keypad5);
        assertEquals("5", ((TextView) main.findViewById(R.id.et_number)).getText().toString());
        touch(main.findViewById(R.id.content_action_bar).findViewById(R.id.back_btn));
        touch(main, R.id.msg_btn);
        assertTrue(drawers.isDrawerOpen(main.findViewById(R.id.msg_drawer)));
    }
}
