package co.zalravel.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.data.RecentCall;
import co.zalravel.database.RecentCallDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The recent tab of the main screen, hosted in a plain FragmentActivity the way the main screen
 * adds it, with the calls the app has recorded.
 */
class RecentTab {
    final AppHost host = new AppHost();
    ActivityController<FragmentActivity> main;

    /**
     * Starts with no recorded calls, no sponsored hot call (the application the tab holds may be an
     * earlier test's) and the phone idle (an earlier test's call is over).
     */
    RecentTab() {
        AppHost.startBackend();
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        RecentCallDatabase.getInstance(AppHost.app()).deleteAll();
        RecentFragment.app.setHotCallAddress(null);
    }

    /**
     * Stores a call as the app's call handling does, minutesAgo before noon today: the calls of a
     * test fall on one day, as the tab groups a number's calls by day.
     */
    void record(String name, String number, String clientId, String image, int minutesAgo, String type, String callType, int seconds) {
        RecentCall call = new RecentCall();
        call.name = name;
        call.number = number;
        call.clientId = clientId;
        call.image = image;
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        call.date = String.valueOf(noon.getTimeInMillis() - minutesAgo * 60000L);
        call.type = type;
        call.callType = callType;
        call.duration = seconds;
        RecentCallDatabase.getInstance(AppHost.app()).insertRecent(call);
    }

    ListView show() {
        main = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup();
        host.opened.add(main.get());
        main.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RecentFragment.getInstance()).commit();
        host.settle(300);
        return list();
    }

    ListView list() {
        return (ListView) main.get().findViewById(R.id.listview_recent_call);
    }

    /** The main screen goes behind another screen and comes back, as when that screen closes. */
    void coverAndReturn(Runnable meanwhile) {
        main.pause().stop();
        meanwhile.run();
        main.restart().resume();
        host.settle(200);
    }

    /** The call rows a list shows, top to bottom. */
    static List<View> rows(ListView list, int nameId) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(nameId) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    List<View> rows() {
        return rows(list(), R.id.txt_recent_call_name);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
