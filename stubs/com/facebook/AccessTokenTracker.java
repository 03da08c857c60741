// Stand-in for the Facebook SDK 4.x's AccessTokenTracker (not served by any registry as a plain library):
// tracks from construction until stopTracking(); each change of the current AccessToken is told on the main
// thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> tracking = new CopyOnWriteArrayList<AccessTokenTracker>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AccessTokenTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        tracking.remove(this);
    }

    static void tell(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        for (final AccessTokenTracker tracker : tracking) {
            tracker.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracking.contains(tracker)) {
                        tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                    }
                }
            });
        }
    }
}
