// Stand-in for the Linphone SDK's LinphoneCall (not served by any registry): one call on the
// stand-in core. Its state moves only through the core (the app's own calls) and through
// RemotePeer (the remote side); no media flows.
package org.linphone.core;

public class LinphoneCall {

    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
        StreamsRunning, Updating, CallUpdatedByRemote, Error, CallEnd, CallReleased
    }

    final LinphoneCore core;
    final boolean outgoing;
    final LinphoneAddress remoteAddress;
    State state = State.Idle;
    LinphoneCallParams currentParams;
    LinphoneCallParams remoteParams;
    private final LinphoneCallLog callLog;
    private final LinphoneCallStats audioStats = new LinphoneCallStats(this, false);
    private final LinphoneCallStats videoStats = new LinphoneCallStats(this, true);
    private boolean cameraEnabled;

    LinphoneCall(LinphoneCore core, boolean outgoing, LinphoneAddress remoteAddress, LinphoneAddress localAddress,
                 LinphoneCallParams params) {
        this.core = core;
        this.outgoing = outgoing;
        this.remoteAddress = remoteAddress;
        this.currentParams = params;
        this.callLog = new LinphoneCallLog(outgoing ? remoteAddress : localAddress);
    }

    /**
     * True once the call has ended (CallEnd, Error or CallReleased).
     */
    boolean isTerminated() {
        return state == State.CallEnd || state == State.Error || state == State.CallReleased;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return currentParams.copy();
    }

    /**
     * What the remote side offered or answered; null while it has not yet done either.
     */
    public LinphoneCallParams getRemoteParams() {
        return remoteParams;
    }

    public LinphoneCallStats getAudioStats() {
        return audioStats;
    }

    /**
     * Null unless the call currently carries video.
     */
    public LinphoneCallStats getVideoStats() {
        return currentParams.getVideoEnabled() ? videoStats : null;
    }

    public LinphoneCallLog getCallLog() {
        return callLog;
    }

    public void enableCamera(boolean enabled) {
        this.cameraEnabled = enabled;
    }
}
