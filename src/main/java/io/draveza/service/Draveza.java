package io.draveza.service;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import io.draveza.service.main.DravezaManager;

/**
 * The app's entry to the session recorder.
 */
public class Draveza {

    /**
     * Call from onStart. The first call, and the first after a session has timed out, starts a
     * session with the given key (an empty key falls back to the manifest's meta-data); later
     * calls add the activity to the running one.
     */
    public static void activityStart(Activity activity, String apiKey) {
        if (DravezaManager.getState() == 1) {
            DravezaManager.onStart(activity);
        } else {
            DravezaManager.initWithKey(activity, apiKey);
        }
    }

    /**
     * Call from onStop.
     */
    public static void activityStop(Activity activity) {
        DravezaManager.onActivityStop(activity);
    }

    /**
     * Records the pages of the pager as screens of their own.
     */
    public static void setViewPager(ViewPager viewPager) {
        DravezaManager.trackViewPager(viewPager);
    }
}
