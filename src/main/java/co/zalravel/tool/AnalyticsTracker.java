package co.zalravel.tool;

import co.zalravel.app.BridgeApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screen views and events to the app's Google Analytics tracker.
 */
public class AnalyticsTracker {
    public static final BridgeApplication app = BridgeApplication.getInstance();
    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    private static Tracker getTracker() {
        return app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
    }

    /**
     * Reports a view of the named screen. The name stays set on the tracker for later hits.
     */
    public static void trackScreen(String screenName) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackEvent(String category, String action, String label, long value) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Same as the four-argument trackEvent; used for totals such as call minutes.
     */
    public void trackEventWithValue(String category, String action, String label, long value) {
        trackEvent(category, action, label, value);
    }
}
