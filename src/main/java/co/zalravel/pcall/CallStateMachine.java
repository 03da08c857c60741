/*
 * Tracks the pcall phone-call state as a singleton. dispatch takes a message code and picks a
 * transition from the state left by the last completed transition, then enterState runs that
 * state's side effects through PcallHelper, PcallState and PcallTimers. Leaving idle may start a
 * host or guest timeout and resets the PcallState timestamp. Returning to idle asks PcallHelper to
 * end the current channel and notify the end. The ended flag, set from outside, makes the next
 * incoming or outgoing message received while idle be dropped once instead of applied.
 */
package co.zalravel.pcall;

import android.os.Handler;
import android.os.Looper;

import co.zalravel.app.BridgeApplication;

public class CallStateMachine {
    public static final String TAG = CallStateMachine.class.getSimpleName();

    private final BridgeApplication app = BridgeApplication.getInstance();
    private static CallStateMachine instance;
    private Handler handler = new Handler(Looper.getMainLooper());

    private int state;
    private int previousState;

    /**
     * One-shot flag: when set, the next message 1 or 2 received while idle clears it and is not
     * applied.
     */
    private boolean ended;

    private CallStateMachine() {
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls still share one
     * object.
     */
    public static synchronized CallStateMachine getInstance() {
        if(instance == null) {
            instance = new CallStateMachine();
        }
        return instance;
    }

    // States: 0 idle, 1 off hook, 2 incoming. Messages: 0 end, 1 incoming, 2 outgoing.
    public void dispatch(int msg) {
        // Transitions are keyed on previousState, which only enterState updates. Example: idle
        // plus message 1 goes to state 2; a further 1 or 2 is then ignored until message 0 returns
        // it to idle. Pairs not listed here do nothing.
        switch (previousState) {
            case 0:
                switch (msg) {
                    case 1:
                        if (!ended) {
                            logTransition(msg);
                            state = 2;
                            enterState();
                        } else {
                            ended = false;
                            PcallHelper.logPcallMessage("isEnded: true", true);
                        }
                        break;
                    case 2:
                        if (!ended) {
                            logTransition(msg);
                            state = 1;
                            enterState();
                        } else {
                            ended = false;
                            PcallHelper.logPcallMessage("isEnded: true", true);
                        }
                        break;
                }
                break;
            case 2:
                switch (msg) {
                    case 0:
                        logTransition(msg);
                        state = 0;
                        enterState();
                        break;
                }
                break;
            case 1:
                switch (msg) {
                    case 0:
                        logTransition(msg);
                        state = 0;
                        enterState();
                        break;
                }
                break;
        }
    }

    private void logTransition(int msg) {
        PcallHelper.logPcall("\n----------------------------------------------");
        PcallHelper.logPcall("previousState: " + stateName(previousState));
        PcallHelper.logPcall("msg: " + messageName(msg));
    }

    private void enterState() {
        PcallHelper.logPcallMessage("currentState: " + stateName(state), true);
        PcallHelper.logPcall("----------------------------------------------");

        // Both non-idle states set the O flag and reset the timestamp to 0. They differ only in
        // the timeout name, and that timeout starts only when rubies are available.
        switch (state) {
            case 0:
                PcallHelper.endCurrentChannel("STATE_IDLE");
                PcallHelper.notifyPcallEnded();
                break;
            case 2:
                if (PcallState.getInstance().isRubiesAvailable()) PcallTimers.getInstance().startTimeout("host");
                PcallState.getInstance().setFlagO(true);
                PcallState.getInstance().setTimestamp(0L);
                break;
            case 1:
                if (PcallState.getInstance().isRubiesAvailable()) PcallTimers.getInstance().startTimeout("guest");
                PcallState.getInstance().setFlagO(true);
                PcallState.getInstance().setTimestamp(0L);
                break;
        }
        // Recording the new state last makes the next dispatch branch from it; after each applied
        // transition state and previousState are equal.
        previousState = state;
    }

    public boolean isIdle() {
        return state == 0;
    }

    /**
     * Does not clear ended, so a pending skip survives a reset.
     */
    public void reset() {
        state = 0;
        previousState = 0;
    }

    /**
     * Returns null for codes other than 0, 1 and 2.
     */
    public static String stateName(int state) {
        String name = null;
        switch (state) {
            case 0:
                name = "STATE_IDLE";
                break;
            case 2:
                name = "STATE_INCOMING";
                break;
            case 1:
                name = "STATE_OFF_HOOK";
                break;
        }
        return name;
    }

    private String messageName(int msg) {
        String name = null;
        switch (msg) {
            case 0:
                name = "MSG_END";
                break;
            case 1:
                name = "MSG_INCOMING";
                break;
            case 2:
                name = "MSG_OUTGOING";
                break;
        }
        return name;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

}
