package co.zalravel.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.SettingsFragment;

import org.robolectric.Robolectric;

import server.Store;

/**
 * A registered user for the settings tests, and the settings tab hosted as the main screen hosts
 * it (its shared instance in a container of a support FragmentActivity).
 */
final class SettingsHost {

    private SettingsHost() {
    }

    /**
     * The user as the server knows them and as SMS auth and sign-up leave the app's preferences.
     * Their SIP account is named by the number, as the settings tab reads it.
     */
    static Store.User signIn(String phone) {
        Store.User user = Store.get().userFor(phone);
        user.sipId = phone;
        Users.signIn(user, "US");
        SpUtils.putString2("sip_id", user.sipId);
        SpUtils.putString2("sip_password", user.sipPassword);
        SpUtils.putString2("sip_domain", Store.get().sipDomain);
        return user;
    }

    /**
     * Shows the settings tab in a content_view container as the main screen does, taking its shared
     * instance from any screen that held it before.
     */
    static FragmentActivity tab() {
        SettingsFragment tab = SettingsFragment.getInstance();
        release(tab);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content_view);
        activity.setContentView(content);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_view, tab).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    static void release(Fragment fragment) {
        FragmentManager manager = fragment.getFragmentManager();
        if (manager != null && fragment.isAdded()) {
            manager.beginTransaction().remove(fragment).commit();
            manager.executePendingTransactions();
        }
    }

    /** The screen the activity started last, or null. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
