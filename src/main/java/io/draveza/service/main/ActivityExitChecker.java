package io.draveza.service.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Keeps the started activities. When the last one stops, a check is scheduled on the main thread
 * after DeviceInfo's check interval; if still no activity has started by then, the listener's
 * onTimeout is called. Starting an activity cancels a pending check.
 */
public class ActivityExitChecker {

    private final ArrayList<Activity> activities = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimeoutListener listener;

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            if (hasNoActivities()) {
                listener.onTimeout();
            }
        }
    };

    public ActivityExitChecker(TimeoutListener listener) {
        this.listener = listener;
    }

    public synchronized void addActivity(Activity activity) {
        handler.removeCallbacks(exitCheck);
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
        if (activities.isEmpty()) {
            handler.removeCallbacks(exitCheck);
            handler.postDelayed(exitCheck, DeviceInfo.getInstance().checkIntervalSeconds * 1000L);
        }
    }

    public synchronized boolean hasNoActivities() {
        return activities.isEmpty();
    }
}
