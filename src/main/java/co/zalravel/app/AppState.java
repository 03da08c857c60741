package co.zalravel.app;

/**
 * Another name for the call states of CallConstants. The states are the same objects, so they
 * compare equal with what BridgeApplication.getBridgeState() returns.
 */
public class AppState {

    public static class CallState {
        public static final CallConstants.CallState idle = CallConstants.CallState.idle;
        public static final CallConstants.CallState bridge = CallConstants.CallState.bridge;
        public static final CallConstants.CallState premium = CallConstants.CallState.premium;
    }
}
