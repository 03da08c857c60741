// Stand-in for the Sinch SDK's CallDetails (not served by any registry): when a call started, was established
// and ended (seconds since 1970, 0 until it happens), its duration and its end cause. The clock is the wall
// clock at first use moved on by SystemClock.elapsedRealtime(), so it keeps to the device's monotonic clock
// (and to Robolectric's, in tests).
package com.sinch.android.rtc.calling;

import android.os.SystemClock;

public class CallDetails {

    private static final long WALL_CLOCK_BASE = System.currentTimeMillis();
    private static final long ELAPSED_BASE = SystemClock.elapsedRealtime();

    private long startedTime;
    private long establishedTime;
    private long endedTime;
    private CallEndCause endCause = CallEndCause.NONE;

    CallDetails() {
        startedTime = now();
    }

    static long now() {
        return (WALL_CLOCK_BASE + SystemClock.elapsedRealtime() - ELAPSED_BASE) / 1000L;
    }

    synchronized void established() {
        establishedTime = now();
    }

    synchronized void ended(CallEndCause cause) {
        endedTime = now();
        endCause = cause;
    }

    public synchronized long getStartedTime() {
        return startedTime;
    }

    public synchronized long getEstablishedTime() {
        return establishedTime;
    }

    public synchronized long getEndedTime() {
        return endedTime;
    }

    public synchronized CallEndCause getEndCause() {
        return endCause;
    }

    /** Seconds from establishment to the end (or to now while the call lasts); 0 if never established. */
    public synchronized int getDuration() {
        if (establishedTime == 0) {
            return 0;
        }
        return (int) ((endedTime != 0 ? endedTime : now()) - establishedTime);
    }

    @Override
    public synchronized String toString() {
        return "CallDetails{started=" + startedTime + ", established=" + establishedTime + ", ended=" + endedTime
                + ", duration=" + getDuration() + ", endCause=" + endCause + "}";
    }
}
