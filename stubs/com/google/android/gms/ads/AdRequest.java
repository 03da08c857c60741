// Stand-in for Google Play services' AdMob AdRequest (com.google.android.gms.ads, not served by any
// registry): ads are not rebuilt; a request only keeps the test device ids its Builder was given.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {

    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        testDevices = Collections.unmodifiableList(new ArrayList<String>(builder.testDevices));
    }

    /** For tests: the ids given to Builder.addTestDevice. */
    public List<String> getTestDevices() {
        return testDevices;
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
