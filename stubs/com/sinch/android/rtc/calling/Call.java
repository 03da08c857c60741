// Stand-in for the Sinch SDK's Call (not served by any registry). An outgoing call (CallClient.callPhoneNumber)
// rings at the far end SETUP_DELAY_MS after it is placed (onCallProgressing), or fails then if its client is not
// started; it is established when RemoteSide.answer is called, and ends on hangup() or on RemoteSide.hangup/end.
// An incoming call (RemoteSide.call) is established by answer(). Listeners hear each step on the main thread.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call {

    private static final String TAG = "SinchCall";

    /** How long the far end takes to ring after an outgoing call is placed. */
    public static final long SETUP_DELAY_MS = 1000L;

    private enum State { INITIATING, PROGRESSING, ESTABLISHED, ENDED }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String callId = UUID.randomUUID().toString();
    private final CallClient callClient;
    private final String remoteUserId;
    final boolean incoming;
    private final CallDetails details = new CallDetails();
    private final List<CallListener> listeners = new CopyOnWriteArrayList<CallListener>();
    private final StringBuilder tonesSent = new StringBuilder();
    private State state = State.INITIATING;

    private final Runnable setup = new Runnable() {
        @Override
        public void run() {
            if (callClient.isStarted()) {
                ringing();
            } else {
                end(CallEndCause.FAILURE);
            }
        }
    };

    Call(CallClient callClient, String remoteUserId, boolean incoming) {
        this.callClient = callClient;
        this.remoteUserId = remoteUserId;
        this.incoming = incoming;
        if (!incoming) {
            mainHandler.postDelayed(setup, SETUP_DELAY_MS);
        }
    }

    public String getCallId() {
        return callId;
    }

    public CallDetails getDetails() {
        return details;
    }

    /** The phone number an outgoing call goes to, or the user an incoming call comes from. */
    public String getRemoteUserId() {
        return remoteUserId;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    /** Answers an incoming call that is still ringing; anything else is ignored. */
    public void answer() {
        synchronized (this) {
            if (!incoming || state != State.INITIATING) {
                Log.w(TAG, "answer ignored for " + callId + " (" + state + ")");
                return;
            }
            state = State.ESTABLISHED;
        }
        details.established();
        notifyEstablished();
    }

    /**
     * Ends the call from this side: HUNG_UP once established, otherwise DENIED for an incoming call and
     * CANCELED for an outgoing one. Does nothing on an ended call.
     */
    public void hangup() {
        CallEndCause cause;
        synchronized (this) {
            if (state == State.ESTABLISHED) {
                cause = CallEndCause.HUNG_UP;
            } else {
                cause = incoming ? CallEndCause.DENIED : CallEndCause.CANCELED;
            }
        }
        end(cause);
    }

    /** Tones reach the far end only while the call is established. */
    public synchronized void sendDTMF(String keys) {
        if (state == State.ESTABLISHED) {
            tonesSent.append(keys);
        } else {
            Log.w(TAG, "DTMF " + keys + " not sent, call " + callId + " is " + state);
        }
    }

    /** The outgoing call rings at the far end. */
    void ringing() {
        synchronized (this) {
            if (state != State.INITIATING) {
                return;
            }
            state = State.PROGRESSING;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : listeners) {
                    listener.onCallProgressing(Call.this);
                }
            }
        });
    }

    /** The far end answers an outgoing call (ringing first if it had not yet). */
    boolean remoteAnswered() {
        synchronized (this) {
            if (incoming || state == State.ESTABLISHED || state == State.ENDED) {
                return false;
            }
        }
        mainHandler.removeCallbacks(setup);
        ringing();
        synchronized (this) {
            if (state != State.PROGRESSING) {
                return false;
            }
            state = State.ESTABLISHED;
        }
        details.established();
        notifyEstablished();
        return true;
    }

    /** The far end hangs up: HUNG_UP once established, DENIED for an outgoing call, CANCELED for an incoming one. */
    boolean remoteHungUp() {
        CallEndCause cause;
        synchronized (this) {
            if (state == State.ESTABLISHED) {
                cause = CallEndCause.HUNG_UP;
            } else {
                cause = incoming ? CallEndCause.CANCELED : CallEndCause.DENIED;
            }
        }
        return end(cause);
    }

    synchronized String getTonesSent() {
        return tonesSent.toString();
    }

    boolean end(CallEndCause cause) {
        synchronized (this) {
            if (state == State.ENDED) {
                return false;
            }
            state = State.ENDED;
        }
        mainHandler.removeCallbacks(setup);
        details.ended(cause);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : listeners) {
                    listener.onCallEnded(Call.this);
                }
            }
        });
        return true;
    }

    private void notifyEstablished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : listeners) {
                    listener.onCallEstablished(Call.this);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "Call{" + callId + (incoming ? " from " : " to ") + remoteUserId + ", " + state + "}";
    }
}
