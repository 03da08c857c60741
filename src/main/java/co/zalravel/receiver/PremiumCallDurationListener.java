/*
 * Handles the server response to the call-duration request. It parses the body with Gson into a
 * Duration. If a Sinch call is found for the task, it computes connectDuration from that call's
 * end time. It then sets the record's duration from the response, or 0 when the response has none,
 * and opens the recent-call dialog when the last event is TIMEOUT. Finally it stores the record in
 * the recent-call database and calls the task's finish, which schedules a list refresh.
 */
package co.zalravel.receiver;

import android.content.Intent;
import android.util.Log;

import co.zalravel.data.model.Duration;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.ui.activity.NewMainActivity;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallDetails;

class PremiumCallDurationListener implements Response.Listener<String> {
    final PremiumCallDurationTask task;

    PremiumCallDurationListener(PremiumCallDurationTask task) {
        this.task = task;
    }

    @Override
    public void onResponse(String response) {
        Log.d(IncomingCallReceiver.TAG, "res on API_PREMIUM_DURATION: " + response);
        Duration duration = new Gson().fromJson(response, Duration.class);
        // The counter is decremented only when the response has no row, because the &&
        // short-circuits. Starting from 5, at most five retries are requested; after that the
        // condition is false.
        if ((duration == null || duration.row == null) && task.retriesLeft-- > 0) {
            task.retry();
        }
        // The Sinch call is looked up with callInfo.lastError as the key. A null result skips the
        // connectDuration update.
        Call call = PremiumCallManager.getSinchHelper().getCall(task.callInfo.lastError);
        if (call != null) {
            // The ended time is multiplied by 1000 before startTime is subtracted. For example,
            // 1000 and 990000 give 10000.
            task.callInfo.connectDuration = call.getDetails().getEndedTime() * 1000L - task.callInfo.startTime;
        }
        if (call != null) {
            CallDetails details = call.getDetails();
            if (details != null) {
                details.getEstablishedTime();
            }
        }
        if (duration != null && duration.row != null && duration.row.duration != 0.0F) {
            // The float duration is truncated toward zero: 12.9 is stored as 12. A row with
            // duration 0.0 takes the else branch and stores 0.
            task.record.duration = (int) duration.row.duration;
            // the server ended the call on timeout: open the recent calls dialog
            if ("TIMEOUT".equalsIgnoreCase(duration.row.last_event)) {
                // NEW_TASK is needed because the application context is not an activity.
                // REORDER_TO_FRONT brings an existing NewMainActivity forward rather than stacking
                // a new one.
                Intent intent = new Intent(IncomingCallReceiver.app.getApplicationContext(), NewMainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fragment", "recent_dialog");
                IncomingCallReceiver.app.getApplicationContext().startActivity(intent);
            }
        } else {
            task.record.duration = 0;
        }
        // The record is inserted in both branches, before finish schedules the refresh, so the
        // refreshed list can include it.
        RecentCallDatabase.getInstance(IncomingCallReceiver.app).insertRecent(task.record);
        task.finish();
    }
}
