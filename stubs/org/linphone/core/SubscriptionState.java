// Stand-in for the Linphone SDK's SubscriptionState (not served by any registry): the app only names it in a
// LinphoneCoreListener callback, which the stand-in core never makes, so it has no values.
package org.linphone.core;

public enum SubscriptionState {
}
