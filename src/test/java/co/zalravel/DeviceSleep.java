package co.zalravel;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as a device runs it on threads other than the main one: the thread waits until
 * the clock the test runs on has moved on by that time. Robolectric moves the clock itself instead,
 * so a background loop that sleeps between posts to the UI thread spins and races the clock. Used
 * with {@code @Config(shadows = DeviceSleep.class)}.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long from = SystemClock.uptimeMillis();
        long until = from + millis;
        boolean interrupted = false;
        // a clock set back is the next test's: the thread belongs to a test that ended
        while (SystemClock.uptimeMillis() < until && SystemClock.uptimeMillis() >= from) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // SystemClock.sleep sleeps on through interrupts and keeps the interrupted state
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
