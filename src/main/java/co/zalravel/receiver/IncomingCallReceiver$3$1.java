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

/**
 * Fills in the record's duration from the server reply, saves the record, then schedules the
 * recent-list refresh.
 */
class IncomingCallReceiver$3$1 implements Response.Listener<String> {
    final IncomingCallReceiver$3 this$1;

    IncomingCallReceiver$3$1(IncomingCallReceiver$3 task) {
        this$1 = task;
    }

    @Override
    public void onResponse(String response) {
        Log.d(IncomingCallReceiver.TAG, "res on API_PREMIUM_DURATION: " + response);
        Duration duration = new Gson().fromJson(response, Duration.class);
        // Retries at most five times, using the counter set by the task. Processing below
        // continues either way.
        if ((duration == null || duration.row == null) && this$1.retriesLeft-- > 0) {
            this$1.retry();
        }
        Call call = PremiumCallManager.getSinchHelper().getCall(this$1.callInfo.lastError);
        // The end time is in seconds and is scaled to milliseconds before the start is subtracted.
        // An end of 1,000 s is 1,000,000 ms, and minus a start of 999,500 ms that gives 500 ms.
        // The error listener falls back to this value.
        if (call != null) {
            this$1.callInfo.connectDuration = call.getDetails().getEndedTime() * 1000L - this$1.callInfo.startTime;
        }
        if (call != null) {
            CallDetails details = call.getDetails();
            if (details != null) {
                details.getEstablishedTime();
            }
        }
        // A zero server duration records 0 seconds. Fractional seconds are truncated, so 12.9
        // becomes 12.
        if (duration != null && duration.row != null && duration.row.duration != 0.0F) {
            this$1.record.duration = (int) duration.row.duration;
            // the server ended the call on timeout: open the recent calls dialog
            if ("TIMEOUT".equalsIgnoreCase(duration.row.last_event)) {
                Intent intent = new Intent(IncomingCallReceiver.app.getApplicationContext(), NewMainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("fragment", "recent_dialog");
                IncomingCallReceiver.app.getApplicationContext().startActivity(intent);
            }
        } else {
            this$1.record.duration = 0;
        }
        // The record is saved on every path before finish schedules the refresh.
        RecentCallDatabase.getInstance(IncomingCallReceiver.app).insertRecent(this$1.record);
        this$1.finish();
    }
}
