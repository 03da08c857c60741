// Stand-in for the Sinch SDK's SinchClientBuilder (not served by any registry): collects the settings a
// SinchClient is built with.
package com.sinch.android.rtc;

import android.content.Context;

public final class SinchClientBuilder {

    Context context;
    String userId;
    String callerIdentifier;
    String applicationKey;
    String environmentHost;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder callerIdentifier(String callerIdentifier) {
        this.callerIdentifier = callerIdentifier;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        this.environmentHost = environmentHost;
        return this;
    }

    public SinchClient build() {
        if (context == null || userId == null || applicationKey == null) {
            throw new IllegalStateException("context, userId and applicationKey must be set");
        }
        return new SinchClient(this);
    }
}
