// Stand-in for the Linphone Android app's StatusFragment (the Linphone app is not served by any
// registry): the in-call status strip. It keeps the call and video state it is given; the
// stand-in has no layout for it.
package org.linphone;

import android.support.v4.app.Fragment;

import org.linphone.core.LinphoneCall;

public class StatusFragment extends Fragment {
    private LinphoneCall call;
    private boolean videoEnabled;

    public void refreshStatusItems(LinphoneCall call, boolean videoEnabled) {
        this.call = call;
        this.videoEnabled = videoEnabled;
    }
}
