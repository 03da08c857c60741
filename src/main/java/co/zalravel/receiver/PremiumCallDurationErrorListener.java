package co.zalravel.receiver;

import co.zalravel.database.RecentCallDatabase;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PremiumCallDurationErrorListener implements Response.ErrorListener {
    final PremiumCallDurationTask task;

    PremiumCallDurationErrorListener(PremiumCallDurationTask task) {
        this.task = task;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On a request error, uses the locally measured duration truncated to whole seconds, so
        // 12,900 ms gives 12.
        task.record.duration = (int) (task.callInfo.connectDuration / 1000L);
        RecentCallDatabase.getInstance(IncomingCallReceiver.app).insertRecent(task.record);
        task.finish();
    }
}
