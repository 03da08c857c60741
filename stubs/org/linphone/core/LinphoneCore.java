// Stand-in for the Linphone SDK's LinphoneCore (not served by any registry): the SIP engine is
// not rebuilt. The stand-in keeps the accounts (proxy configs) with their registration state (and in
// its config file, from which a new core loads and registers them, as a device's core does) and
// the calls as objects whose state moves by the app's calls below and by RemotePeer, which plays
// the remote side. Every change is made on the main looper, in the order it was asked for, and
// handed to the core's listener there. No media, no network.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {

    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    /** Named by LinphoneCoreListener only; the stand-in core reports no global state. */
    public enum GlobalState {
    }

    /** Named by LinphoneCoreListener only; the stand-in core has no echo canceller. */
    public enum EcCalibratorStatus {
    }

    /** Named by LinphoneCoreListener only; the stand-in core uploads no logs. */
    public enum LogCollectionUploadState {
    }

    /** Named by LinphoneCoreListener only; the stand-in core has no remote provisioning. */
    public enum RemoteProvisioningState {
    }

    private final LinphoneCoreListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<LinphoneProxyConfig>();
    private final List<LinphoneCall> calls = new CopyOnWriteArrayList<LinphoneCall>();
    private final PayloadType[] audioCodecs = {
            new PayloadType("opus", 48000, true), new PayloadType("SILK", 24000, false),
            new PayloadType("SILK", 16000, false), new PayloadType("speex", 16000, true),
            new PayloadType("speex", 8000, true), new PayloadType("PCMU", 8000, true),
            new PayloadType("PCMA", 8000, true), new PayloadType("iLBC", 8000, false),
            new PayloadType("G722", 8000, false), new PayloadType("GSM", 8000, true)
    };
    private volatile boolean networkReachable = true;
    private volatile boolean micMuted;
    private volatile boolean speakerEnabled;
    private volatile boolean videoCaptureEnabled;
    private volatile boolean videoDisplayEnabled;
    private Object videoWindow;
    private Object previewWindow;
    private int videoDevice;

    /** The file the accounts are kept in (userConfig), or null to keep none. */
    private final File configFile;

    /** Loads the accounts kept in configFile and registers them, as a device's core does when it starts. */
    LinphoneCore(LinphoneCoreListener listener, String configFile) {
        this.listener = listener;
        this.configFile = configFile == null ? null : new File(configFile);
        if (this.configFile == null || !this.configFile.exists()) {
            return;
        }
        try {
            Properties kept = new Properties();
            try (Reader in = new FileReader(this.configFile)) {
                kept.load(in);
            }
            for (int i = 0; kept.getProperty("proxy_" + i + ".reg_identity") != null; i++) {
                LinphoneProxyConfig cfg = new LinphoneProxyConfig(kept.getProperty("proxy_" + i + ".reg_identity"),
                        kept.getProperty("proxy_" + i + ".passwd"));
                cfg.enableRegister("1".equals(kept.getProperty("proxy_" + i + ".reg_sendregister")));
                addProxyConfig(cfg);
            }
        } catch (IOException e) {
            android.util.Log.w("LinphoneCore", "accounts not loaded from " + configFile, e);
        }
    }

    /** Writes the accounts to configFile, for the next start. */
    void saveProxyConfigs() {
        if (configFile == null) {
            return;
        }
        Properties kept = new Properties();
        for (int i = 0; i < proxyConfigs.size(); i++) {
            LinphoneProxyConfig cfg = proxyConfigs.get(i);
            kept.setProperty("proxy_" + i + ".reg_identity", cfg.getIdentity());
            kept.setProperty("proxy_" + i + ".passwd", cfg.password == null ? "" : cfg.password);
            kept.setProperty("proxy_" + i + ".reg_sendregister", cfg.registerEnabled() ? "1" : "0");
        }
        try (Writer out = new FileWriter(configFile)) {
            kept.store(out, "SIP accounts of the stand-in core");
        } catch (IOException e) {
            android.util.Log.w("LinphoneCore", "accounts not saved to " + configFile, e);
        }
    }

    /**
     * Runs one change of the engine on the main looper, after the changes asked for before it.
     */
    void post(Runnable change) {
        mainHandler.post(change);
    }

    /**
     * Main looper only: moves the call to state and hands the change to the listener.
     */
    void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        if (state == LinphoneCall.State.CallReleased) {
            calls.remove(call);
        }
        listener.callState(this, call, state, message);
    }

    private void setRegistrationState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        listener.registrationState(this, cfg, state, message);
    }

    void addCall(LinphoneCall call) {
        calls.add(call);
    }

    /**
     * The account whose domain is the given one, or null.
     */
    LinphoneProxyConfig findProxyConfig(String domain) {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            if (cfg.getDomain() != null && cfg.getDomain().equals(domain)) {
                return cfg;
            }
        }
        return null;
    }

    // ---- accounts ----

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        cfg.core = this;
        proxyConfigs.add(cfg);
        saveProxyConfigs();
        if (cfg.registerEnabled()) {
            register(cfg);
        }
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        proxyConfigs.remove(cfg);
        saveProxyConfigs();
        if (cfg.registerEnabled()) {
            unregister(cfg);
        }
        cfg.core = null;
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    /**
     * The account used for outgoing calls: the first one added.
     */
    public LinphoneProxyConfig getDefaultProxyConfig() {
        return proxyConfigs.isEmpty() ? null : proxyConfigs.get(0);
    }

    /**
     * Registers every account whose registration is enabled again.
     */
    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            if (cfg.registerEnabled()) {
                register(cfg);
            }
        }
    }

    /**
     * Progress first, then Ok when the network is reachable and the account has a user, a domain
     * and a password, Failed otherwise.
     */
    void register(final LinphoneProxyConfig cfg) {
        post(new Runnable() {
            @Override
            public void run() {
                setRegistrationState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
                LinphoneAddress identity;
                try {
                    identity = LinphoneAddress.parse(cfg.getIdentity());
                } catch (LinphoneCoreException e) {
                    identity = null;
                }
                if (networkReachable && identity != null && identity.getUserName() != null
                        && cfg.password != null && !cfg.password.isEmpty()) {
                    setRegistrationState(cfg, RegistrationState.RegistrationOk, "Registration successful");
                } else {
                    setRegistrationState(cfg, RegistrationState.RegistrationFailed,
                            networkReachable ? "Unauthorized" : "Network unreachable");
                }
            }
        });
    }

    void unregister(final LinphoneProxyConfig cfg) {
        post(new Runnable() {
            @Override
            public void run() {
                if (cfg.state == RegistrationState.RegistrationOk || cfg.state == RegistrationState.RegistrationProgress) {
                    setRegistrationState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
                }
            }
        });
    }

    /**
     * Unreachable fails the accounts that were registered; reachable again registers them anew.
     */
    public void setNetworkReachable(boolean reachable) {
        boolean changed = networkReachable != reachable;
        networkReachable = reachable;
        if (!changed) {
            return;
        }
        if (reachable) {
            refreshRegisters();
            return;
        }
        for (final LinphoneProxyConfig cfg : proxyConfigs) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (cfg.state == RegistrationState.RegistrationOk) {
                        setRegistrationState(cfg, RegistrationState.RegistrationFailed, "Network unreachable");
                    }
                }
            });
        }
    }

    // ---- calls ----

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        if (call != null) {
            return call.getCurrentParamsCopy();
        }
        return new LinphoneCallParams(videoCaptureEnabled && videoDisplayEnabled);
    }

    /**
     * Calls to, through the account of its domain. The call is listed at once; OutgoingInit and
     * OutgoingProgress follow on the main looper, and the remote side (RemotePeer) rings, answers
     * or hangs up. Without a registered account for that domain the call ends in Error.
     */
    public LinphoneCall invite(LinphoneAddress to) {
        final LinphoneProxyConfig cfg = findProxyConfig(to.getDomain());
        LinphoneAddress local = null;
        if (cfg != null) {
            try {
                local = LinphoneAddress.parse(cfg.getIdentity());
            } catch (LinphoneCoreException e) {
                local = null;
            }
        }
        final LinphoneCall call = new LinphoneCall(this, true, to, local, createCallParams(null));
        calls.add(call);
        post(new Runnable() {
            @Override
            public void run() {
                setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
                if (cfg == null || cfg.state != RegistrationState.RegistrationOk || !networkReachable) {
                    setCallState(call, LinphoneCall.State.Error, "Service Unavailable");
                    setCallState(call, LinphoneCall.State.CallReleased, "Call released");
                } else {
                    setCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
                }
            }
        });
        return call;
    }

    /**
     * Answers a call that is ringing here (IncomingReceived): Connected, then StreamsRunning.
     */
    public void acceptCallWithParams(final LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call.outgoing || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("Call is not ringing here: " + call.state);
        }
        final LinphoneCallParams accepted = params.copy();
        post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.IncomingReceived) {
                    return;
                }
                accepted.setVideoEnabled(accepted.getVideoEnabled() && call.remoteParams.getVideoEnabled());
                call.currentParams = accepted;
                setCallState(call, LinphoneCall.State.Connected, "Connected");
                setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            }
        });
    }

    /**
     * Asks the remote side for new media params (e.g. adding video): Updating, then
     * StreamsRunning with the new params. The stand-in remote agrees.
     */
    public void updateCall(final LinphoneCall call, LinphoneCallParams params) {
        final LinphoneCallParams wanted = params == null ? call.getCurrentParamsCopy() : params.copy();
        post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.StreamsRunning) {
                    return;
                }
                setCallState(call, LinphoneCall.State.Updating, "Updating call");
                call.currentParams = wanted;
                setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            }
        });
    }

    /**
     * Answers the remote side's update (CallUpdatedByRemote) with params: video only when both
     * sides want it. Then StreamsRunning.
     */
    public void acceptCallUpdate(final LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call.state != LinphoneCall.State.CallUpdatedByRemote) {
            throw new LinphoneCoreException("No update from the remote side to accept: " + call.state);
        }
        final LinphoneCallParams accepted = params.copy();
        post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.CallUpdatedByRemote) {
                    return;
                }
                accepted.setVideoEnabled(accepted.getVideoEnabled() && call.remoteParams.getVideoEnabled());
                call.currentParams = accepted;
                setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            }
        });
    }

    /**
     * Hangs up (or declines) the call: CallEnd, then CallReleased.
     */
    public void terminateCall(final LinphoneCall call) {
        post(new Runnable() {
            @Override
            public void run() {
                if (call.isTerminated()) {
                    return;
                }
                setCallState(call, LinphoneCall.State.CallEnd, "Call terminated");
                setCallState(call, LinphoneCall.State.CallReleased, "Call released");
            }
        });
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : calls) {
            terminateCall(call);
        }
    }

    /**
     * The stand-in core makes no conferences.
     */
    public boolean isInConference() {
        return false;
    }

    public void terminateConference() {
    }

    /**
     * The newest call that is neither ringing here nor ended, or null.
     */
    public LinphoneCall getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            LinphoneCall call = calls.get(i);
            if (call.state != LinphoneCall.State.IncomingReceived && !call.isTerminated()) {
                return call;
            }
        }
        return null;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    // ---- audio and video settings (kept; no media is played) ----

    public void muteMic(boolean muted) {
        this.micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enabled) {
        this.speakerEnabled = enabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void enableVideo(boolean capture, boolean display) {
        this.videoCaptureEnabled = capture;
        this.videoDisplayEnabled = display;
    }

    public void setVideoWindow(Object window) {
        this.videoWindow = window;
    }

    public void setPreviewWindow(Object window) {
        this.previewWindow = window;
    }

    public void setVideoDevice(int id) {
        this.videoDevice = id;
    }

    public PayloadType[] getAudioCodecs() {
        return audioCodecs.clone();
    }

    public void enablePayloadType(PayloadType pt, boolean enable) {
        pt.enabled = enable;
    }

    // ---- engine setup: the stand-in has no event loop of its own, plays no sound, opens no TLS
    // connection and keeps no chat database, so these have nothing to act on ----

    public void iterate() {
    }

    public void setContext(Object context) {
    }

    public void setRing(String path) {
    }

    public void setRootCA(String path) {
    }

    public void setPlayFile(String path) {
    }

    public void setChatDatabasePath(String path) {
    }

    public void setCpuCount(int count) {
    }

    public void setUserAgent(String name, String version) {
    }
}
