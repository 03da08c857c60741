// Stand-in for the Sinch SDK's CallClient (not served by any registry): places calls to phone numbers, keeps
// the calls of its SinchClient by id (ended ones too, so their details can still be read) and tells its
// listeners of incoming calls (made by RemoteSide) on the main thread.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.SinchClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallClient {

    /** The call clients of the clients not yet terminated, newest last; RemoteSide looks calls up here. */
    static final List<CallClient> LIVE = new CopyOnWriteArrayList<CallClient>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final SinchClient sinchClient;
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    private final List<CallClientListener> listeners = new CopyOnWriteArrayList<CallClientListener>();

    /** Made by the SinchClient it belongs to. */
    public CallClient(SinchClient sinchClient) {
        this.sinchClient = sinchClient;
        LIVE.add(this);
    }

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    public synchronized Call getCall(String callId) {
        return calls.get(callId);
    }

    /** The call rings at the far end after Call.SETUP_DELAY_MS, or fails then if this client is not started. */
    public Call callPhoneNumber(String phoneNumber) {
        Call call = new Call(this, phoneNumber, false);
        synchronized (this) {
            calls.put(call.getCallId(), call);
        }
        return call;
    }

    /** Called by SinchClient.terminate(): the calls not yet ended are hung up. */
    public void hangupAll() {
        LIVE.remove(this);
        List<Call> all;
        synchronized (this) {
            all = new ArrayList<Call>(calls.values());
        }
        for (Call call : all) {
            call.hangup();
        }
    }

    /** The calls placed here (callPhoneNumber) that have not ended. */
    synchronized List<Call> placedCalls() {
        List<Call> placed = new ArrayList<Call>();
        for (Call call : calls.values()) {
            if (!call.incoming && call.getDetails().getEndCause() == CallEndCause.NONE) {
                placed.add(call);
            }
        }
        return placed;
    }

    boolean isStarted() {
        return sinchClient.isStarted();
    }

    String getLocalUserId() {
        return sinchClient.getLocalUserId();
    }

    /** An incoming call from remoteUserId, made by RemoteSide. */
    Call incomingCall(String remoteUserId) {
        final Call call = new Call(this, remoteUserId, true);
        synchronized (this) {
            calls.put(call.getCallId(), call);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallClientListener listener : listeners) {
                    listener.onIncomingCall(CallClient.this, call);
                }
            }
        });
        return call;
    }
}
