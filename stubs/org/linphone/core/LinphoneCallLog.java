// Stand-in for the Linphone SDK's LinphoneCallLog (not served by any registry): the record of a
// call; the app reads whom it went to.
package org.linphone.core;

public class LinphoneCallLog {
    private final LinphoneAddress to;

    LinphoneCallLog(LinphoneAddress to) {
        this.to = to;
    }

    public LinphoneAddress getTo() {
        return to;
    }
}
