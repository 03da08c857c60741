// Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics, not served by any
// registry): nothing is sent over the network. It hands out Trackers that keep the hits they are sent and
// keeps the activity starts and stops it is told of, so a test can read both.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Tracker> trackers = Collections.synchronizedList(new ArrayList<Tracker>());
    private final List<String> activityReports = Collections.synchronizedList(new ArrayList<String>());

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new application (as each Robolectric test has) gets a new one.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * Takes the tracking id from the configuration XML's {@code <string name="ga_trackingId">}, or the
     * resource's name when it has none.
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT && trackingId == null) {
                if (type == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
                type = parser.next();
            }
            parser.close();
        } catch (Exception e) {
            trackingId = null;
        }
        if (trackingId == null) {
            trackingId = context.getResources().getResourceEntryName(configResId);
        }
        return newTracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        activityReports.add("start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        activityReports.add("stop " + activity.getClass().getName());
    }

    /** For tests: the trackers made so far. */
    public List<Tracker> getTrackers() {
        synchronized (trackers) {
            return new ArrayList<Tracker>(trackers);
        }
    }

    /** For tests: "start <activity class>" and "stop <activity class>" in the order reported. */
    public List<String> getActivityReports() {
        synchronized (activityReports) {
            return new ArrayList<String>(activityReports);
        }
    }
}
