package co.zalravel.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.FreeRubyActivity;
import co.zalravel.ui.activity.FriendRubyInviteActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import server.PurchaseApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class FreeRubyTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    private ActivityController<FreeRubyActivity> open() {
        return AppHost.track(Robolectric.buildActivity(FreeRubyActivity.class,
                FreeRubyActivity.createIntent(AppHost.app(), null))).setup();
    }

    /** Taps "write a review" and confirms; the store page opens. */
    private static void review(FreeRubyActivity screen) {
        screen.findViewById(R.id.write_review_layout).findViewById(R.id.img_button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.postive).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=co.zalravel", store.getDataString());
    }

    /** Back from the store after this many milliseconds. */
    private static void backAfter(ActivityController<FreeRubyActivity> controller, long millis) {
        controller.pause().stop();
        SpUtils.putLong2("start_time_review", SpUtils.getLong2("start_time_review") - millis);
        controller.restart().start().resume();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag(FreeRubyActivity.TAG).stream().anyMatch(log -> message.equals(log.msg));
    }

    /**
     * Back from the store after ten seconds or more the server gives the review reward, once; back
     * sooner, nothing is asked.
     */
    @Test
    public void aReviewInTheStoreEarnsItsRubiesOnce() {
        Store.User user = Shopper.signIn("01090017031", "US");
        user.ruby = 4;
        ActivityController<FreeRubyActivity> controller = open();
        FreeRubyActivity screen = controller.get();
        TextView balance = (TextView) screen.findViewById(R.id.num_rubies);

        review(screen);
        backAfter(controller, 3000);
        assertTrue(logged("time not long enough"));
        assertFalse(SpUtils.contains2("start_time_review"));
        assertEquals(4, user.ruby);

        review(screen);
        backAfter(controller, 10000);
        assertTrue(host.waitFor(() -> String.valueOf(4 + PurchaseApi.REVIEW_REWARD).equals(balance.getText().toString()), 5000));
        assertEquals(4 + PurchaseApi.REVIEW_REWARD, user.ruby);

        review(screen);
        backAfter(controller, 60000);
        // the server refuses a second reward
        assertTrue(host.waitFor(() -> logged("Error, ruby not received"), 5000));
        assertEquals(4 + PurchaseApi.REVIEW_REWARD, user.ruby);
        assertEquals(String.valueOf(4 + PurchaseApi.REVIEW_REWARD), balance.getText().toString());
    }

    @Test
    public void inviteOutsideKoreaOpensTheSmsInviteScreen() {
        Shopper.signIn("01090017032", "US");
        host.hold(FriendRubyInviteActivity.class);
        FreeRubyActivity screen = (FreeRubyActivity) host.open(FreeRubyActivity.createIntent(AppHost.app(), null));
        screen.findViewById(R.id.invite_friend_layout).findViewById(R.id.img_button1).performClick();
        host.settle(200);
        assertTrue(host.started(FriendRubyInviteActivity.class));
    }

    /** In Korea the invitation goes out through KakaoTalk with a link of its own from the server. */
    @Test
    public void inviteInKoreaSharesAnInviteLinkThroughKakaoTalk() {
        Store.User user = Shopper.signIn("01090017033", "KR");
        FreeRubyActivity screen = open().get();
        screen.findViewById(R.id.invite_friend_layout).findViewById(R.id.img_button1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int sent = PurchaseApi.invites.size();
        dialog.findViewById(R.id.dialog_kakao_btn).performClick();

        // the share goes to another app, so only the main looper runs (the host opens the app's own screens)
        assertTrue(runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.kakao.talk", share.getComponent().getPackageName());
        PurchaseApi.Invite invite = PurchaseApi.invites.get(sent);
        assertEquals(user.id, invite.from);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(invite.permalink));
        assertFalse(dialog.isShowing());
    }

    private static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }
}
