package co.zalravel.pcall;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.ChannelTabFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.PcallApi;
import server.Store;

/**
 * Users of the backend stand-in for the pcall tests, this phone signed in as one of them, and the
 * channel tabs hosted as the main screen hosts them.
 */
final class PcallUsers {

    private PcallUsers() {
    }

    /**
     * The pcall singletons as a new start of the app has them: each test runs in a new application,
     * as a new process would. PcallState stays the same object, as PcallHelper keeps it. The
     * channels earlier tests opened on the backend stand-in are closed.
     */
    static void freshProcess() {
        PcallApi.channels.clear();
        try {
            PcallState state = PcallState.getInstance();
            PcallState fresh = new PcallState();
            for (Field field : PcallState.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(state, field.get(fresh));
                }
            }
            for (Class<?> type : new Class<?>[] {CallStateMachine.class, PcallTimers.class, FriendRequestManager.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A member who finished sign-up with a profile picture, in country, holding rubies. */
    static Store.User member(String name, String country, int rubies) {
        Store.User user = Users.named(String.format("8210%08d", System.nanoTime() % 100000000), name);
        user.country = country;
        user.signedUp = true;
        user.ruby = rubies;
        user.images.add("images/" + user.id + ".jpg");
        user.imagesIcon.add("images/" + user.id + "_icon.jpg");
        return user;
    }

    /** This phone, signed in as user, as sign-up leaves the app's preferences. */
    static void signIn(Store.User user) {
        Users.signIn(user, user.country);
        SpUtils.putBoolean2("has_image0", true);
        SpUtils.putString2("image0_url", user.images.get(0));
        SpUtils.putInt2("user_ruby", user.ruby);
        SpUtils.putString2("sip_id", user.sipId);
        SpUtils.putString2("sip_password", user.sipPassword);
        SpUtils.putString2("sip_domain", Store.get().sipDomain);
    }

    /** The channel tabs in the main screen's container, in a support FragmentActivity. */
    static FragmentActivity channelTabs() {
        FragmentActivity activity = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.main_view);
        activity.setContentView(content);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_view, new ChannelTabFragment()).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    /** The texts of the dialog shown last, or none. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
