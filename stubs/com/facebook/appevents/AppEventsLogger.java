// Stand-in for the Facebook SDK 4.x's AppEventsLogger (not served by any registry as a plain library): nothing
// is sent to Facebook; each event it is given is recorded in memory, and getLoggedEvents() lets a test read
// them ("activateApp <application id> <context class>", "deactivateApp ...").
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> loggedEvents = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        record("activateApp", context, applicationId);
    }

    public static void deactivateApp(Context context, String applicationId) {
        record("deactivateApp", context, applicationId);
    }

    /** For tests: the events recorded so far, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(loggedEvents);
    }

    private static synchronized void record(String event, Context context, String applicationId) {
        loggedEvents.add(event + " " + applicationId + " " + context.getClass().getName());
    }
}
