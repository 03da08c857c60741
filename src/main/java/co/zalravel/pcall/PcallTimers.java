/*
 * Schedules the Pcall's delayed actions on a single main-looper Handler held by one instance. Each
 * start method creates its runnable lazily and posts it once, and nothing reposts itself. The
 * matching stop removes any pending post and drops the runnable, so the next start builds a new
 * one.
 */
package co.zalravel.pcall;

import android.os.Handler;
import android.os.Looper;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;

/**
 * Main thread timers of a Pcall: the keep-alive ping, the ruby timeout and warning checks
 * and the free time that ends the Pcall when it runs out.
 */

public class PcallTimers {

    private static final BridgeApplication app = BridgeApplication.getInstance();
    private static PcallTimers instance = null;

    private Handler handler;

    private Runnable pingRunnable;
    private Runnable timeoutRunnable;
    private Runnable warningRunnable;
    private Runnable freeTimeRunnable;

    private PcallTimers() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized PcallTimers getInstance() {
        if (instance == null) {
            instance = new PcallTimers();
        }

        return instance;
    }

    public void startPing() {
        if (pingRunnable == null) {
            pingRunnable = new Runnable() {
                @Override
                public void run() {
                    PcallHelper.sendPing();
                }
            };
        }

        // The stored value is in seconds; for example 5 gives 5000 ms, and a stored 0 gives the 10
        // s default.
        int inter_ping = SpUtils.getInt2("pcall_ping_delay") * 1000;
        long delay = (inter_ping != 0) ? inter_ping : 10000L; // 10 secs
        handler.postDelayed(pingRunnable, delay);
    }

    public void stopPing() {
        if (pingRunnable != null) {
            handler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
    }

    /**
     * The id is captured only when the runnable is built; a later call made before stopTimeout
     * reuses the old runnable and the old id.
     */
    public void startTimeout(final String id) {
        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    PcallHelper.matchRuby(id);
                }
            };
        }

        handler.postDelayed(timeoutRunnable, 15000L); // 15 secs
    }

    public void stopTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * The same rule as startTimeout applies: the id is fixed at first creation until stopWarning
     * runs.
     */
    public void startWarning(final String id) {
        if (warningRunnable == null) {
            warningRunnable = new Runnable() {
                @Override
                public void run() {
                    PcallHelper.matchRuby(id);
                }
            };
        }

        handler.postDelayed(warningRunnable, 60000L); // 60 secs
    }

    public void stopWarning() {
        if (warningRunnable != null) {
            handler.removeCallbacks(warningRunnable);
            warningRunnable = null;
        }
    }

    /**
     * The out-of-rubies notice is broadcast at once; 30 s later the end notice goes out, flagP is
     * set, and the call, the current channel and the end notification follow in that order.
     * stopFreeTime before then cancels everything except the first notice.
     */
    public void startFreeTime() {
        PcallHelper.logPcallMessage("\nRubies fineshed. FreeTime started", true);
        PcallHelper.broadcastCallEvent(app.getString(R.string.fragment_chats_toast_end_ruby));

        if (freeTimeRunnable == null) {
            freeTimeRunnable = new Runnable() {
                @Override
                public void run() {
                    PcallHelper.broadcastCallEvent(app.getString(R.string.chat_private_no_ruby_end));
                    PcallState.getInstance().setFlagP(true);
                    PcallHelper.endPcall("freeTime delay");
                    PcallHelper.endCurrentChannel("freeTime delay");
                    PcallHelper.notifyPcallEnded();
                }
            };
        }

        handler.postDelayed(freeTimeRunnable, 30000L); // 30 secs
    }

    public void stopFreeTime() {
        if (freeTimeRunnable != null) {
            handler.removeCallbacks(freeTimeRunnable);
            freeTimeRunnable = null;
        }
    }
}
