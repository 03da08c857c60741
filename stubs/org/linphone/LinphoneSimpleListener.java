// Stand-in for the Linphone Android app's LinphoneSimpleListener (the Linphone app is not served
// by any registry): what a screen registered with LinphoneManager.addListener hears, on the main
// thread. Each nested interface is one kind of news; a listener gets the kinds it implements.
package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public interface LinphoneSimpleListener {

    interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
        void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
    }

    interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
        void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
    }

    /**
     * The stand-in core encrypts no media, so it never reports an encryption change.
     */
    interface LinphoneOnCallEncryptionChangedListener extends LinphoneSimpleListener {
        void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);
    }
}
