// Stand-in for the Sinch SDK's CallClientListener (not served by any registry): an incoming call, told on the
// main thread.
package com.sinch.android.rtc.calling;

public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call incomingCall);
}
