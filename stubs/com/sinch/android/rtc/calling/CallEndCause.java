// Stand-in for the Sinch SDK's CallEndCause (not served by any registry): why a call ended; NONE while it has
// not.
package com.sinch.android.rtc.calling;

public enum CallEndCause {
    /** The call has not ended. */
    NONE,
    /** The callee declined (or the caller's side refused the call before it was answered). */
    DENIED,
    /** The call could not be set up, e.g. the client was not started. */
    FAILURE,
    /** Nobody answered in time. */
    TIMEOUT,
    /** One side hung up an established call. */
    HUNG_UP,
    /** The caller hung up before the call was answered. */
    CANCELED
}
