// Stand-in for Google Play services' AdMob AdView (com.google.android.gms.ads, not served by any registry):
// ads are not rebuilt. A plain empty FrameLayout that keeps the last request it was asked to load and
// whether it is paused or destroyed, so a test can read them.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdRequest loadedRequest;
    private int loadCount;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        loadedRequest = adRequest;
        loadCount++;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }

    /** For tests: the request last given to loadAd, or null. */
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }

    /** For tests: how many times loadAd was called. */
    public int getLoadCount() {
        return loadCount;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
