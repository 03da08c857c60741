// Stand-in for the Linphone Android app's LinphoneManager (the Linphone app is not served by any
// registry): owns the stand-in LinphoneCore that LinphoneService starts (its accounts kept in the
// app's files, .linphonerc), hands the core's call and registration news to LinphoneService and
// to the listeners added here (on the main thread), and carries the app's customised helpers
// (newOutgoingCall(number, name), setIsCallInProgress, changeStatusToOnline, ...).
package org.linphone;

import android.app.Activity;
import android.content.Context;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneManager implements LinphoneCoreListener {
    private static volatile LinphoneManager instance;
    // Screens add themselves before the service may have made the manager, so the list outlives it.
    private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();
    private static final List<Activity> proximitySensorActivities = new CopyOnWriteArrayList<Activity>();

    private final LinphoneCore lc;
    private volatile boolean callInProgress;
    private volatile boolean onThePhone;

    private LinphoneManager(Context context) throws LinphoneCoreException {
        lc = LinphoneCoreFactory.instance().createLinphoneCore(this, context.getFilesDir() + "/.linphonerc", null, null, context);
    }

    /**
     * Made once by LinphoneService.onCreate.
     */
    static synchronized void createAndStart(Context context) {
        if (instance == null) {
            try {
                instance = new LinphoneManager(context);
            } catch (LinphoneCoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Called by LinphoneService.onDestroy: the calls are hung up and the core is dropped.
     */
    static synchronized void destroy() {
        if (instance != null) {
            instance.lc.terminateAllCalls();
            instance = null;
        }
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static LinphoneManager getInstance() {
        LinphoneManager manager = instance;
        if (manager == null) {
            throw new IllegalStateException("LinphoneManager is made by LinphoneService: start the service first");
        }
        return manager;
    }

    public static LinphoneCore getLc() {
        return getInstance().lc;
    }

    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        LinphoneManager manager = instance;
        return manager == null ? null : manager.lc;
    }

    public static void addListener(LinphoneSimpleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(LinphoneSimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Records that activity wants the screen to go dark near the ear during a call; the stand-in
     * reads no sensor.
     */
    public static void startProximitySensorForActivity(Activity activity) {
        if (!proximitySensorActivities.contains(activity)) {
            proximitySensorActivities.add(activity);
        }
    }

    public static void stopProximitySensorForActivity(Activity activity) {
        proximitySensorActivities.remove(activity);
    }

    /**
     * Calls number at the domain of the first account, showing displayName for the callee.
     */
    public void newOutgoingCall(String number, String displayName) {
        LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
        LinphoneAddress to = LinphoneCoreFactory.instance().createLinphoneAddress(number,
                cfg == null ? null : cfg.getDomain(), displayName);
        lc.invite(to);
    }

    /**
     * False when the call is not ringing here any more.
     */
    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            lc.acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            return false;
        }
    }

    /**
     * Asks the remote side to add video to the current call.
     */
    public void addVideo() {
        LinphoneCall call = lc.getCurrentCall();
        if (call != null) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            params.setVideoEnabled(true);
            lc.updateCall(call, params);
        }
    }

    public boolean isCallInProgress() {
        return callInProgress;
    }

    public void setIsCallInProgress(boolean callInProgress) {
        this.callInProgress = callInProgress;
    }

    public void routeAudioToSpeaker() {
        lc.enableSpeaker(true);
    }

    public void routeAudioToReceiver() {
        lc.enableSpeaker(false);
    }

    /**
     * Presence shown to others: online.
     */
    public void changeStatusToOnline() {
        onThePhone = false;
    }

    /**
     * Presence shown to others: on the phone.
     */
    public void changeStatusToOnThePhone() {
        onThePhone = true;
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneService service = LinphoneService.instance();
        if (service != null) {
            service.onCallStateChanged(call, state, message);
        }
        for (LinphoneSimpleListener listener : listeners) {
            if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
                ((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
            }
        }
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        for (LinphoneSimpleListener listener : listeners) {
            if (listener instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
                ((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) listener).onRegistrationStateChanged(state);
            }
        }
    }
}
