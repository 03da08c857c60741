// Stand-in for the Sinch SDK's entry point com.sinch.android.rtc.Sinch (not served by any registry): hands out
// the builder of a SinchClient. No Sinch service is reached; see SinchClient.
package com.sinch.android.rtc;

public final class Sinch {

    private Sinch() {
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
