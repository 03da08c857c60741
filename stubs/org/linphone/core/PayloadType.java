// Stand-in for the Linphone SDK's PayloadType (not served by any registry): one audio codec the
// stand-in core lists, with its enabled flag.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    private final int rate;
    boolean enabled;

    PayloadType(String mime, int rate, boolean enabled) {
        this.mime = mime;
        this.rate = rate;
        this.enabled = enabled;
    }

    public String getMime() {
        return mime;
    }

    public int getRate() {
        return rate;
    }
}
