// Stand-in for the Sinch SDK's SinchClient (not served by any registry). No Sinch service is reached: start()
// asks the app for registration credentials through SinchClientListener.onRegistrationCredentialsRequired, and
// the app's ClientRegistration.register(signature, sequence) starts the client (onClientStarted). Calls go
// through getCallClient(); the far end of every call is played by calling.RemoteSide. Listeners hear
// everything on the main thread.
package com.sinch.android.rtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sinch.android.rtc.calling.CallClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SinchClient {

    private static final String AREA = "SinchClient";

    private final String userId;
    private final String callerIdentifier;
    private final String applicationKey;
    private final String environmentHost;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SinchClientListener> listeners = new CopyOnWriteArrayList<SinchClientListener>();
    private final CallClient callClient;

    private boolean supportCalling = false;
    private boolean starting = false;
    private boolean started = false;
    private boolean terminated = false;

    SinchClient(SinchClientBuilder builder) {
        userId = builder.userId;
        callerIdentifier = builder.callerIdentifier;
        applicationKey = builder.applicationKey;
        environmentHost = builder.environmentHost;
        callClient = new CallClient(this);
    }

    public void setSupportCalling(boolean supportCalling) {
        this.supportCalling = supportCalling;
    }

    /**
     * The stand-in keeps no connection to a service: incoming calls from calling.RemoteSide reach every
     * started client, so there is nothing to listen on.
     */
    public void startListeningOnActiveConnection() {
        log(Log.DEBUG, "listening on active connection");
    }

    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    public CallClient getCallClient() {
        if (!supportCalling) {
            throw new IllegalStateException("calling is not supported: setSupportCalling(true) was not called");
        }
        return callClient;
    }

    public String getLocalUserId() {
        return userId;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Asks the listeners for registration credentials; the client is started once one of them registers.
     */
    public synchronized void start() {
        if (terminated) {
            throw new IllegalStateException("the client was terminated");
        }
        if (starting || started) {
            return;
        }
        starting = true;
        log(Log.INFO, "starting " + userId + " (caller id " + callerIdentifier + ") with key " + applicationKey + " at " + environmentHost);
        final ClientRegistration registration = new ClientRegistration(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : listeners) {
                    listener.onRegistrationCredentialsRequired(SinchClient.this, registration);
                }
            }
        });
    }

    /** From ClientRegistration.register. */
    synchronized void onRegistered(String signature, long sequence) {
        if (!starting || terminated) {
            return;
        }
        starting = false;
        if (signature == null || signature.length() == 0) {
            log(Log.ERROR, "registration of " + userId + " has no signature");
            final SinchError error = new SinchError("registration of " + userId + " has no signature");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SinchClientListener listener : listeners) {
                        listener.onClientFailed(SinchClient.this, error);
                    }
                }
            });
            return;
        }
        started = true;
        log(Log.INFO, "registered " + userId + " (sequence " + sequence + ")");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : listeners) {
                    listener.onClientStarted(SinchClient.this);
                }
            }
        });
    }

    /**
     * Stops the client for good; its calls that have not ended are hung up.
     */
    public void terminate() {
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
            starting = false;
            started = false;
        }
        callClient.hangupAll();
        log(Log.INFO, "terminated " + userId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : listeners) {
                    listener.onClientStopped(SinchClient.this);
                }
            }
        });
    }

    private void log(final int level, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SinchClientListener listener : listeners) {
                    listener.onLogMessage(level, AREA, message);
                }
            }
        });
    }
}
