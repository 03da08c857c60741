// Stand-in for the old GCM client library's GCMBroadcastReceiver (com.google.android.gcm, not served by any
// registry): the receiver the app's manifest declares for GCM's broadcasts (the C2DM RECEIVE and REGISTRATION
// actions). It hands each broadcast to the app's push service, <package>.GCMIntentService, which it starts.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}
