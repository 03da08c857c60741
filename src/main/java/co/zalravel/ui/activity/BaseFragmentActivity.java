/*
 * Reports each screen's start and stop to the Draveza tracker while the application is in legacy
 * mode, and gives subclasses a one-second click debounce.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import co.zalravel.app.BridgeApplication;

import io.draveza.service.Draveza;

public class BaseFragmentActivity extends FragmentActivity {
    public static final String className = BaseFragmentActivity.class.getSimpleName();
    private boolean debouncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BridgeApplication bridgeApplication = BridgeApplication.getInstance();
        if (bridgeApplication.isLegacyMode()) {
            // Start and stop use the same legacy-mode check, so the tracker receives paired calls
            // as long as the mode does not change in between.
            Draveza.activityStart(this, bridgeApplication.getTrackerId());    // Draveza 화면추적 시작
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (BridgeApplication.getInstance().isLegacyMode()) {
            Draveza.activityStop(this);                                   // Draveza 화면추적 종료
        }
    }

    /**
     * Debounce Method to avoid repeated click within 1 Secs
     * @return If it's not a repeated touch within 1 second, return it false.
     */
    public boolean isClickLocked() {
        // The first call locks, schedules an unlock 1000 ms later on the current thread's looper,
        // and returns false; calls within that second return true. Example: calls at 0, 300 and
        // 1100 ms return false, true, false.
        if (!debouncing) {
            debouncing = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    debouncing = false;
                }
            }, 1000);
            return false;
        } else
            return debouncing;
    }
}
