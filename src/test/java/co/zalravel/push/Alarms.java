package co.zalravel.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.zalravel.AppHost;

import java.util.Objects;

import org.robolectric.shadows.ShadowAlarmManager;

/** The app's alarms, fired as AlarmManager does when they are due. */
final class Alarms {

    private Alarms() {
    }

    /** Fires the alarm set for this receiver with this action (null for none). */
    static void fire(Class<?> receiver, String action) throws PendingIntent.CanceledException {
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent().getClassName().equals(receiver.getName())
                    && Objects.equals(action, intent.getAction())) {
                alarm.operation.send();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName() + " " + action);
    }
}
