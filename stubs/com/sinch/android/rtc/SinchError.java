// Stand-in for the Sinch SDK's SinchError (not served by any registry): why a SinchClient failed to start.
package com.sinch.android.rtc;

public final class SinchError {

    private final String message;

    SinchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "SinchError: " + message;
    }
}
