// Stand-in for the other party of Linphone calls (the Linphone SDK is not served by any registry;
// this class is the stand-in's own, not an SDK class): the one entry a test uses to play the
// remote side on the stand-in LinphoneCore: call in, ring, answer, ask for a media update, hang
// up. Each change runs on the main looper after the changes asked for before it, and the core
// hands it to its listener there, as the app's own calls do.
package org.linphone.core;

public final class RemotePeer {

    private RemotePeer() {
    }

    /**
     * A call from the address from (e.g. "sip:alice@sip.example.org") comes in on core's first
     * account: the call is listed and goes to IncomingReceived. video tells whether the caller
     * offers video.
     *
     * @throws LinphoneCoreException when from is no SIP address or the core has no registered
     *                               account to receive the call
     */
    public static LinphoneCall incomingCall(final LinphoneCore core, String from, boolean video) throws LinphoneCoreException {
        LinphoneAddress remote = LinphoneAddress.parse(from);
        LinphoneProxyConfig cfg = core.getDefaultProxyConfig();
        if (cfg == null || cfg.state != LinphoneCore.RegistrationState.RegistrationOk) {
            throw new LinphoneCoreException("No registered account to receive a call");
        }
        final LinphoneCall call = new LinphoneCall(core, false, remote, LinphoneAddress.parse(cfg.getIdentity()),
                core.createCallParams(null));
        call.remoteParams = new LinphoneCallParams(video);
        core.post(new Runnable() {
            @Override
            public void run() {
                core.addCall(call);
                core.setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
            }
        });
        return call;
    }

    /**
     * The callee of an outgoing call rings: OutgoingProgress to OutgoingRinging.
     */
    public static void ring(final LinphoneCall call) {
        call.core.post(new Runnable() {
            @Override
            public void run() {
                if (call.state == LinphoneCall.State.OutgoingProgress) {
                    call.core.setCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
                }
            }
        });
    }

    /**
     * The callee answers an outgoing call that is still being set up, with the offered params:
     * Connected, then StreamsRunning.
     */
    public static void answer(final LinphoneCall call) {
        call.core.post(new Runnable() {
            @Override
            public void run() {
                if (!call.outgoing || (call.state != LinphoneCall.State.OutgoingProgress
                        && call.state != LinphoneCall.State.OutgoingRinging)) {
                    return;
                }
                call.remoteParams = call.getCurrentParamsCopy();
                call.core.setCallState(call, LinphoneCall.State.Connected, "Connected");
                call.core.setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
            }
        });
    }

    /**
     * The other party asks to change the running call, e.g. to add video: CallUpdatedByRemote,
     * until the app answers with LinphoneCore.acceptCallUpdate.
     */
    public static void update(final LinphoneCall call, final boolean video) {
        call.core.post(new Runnable() {
            @Override
            public void run() {
                if (call.state != LinphoneCall.State.StreamsRunning) {
                    return;
                }
                call.remoteParams = call.getCurrentParamsCopy();
                call.remoteParams.setVideoEnabled(video);
                call.core.setCallState(call, LinphoneCall.State.CallUpdatedByRemote, "Call updated by remote");
            }
        });
    }

    /**
     * The other party hangs up. An outgoing call it had not answered yet is declined (Error);
     * any other call ends (CallEnd). CallReleased follows.
     */
    public static void hangUp(final LinphoneCall call) {
        call.core.post(new Runnable() {
            @Override
            public void run() {
                if (call.isTerminated()) {
                    return;
                }
                boolean answered = call.state != LinphoneCall.State.OutgoingInit
                        && call.state != LinphoneCall.State.OutgoingProgress
                        && call.state != LinphoneCall.State.OutgoingRinging;
                if (call.outgoing && !answered) {
                    call.core.setCallState(call, LinphoneCall.State.Error, "Call declined");
                } else {
                    call.core.setCallState(call, LinphoneCall.State.CallEnd, "Call ended by remote");
                }
                call.core.setCallState(call, LinphoneCall.State.CallReleased, "Call released");
            }
        });
    }
}
