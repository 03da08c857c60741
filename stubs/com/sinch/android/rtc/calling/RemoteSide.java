// Stand-in entry for tests, not part of the Sinch SDK: plays the far end of the calls of the Sinch stand-in
// (the callee of CallClient.callPhoneNumber, or a caller ringing a started client). Each step reaches the
// app's listeners on the main thread, as the service's answers would.
//   RemoteSide.answer(callId)      the callee answers: onCallProgressing (if not yet rung), onCallEstablished
//   RemoteSide.hangup(callId)      the far end hangs up: HUNG_UP once established, DENIED before (outgoing),
//                                  CANCELED before (incoming)
//   RemoteSide.end(callId, cause)  the call ends for another cause, e.g. FAILURE or TIMEOUT
//   RemoteSide.call(from, to)      user "from" calls the started client of user "to": onIncomingCall
//   RemoteSide.tonesReceived(id)   the DTMF keys the far end heard
//   RemoteSide.find(id)            the call, as the service reports it to the app's backend (the backend
//                                  stand-in bills premium calls by it)
//   RemoteSide.placedCalls(user)   the calls user's started clients placed that go on (billed as they go)
package com.sinch.android.rtc.calling;

import java.util.ArrayList;
import java.util.List;

public final class RemoteSide {

    private RemoteSide() {
    }

    /** Returns false if there is no such call or it can no longer be answered. */
    public static boolean answer(String callId) {
        Call call = find(callId);
        return call != null && call.remoteAnswered();
    }

    /** Returns false if there is no such call or it has ended already. */
    public static boolean hangup(String callId) {
        Call call = find(callId);
        return call != null && call.remoteHungUp();
    }

    /** Returns false if there is no such call or it has ended already. */
    public static boolean end(String callId, CallEndCause cause) {
        Call call = find(callId);
        return call != null && call.end(cause);
    }

    /** Returns the new incoming call, or null when no started client belongs to toUserId. */
    public static Call call(String fromUserId, String toUserId) {
        for (int i = CallClient.LIVE.size() - 1; i >= 0; i--) {
            CallClient callClient = CallClient.LIVE.get(i);
            if (callClient.isStarted() && toUserId.equals(callClient.getLocalUserId())) {
                return callClient.incomingCall(fromUserId);
            }
        }
        return null;
    }

    /** Returns null if there is no such call. */
    public static String tonesReceived(String callId) {
        Call call = find(callId);
        return call == null ? null : call.getTonesSent();
    }

    /** The calls the started clients of userId placed that have not ended. */
    public static List<Call> placedCalls(String userId) {
        List<Call> placed = new ArrayList<Call>();
        for (CallClient callClient : CallClient.LIVE) {
            if (callClient.isStarted() && userId.equals(callClient.getLocalUserId())) {
                placed.addAll(callClient.placedCalls());
            }
        }
        return placed;
    }

    /** Returns null if there is no such call. */
    public static Call find(String callId) {
        for (CallClient callClient : CallClient.LIVE) {
            Call call = callClient.getCall(callId);
            if (call != null) {
                return call;
            }
        }
        return null;
    }
}
