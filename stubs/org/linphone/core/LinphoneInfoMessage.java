// Stand-in for the Linphone SDK's LinphoneInfoMessage (not served by any registry): the app only names it in
// LinphoneCoreListener callbacks, which the stand-in core never makes, so it has no members.
package org.linphone.core;

public interface LinphoneInfoMessage {
}
