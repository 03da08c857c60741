/*
 * Posts a random-call chat invitation notification, or else sets a flag that lets the next
 * broadcast post it. The post happens when "chatting_noti_flag" exists in preferences. It also
 * happens when the current hour equals the stored "key_rcall_noti_time" and the current minute is
 * within a short window. Tapping the notification opens NewMainActivity with the extra "fragment"
 * set to "dialog_activity".
 */
package co.zalravel.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.NewMainActivity;

import java.util.Calendar;

public class ChatReceiver extends BroadcastReceiver {
    public static final String TAG = ChatReceiver.class.getSimpleName();
    /**
     * The application singleton is captured when the class loads.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "random call notification sent");
        Calendar c = Calendar.getInstance();
        int defaultMinutes   = 5;
        int h = defaultMinutes;
        if (app.isDebugBuild()) {
            // The minute window starts at the top of the hour. By default it covers minutes 0 to
            // 5. Debug builds widen it by "key_rcall_noti_min": a stored 3 gives h = 8, so minutes
            // 0 to 8 qualify.
            h = SpUtils.getInt2("key_rcall_noti_min") + defaultMinutes;
        }
        // contains2 checks only that the key exists, not its value. After one miss the else branch
        // stores the key, and nothing in this file removes it, so later broadcasts post regardless
        // of the time.
        if (
                SpUtils.contains2("chatting_noti_flag")

                        ||
                        (
                                SpUtils.getInt2("key_rcall_noti_time") == c.getTime().getHours() &&
                                        h >= c.getTime().getMinutes()
                        )
                ) {

            Intent intentNotification = new Intent(app, NewMainActivity.class)
                    .putExtra("fragment", "dialog_activity")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentNotification = PendingIntent.getActivity(
                    app, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            // Vibration pattern: no initial delay, then four 200 ms pulses separated by 100 ms
            // pauses.
            long[] pattern = new long[]{
                    0,200,100,200,100,200,100,200
            };

            String messageFormat = StringUtils.getLocalizedString(R.string.fragment_random_call_noti_text);
            int rCallNotiHour = SpUtils.getInt2("key_rcall_noti_time");

            // Converts the 24-hour setting to 12-hour form for the message: 13 becomes 1 and 23
            // becomes 11. Values 0 through 12 pass through unchanged.
            if (rCallNotiHour > 12) {
                rCallNotiHour = rCallNotiHour - 12;
            }

            Notification noti = CallNotifications.buildNotificationSimple(
                    app,
                    app.getString(R.string.fragment_random_call_chatting),
                    String.format(messageFormat, rCallNotiHour),
                    String.format(messageFormat, rCallNotiHour),
                    R.drawable.ic_n_brdgcll_noti,
                    BitmapFactory.decodeResource(app.getResources(), R.drawable.zalravel_icon),
                    true, pattern, null, 0L, null, pendingIntentNotification,
                    81, false);


            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 81 matches the id given to the builder, so each new post replaces the previous
            // one instead of stacking.
            nm.notify(81, noti);

        }
        else {
            Log.d(TAG, "ignored noti call");

            SpUtils.putBoolean2("chatting_noti_flag", true);
        }
    }
}
