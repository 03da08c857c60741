/*
 * On a contacts-change broadcast, reloads the application's favorites and then starts a
 * SyncManager sync, in that order.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.data.SyncManager;

public class ContactUpdateReceiver extends BroadcastReceiver {
    public static final String TAG = ContactUpdateReceiver.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "contacts update!");
        app.reloadFavorites();
        SyncManager.sync();
    }
}
