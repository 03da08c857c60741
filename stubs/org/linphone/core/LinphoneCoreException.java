// Stand-in for the Linphone SDK's LinphoneCoreException (not served by any registry): thrown when
// the stand-in core refuses an address or a call operation.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
