// Stand-in for the Facebook SDK 4.x's ProfileTracker (not served by any registry as a plain library): tracks
// from construction until stopTracking(); each change of the current Profile is told on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {

    private static final List<ProfileTracker> tracking = new CopyOnWriteArrayList<ProfileTracker>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ProfileTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        tracking.remove(this);
    }

    static void tell(final Profile oldProfile, final Profile currentProfile) {
        for (final ProfileTracker tracker : tracking) {
            tracker.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracking.contains(tracker)) {
                        tracker.onCurrentProfileChanged(oldProfile, currentProfile);
                    }
                }
            });
        }
    }
}
