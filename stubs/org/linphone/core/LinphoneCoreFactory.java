// Stand-in for the Linphone SDK's LinphoneCoreFactory (not served by any registry): makes the
// stand-in cores and addresses; LinphoneCoreFactoryImpl does the work.
package org.linphone.core;

import android.content.Context;

public abstract class LinphoneCoreFactory {
    private static LinphoneCoreFactory instance;

    public static synchronized LinphoneCoreFactory instance() {
        if (instance == null) {
            instance = new LinphoneCoreFactoryImpl();
        }
        return instance;
    }

    public abstract void setDebugMode(boolean enable, String tag);

    public abstract LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                                    Object userdata, Context context) throws LinphoneCoreException;

    public abstract LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException;

    public abstract LinphoneAddress createLinphoneAddress(String username, String domain, String displayName);
}
