/*
 * Reports six usage counters kept in preferences to analytics, then zeroes them. Each counter goes
 * out as one event, all with the same category and action, a per-counter label, and the stored
 * count as the event value. Resetting after sending means each broadcast reports only the clicks
 * counted since the previous broadcast.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.SpUtils;

public class GAEventUpdateReceiver extends BroadcastReceiver {
    public static final String TAG = GAEventUpdateReceiver.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Google Analytics event counts sent!");


        AnalyticsTracker.getInstance().trackEvent("Main tab menu click count", "co.zalravel.ui.activity.MainActivity"
                , "Friend fragment click count", SpUtils.getInt2("friend_fragment_click_count"));
        AnalyticsTracker.getInstance().trackEvent("Main tab menu click count", "co.zalravel.ui.activity.MainActivity"
                , "Recent fragment click count", SpUtils.getInt2("recent_fragment_click_count"));
        AnalyticsTracker.getInstance().trackEvent("Main tab menu click count", "co.zalravel.ui.activity.MainActivity"
                , "Chatting fragment click count", SpUtils.getInt2("chatting_fragment_click_count"));
        // The keypad counter is read from "keypad_message_click_count". The reset below uses the
        // same key, so the two must stay in step if either is renamed.
        AnalyticsTracker.getInstance().trackEvent("Main tab menu click count", "co.zalravel.ui.activity.MainActivity"
                , "Keypad fragment click count", SpUtils.getInt2("keypad_message_click_count"));
        AnalyticsTracker.getInstance().trackEvent("Main tab menu click count", "co.zalravel.ui.activity.MainActivity"
                , "Setting fragment click count", SpUtils.getInt2("setting_fragment_click_count"));
        AnalyticsTracker.getInstance().trackEvent("Main tab menu click count", "co.zalravel.ui.activity.MainActivity"
                , "Voice button click count", SpUtils.getInt2("voice_button_click_count"));


        // The resets come after all six reads. Zeroing first would send zeros. Every key here must
        // match a key read above, or that counter is sent again on the next broadcast.
        SpUtils.putInt2("friend_fragment_click_count", 0);
        SpUtils.putInt2("recent_fragment_click_count", 0);
        SpUtils.putInt2("chatting_fragment_click_count", 0);
        SpUtils.putInt2("keypad_message_click_count", 0);
        SpUtils.putInt2("setting_fragment_click_count", 0);
        SpUtils.putInt2("voice_button_click_count", 0);

    }
}
