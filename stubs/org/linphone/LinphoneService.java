// Stand-in for the Linphone Android app's LinphoneService (the Linphone app is not served by any
// registry): the Android service that keeps the SIP stand-in running. onCreate makes
// LinphoneManager (and its core), after which isReady() is true and instance() returns it. On an
// incoming call it opens the activity set by setActivityToLaunchOnIncomingReceived. The static
// fields are the app's customised call flags.
package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import org.linphone.core.LinphoneCall;

public class LinphoneService extends Service {
    private static volatile LinphoneService instance;

    /** Set when a call gets connected; the app clears it. */
    public static volatile boolean flag_connected;
    /** The number (user part of the address) of the other party of the latest call. */
    public static volatile String currCallerName;
    /** A picture of the other party; the stand-in looks none up, so it is whatever the app sets. */
    public static volatile Bitmap currCallerPic;
    /** Cleared by the app when its call flow returns to idle. */
    private static volatile boolean ended_before_connected;

    private Class<? extends Activity> incomingReceivedActivity;
    private LinphoneCall incallIconCall;

    public static boolean isReady() {
        return instance != null;
    }

    /**
     * The running service, or null before it is ready.
     */
    public static LinphoneService instance() {
        return instance;
    }

    public static void setFlag_connected(boolean connected) {
        flag_connected = connected;
    }

    public static void setEnded_before_connected(boolean ended) {
        ended_before_connected = ended;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        this.incomingReceivedActivity = activity;
    }

    /**
     * Points the in-call status at currentCall, or back to idle when it is null. The stand-in
     * draws no status-bar icon.
     */
    public void refreshIncallIcon(LinphoneCall currentCall) {
        this.incallIconCall = currentCall;
    }

    /**
     * Told by LinphoneManager of every call state change, before the app's listeners.
     */
    void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingInit) {
            currCallerName = call.getRemoteAddress().getUserName();
        } else if (state == LinphoneCall.State.Connected) {
            flag_connected = true;
        }
        if (state == LinphoneCall.State.IncomingReceived && incomingReceivedActivity != null) {
            startActivity(new Intent().setClass(this, incomingReceivedActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());
    }
}
