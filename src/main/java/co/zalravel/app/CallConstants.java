package co.zalravel.app;

/**
 * States and events of the call flow that IncomingCallReceiver steps through. The application
 * keeps the current state (getBridgeState) and the last event (getPhoneState).
 */
public class CallConstants {

    /**
     * Where the call flow stands: idle, a bridge (free) call, a premium call, a cellular (PSTN)
     * call, or one of the steps between them.
     */
    public enum CallState {
        idle,
        impossible,
        preCheckConnection,
        preCheckConnectionToBridge,
        checkBridgeUser,
        checkConnectionToBridge,
        pendingBridge,
        pendingIdleBeforeBridge,
        idleBeforeBridge,
        bridge,
        bridgeToPstn,
        changeToPstn,
        changeToPstnRinging,
        changeToPstnOffhook,
        premium,
        pstnCall,
        pstnCheckConnection,
        pstnCallCheckConnection,
        pstnCallOffhook,
        pstnCallInCall,
        pstnRinging,
        pstnOffhook,
        pstnTryingWhenBeforeBridge,
        pstnTryingWhenBridge,
        videoCall,
        videoRinging,
        videoOffhook,
        videoCallOffhook
    }

    /**
     * What a broadcast reported. The code tells events apart, so the same event twice in a row
     * can be recognised and dropped.
     */
    public enum CallEvent {
        unknown(-1),
        newOutgoingCall(0),
        phoneStateRinging(1),
        phoneStateOffhook(2),
        phoneStateIdle(3),
        bridgeOngoing(4),
        bridgeEnd(5),
        connectionOk(6),
        connectionFail(7),
        premiumOutgoing(8),
        premiumOngoing(9),
        premiumEnd(10);

        private final int code;

        CallEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
