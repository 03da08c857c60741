// Stand-in for the Linphone SDK's LinphoneCoreFactoryImpl (not served by any registry): a core
// here is the stand-in engine of LinphoneCore (of the config files, it keeps only its accounts, in
// userConfig), and debug mode turns the debug output of org.linphone.mediastream.Log on or off.
package org.linphone.core;

import android.content.Context;

import org.linphone.mediastream.Log;

public class LinphoneCoreFactoryImpl extends LinphoneCoreFactory {

    @Override
    public void setDebugMode(boolean enable, String tag) {
        Log.setDebug(enable, tag);
    }

    @Override
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                           Object userdata, Context context) throws LinphoneCoreException {
        if (listener == null) {
            throw new LinphoneCoreException("A core needs a listener");
        }
        return new LinphoneCore(listener, userConfig);
    }

    @Override
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    @Override
    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        return new LinphoneAddress(username, domain, displayName);
    }
}
