package co.zalravel.friends;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.fragment.SearchFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.robolectric.Robolectric;

/** Screens of the friends area hosted on their own, and what they show. */
class FriendsFixture {

    /** Shows the fragment in a plain activity, whose started screens the host opens. */
    static FragmentActivity host(AppHost host, Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        host.opened.add(activity);
        return activity;
    }

    /** The friends tab, pulled down to sync the phone book. */
    static FragmentActivity friendsTab(AppHost host) throws ReflectiveOperationException {
        FragmentActivity tab = host(host, SearchFragment.newInstance(null));
        pullToRefresh((SwipeRefreshLayout) tab.findViewById(R.id.search_refresh));
        return tab;
    }

    /**
     * Pulls the layout down to refresh. The layout tells its listener when its spinner animation
     * ends; Robolectric runs no view animation, so the listener is told here.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The shown view with this id that shows the name. */
    static View named(Activity activity, int nameId, String name) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.getId() == nameId && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("nothing shows " + name);
    }

    /** The part of a list row a user taps (rowId) around the view showing the name. */
    static View row(Activity activity, int rowId, int nameId, String name) {
        View view = named(activity, nameId, name);
        while (view.getId() != rowId) {
            view = (View) view.getParent();
        }
        return view;
    }
}
