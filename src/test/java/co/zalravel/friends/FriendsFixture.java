package co.zalravel.friends;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import co.zalravel.tool.SpUtils;

import org.robolectric.Robolectric;

import server.Store;

/** A signed-in user of the app, and the friends tab hosted on its own. */
class FriendsFixture {

    /** Makes the app signed in as the server's user with this number. */
    static Store.User signIn(String phone, String name) {
        Store.User me = Store.get().userFor(phone);
        me.name = name;
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("registered_phone", phone);
        SpUtils.putString2("user_name", name);
        SpUtils.putString2("user_country", "KR");
        SpUtils.putBoolean2("is_registered", true);
        return me;
    }

    /** A user of the app on the server, with a name. */
    static Store.User appUser(String phone, String name) {
        Store.User user = Store.get().userFor(phone);
        user.name = name;
        return user;
    }

    /** Shows the fragment in a plain activity. */
    static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }
}
