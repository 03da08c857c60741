/*
 * Keeps the Linphone service running and lets callers run work once it is up. The broadcast
 * receiver starts the service when it gets the restart action. The two restartService methods
 * start the service themselves and, if it was not yet ready, hand the callback to a RestartWaiter
 * thread. That thread polls LinphoneService.isReady() and then runs the callback on the given
 * Handler or on a new thread.
 */
package co.zalravel.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.ChatUtils;

import org.linphone.LinphoneService;

public class LinphoneServiceRestarter extends BroadcastReceiver {
    public static final String TAG = LinphoneServiceRestarter.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LinphoneServiceRestart", "onReceive : " + intent.getAction());
        // Other actions are only logged, and the service is started only when it reports not
        // ready, so a broadcast while it runs does nothing more.
        if ("ACTION.RestartService".equals(intent.getAction())) {
            if (!LinphoneService.isReady()) {
                Intent intentStart = new Intent(Intent.ACTION_MAIN).setClass(context
                        , LinphoneService.class);
                context.startService(intentStart);
            }
        }
    }

    /**
     * When the service is already ready, the callback is posted straight to the handler; otherwise
     * it reaches that handler only after the waiter sees the service ready.
     */
    public static void restartService(Context context, Handler handler, Runnable r) {
        if (LinphoneService.isReady()) {
            if (r != null)
                handler.post(r);
        }
        else {
            Log.d(TAG, "restart linphone");
            context.startService(new Intent(Intent.ACTION_MAIN).setClass(BridgeApplication.getInstance(), LinphoneService.class));

            // when restartService used, perhaps you need to wait for linphone is launched.
            RestartWaiter sw = new RestartWaiter(handler, r);
            sw.start();
        }
    }

    /**
     * Same flow as the Handler variant, but the callback runs on a fresh background thread in both
     * paths.
     */
    public static void restartService(Context context, Runnable r) {
        if (LinphoneService.isReady()) {
            if (r != null)
                new Thread(r).start();
        }
        else {
            ChatUtils.logRCall(TAG, "\nrestart linphone");
            context.startService(new Intent(Intent.ACTION_MAIN).setClass(BridgeApplication.getInstance(), LinphoneService.class));

            // when restartService used, perhaps you need to wait for linphone is launched.
            RestartWaiter sw = new RestartWaiter(r);
            sw.start();
        }
    }

    private static class RestartWaiter extends Thread {

        Handler handler = null;
        Runnable runnable;

        public RestartWaiter(Runnable r) {
            runnable = r;
        }

        public RestartWaiter(Handler handler, Runnable r) {
            this.handler = handler;
            runnable = r;
        }

        /**
         * Polls every 30 ms with no time limit; an interrupt is logged and polling goes on, so the
         * callback runs only after isReady() turns true.
         */
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    Log.w(TAG, "waiting thread sleep() has been interrupted");
                }
            }
            if (runnable != null) {
                if (handler != null) {
                    handler.post(runnable);
                } else {
                    new Thread(runnable).start();
                }
            }
        }
    }
}
