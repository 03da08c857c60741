/*
 * Binds to SinchService and forwards calls to its LocalBinder, giving callers login, logout, call
 * start, answer, hang-up and lookup. Binding starts in the constructor. When onServiceConnected
 * delivers the binder it is kept and the ConnectionListener hears onConnected; a disconnect clears
 * it again. Methods that check the binder do nothing before the connection, while startCall,
 * endCall, answerCall, getUserId and getCall need it to be present.
 */
package co.zalravel.premium;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

import com.sinch.android.rtc.calling.Call;

public class SinchConnection implements ServiceConnection {

    private static final String TAG = SinchConnection.class.getSimpleName();

    private SinchService.LocalBinder service;
    private ConnectionListener listener;
    public int connectionState = 0;

    /**
     * Binds through the application context, so the binding is not tied to the passed context,
     * which only names the service class. BIND_AUTO_CREATE creates the service if needed.
     */
    public SinchConnection(Context context) {
        Context appContext = BridgeApplication.getInstance().getApplicationContext();
        Intent i = new Intent(context, SinchService.class);
        appContext.bindService(i, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Set this before the connection completes: onConnected is only sent from onServiceConnected
     * and is not replayed for a late listener.
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.listener = connectionListener;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        Log.d(TAG, "PremiumCall onServiceConnected");
        // Ignores callbacks for other components before casting the binder.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            service = (SinchService.LocalBinder) binder;
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "PremiumCall onServiceDisconnected");
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            service = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    public void setSinchListener(SinchService.SinchStateListener listener) {
        if (service != null) {
            service.setListener(listener);
        }
    }

    public void login(String userId) {
        // Skips login when the Sinch client is already started, so a second login with another id
        // has no effect until logout.
        if (service != null && !service.isStarted()) {
            Log.d(TAG, "PremiumCall login number = " + userId);
            service.login(userId);
        }
    }

    public void logout() {
        if (service != null) {
            Log.d(TAG, "PremiumCall logout");
            service.logout();
        }
    }

    public void startCall(String phoneNumber, Context context, String numberTxt, String name) {
        Log.d(TAG, "PremiumCall startCall number = " + phoneNumber);
        Log.d("premium1", "start call for state: " + BridgeApplication.getInstance().getBridgeState());
        service.startCall(phoneNumber, context, numberTxt, name);
    }

    /**
     * Returns true when a call with this id exists and hangup was requested, and false when no
     * call is found.
     */
    public boolean endCall(String callId) {
        Log.d("premium1", "PremiumCall endCall callId = " + callId);
        Call call = service.getCall2(callId);
        Log.d("premium1", "call: " + call);
        if (call != null) {
            Log.d("premium1", "hangup");
            call.hangup();
            return true;
        } else {
            Log.d(TAG, "PremiumCall endCall : call is null");
            return false;
        }
    }

    public boolean answerCall(String callId) {
        Log.d(TAG, "PremiumCall answerCall callId = " + callId);
        Call call = service.getCall2(callId);
        if (call != null) {
            call.answer();
            return true;
        }
        return false;
    }

    public String getUserId() {
        return service.getUserId();
    }

    public Call getCall(String callId) {
        Log.d(TAG, "getCall for callId: " + callId);
        Call call = service.getCall2(callId);
        return call;
    }

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }
}
