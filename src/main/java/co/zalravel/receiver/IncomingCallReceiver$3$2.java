package co.zalravel.receiver;

import co.zalravel.database.RecentCallDatabase;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class IncomingCallReceiver$3$2 implements Response.ErrorListener {
    final IncomingCallReceiver$3 this$1;

    IncomingCallReceiver$3$2(IncomingCallReceiver$3 task) {
        this$1 = task;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On a request error, uses the locally measured duration truncated to whole seconds, so
        // 12,900 ms gives 12.
        this$1.record.duration = (int) (this$1.callInfo.connectDuration / 1000L);
        RecentCallDatabase.getInstance(IncomingCallReceiver.app).insertRecent(this$1.record);
        this$1.finish();
    }
}
