package co.zalravel.tool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

/**
 * Alarm handler (can schedule once or repeating alarms)
 * - this class is responsible to use AlarmManager
 */
public class AlarmScheduler {

    public static final String TAG = AlarmScheduler.class.getSimpleName();

    /**
     * Both fields are resolved once when the class loads, so BridgeApplication.getInstance() must
     * already return the application by the first use of this class.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();
    public static final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Schedules single (non-repeating) alarm
     * register a timed event
     *
     * @param alarmClass - broadcast receiver that will be called when the alarm fires
     * @param time       - fire the alarm in this time span
     */
    public static void scheduleOnce(Class<?> alarmClass, long time) {
        // Uses request code 99, the same code cancelAlarm(Class) uses, so the two short forms
        // match each other.
        scheduleOnce(alarmClass, 99, time);
    }

    /**
     * Here interval is the PendingIntent request code, not a duration; time is the delay in
     * milliseconds from now.
     */
    public static void scheduleOnce(Class<?> alarmClass, int interval, long time) {
        Log.d(TAG, "alarmOnce");

        Intent alarmIntent = new Intent(app, alarmClass);
        // An alarm is identified by receiver class plus request code. Scheduling again with the
        // same pair replaces the earlier alarm, while a different code adds a separate one.
        PendingIntent sender = PendingIntent.getBroadcast(app, interval, alarmIntent, 0);

        // Elapsed realtime counts from boot including sleep, so wall-clock changes do not move the
        // alarm. WAKEUP wakes the device when it fires.
        long nowTime = SystemClock.elapsedRealtime();

        // Schedule the alarm!
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                nowTime + time,
                sender);
    }

    /**
     * Schedules repeating alarm
     * register a recurring event
     *
     * @param alarmClass - broadcast receiver that will be called when the alarm fires
     * @param interval   - this amount of time will be made between started alarms
     */
    public static void scheduleRepeating(Class<?> alarmClass, int id, long interval) {
        scheduleRepeating(alarmClass, id, interval, false);
    }

    /**
     * Schedules repeating alarm
     * register a recurring event
     *
     * @param alarmClass       - broadcast receiver that will be called when the alarm fires
     * @param interval         - this amount of time will be made between started alarms
     * @param fireAtBeginnning - if true, the first alarm fires right away instead of after one interval
     */
    public static void scheduleRepeating(Class<?> alarmClass, int id, long interval,
                                         boolean fireAtBeginnning) {
        Log.d(TAG, "alarmRepeat");

        Intent alarmIntent = new Intent(app, alarmClass);
        PendingIntent sender = PendingIntent.getBroadcast(app, id, alarmIntent, 0);

        // Example: now = 1000000 and interval = 60000 gives a first fire at 1060000, or at 1000000
        // when fireAtBeginnning is true.
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += fireAtBeginnning ? 0 : interval;

        // schedule repeating alarm
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstTime,
                interval,
                sender);
    }

    public static void scheduleInexactRepeating(Class<?> alarmClass, int id, long interval) {
        scheduleInexactRepeating(alarmClass, id, interval, false);
    }

    public static void scheduleInexactRepeating(Class<?> alarmClass, int id, long interval,
                                                boolean fireAtBeginnning) {
        Log.d(TAG, "alarmRepeatInexact");

        Intent alarmIntent = new Intent(app, alarmClass);
        PendingIntent sender = PendingIntent.getBroadcast(app, id, alarmIntent, 0);

        long firstTime = SystemClock.elapsedRealtime();
        firstTime += fireAtBeginnning ? 0 : interval;

        // schedule repeating alarm
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                firstTime,
                interval,
                sender);
    }

    /**
     * Cancels possible registered alarms
     *
     * @param alarmClass
     */
    public static void cancelAlarm(Class<?> alarmClass) {
        cancelAlarm(alarmClass, 99);
    }

    /**
     * id and alarmClass must match the ones used when scheduling, otherwise no registered alarm
     * matches and nothing is cancelled.
     */
    public static void cancelAlarm(Class<?> alarmClass, int id) {
        Log.d(TAG, "unregisterAlarm");

        Intent alarmIntent = new Intent(app, alarmClass);
        PendingIntent sender = PendingIntent.getBroadcast(app, id, alarmIntent, 0);

        // Cancel a pending alarm
        alarmManager.cancel(sender);
    }

}
