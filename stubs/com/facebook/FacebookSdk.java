// Stand-in for the Facebook SDK 4.x's FacebookSdk (not served by any registry as a plain library): keeps the
// application context and the application id the other stand-in classes use. Nothing reaches Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
