/*
 * A Runnable that sends the stored params to "/call/duration/" through ApiClient2, with a success
 * listener and an error listener that both point back to this task. The success listener fills in
 * the record's duration, saves it and calls finish. finish posts a RecentListRefresh on
 * IncomingCallReceiver's main handler 200 ms later.
 */
package co.zalravel.receiver;

import co.zalravel.api.ApiClient2;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord3;

import java.util.Map;

class PremiumCallDurationTask implements Runnable {

    final IncomingCallReceiver receiver;

    final Map params;

    final CallInfo callInfo;

    final CallRecord3 record;

    /**
     * The retry budget starts at 5, and PremiumCallDurationListener decrements it when the
     * response has no row.
     */
    int retriesLeft;

    PremiumCallDurationTask(IncomingCallReceiver receiver, Map params, CallInfo callInfo, CallRecord3 record)
    {
        this.receiver = receiver;
        this.params = params;
        this.callInfo = callInfo;
        this.record = record;
        this.retriesLeft = 5;
    }

    @Override
    public void run()
    {
        ApiClient2.getInstance().request("/call/duration/", this.params, new PremiumCallDurationListener(this), new PremiumCallDurationErrorListener(this), true);
    }

    public void retry()
    {
    }

    public void finish()
    {
        // The 200 ms delay runs on IncomingCallReceiver's main handler, so the refresh happens on
        // that handler's thread after the database insert.
        IncomingCallReceiver.mainHandler.postDelayed(new RecentListRefresh(this), 200);
    }
}
