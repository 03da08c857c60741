// Stand-in for the old GCM client library's GCMRegistrar (com.google.android.gcm, not served by any registry).
// No Google service is reached. register() gives the app a registration id made from its package, a counter
// and a random part, kept in the app's preferences; unregister() forgets it. Each answer, and each push, is
// broadcast to the app as GCM does (to the app's package, for apps holding <package>.permission.C2D_MESSAGE),
// where the GCMBroadcastReceiver its manifest declares hands it to its push service.
// Stand-in entry for tests and for the backend stand-in:
//   GCMRegistrar.deliverMessage(context, data)   a push with these extras goes to the app's onMessage,
//                                                if the app is registered (returns whether it was sent)
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REGISTRATION_ID = "regId";
    private static final String PROPERTY_COUNTER = "registrationCounter";

    private static final SecureRandom random = new SecureRandom();

    private GCMRegistrar() {
    }

    /**
     * Keeps the registration id the app already has, or makes a new one; onRegistered gets it. Without a sender
     * id, onError gets INVALID_SENDER.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
            intent.putExtra(GCMBaseIntentService.EXTRA_ERROR, "INVALID_SENDER");
            deliver(context, intent);
            return;
        }
        String registrationId;
        synchronized (GCMRegistrar.class) {
            SharedPreferences preferences = getPreferences(context);
            registrationId = preferences.getString(PROPERTY_REGISTRATION_ID, "");
            if (registrationId.length() == 0) {
                int counter = preferences.getInt(PROPERTY_COUNTER, 0) + 1;
                registrationId = context.getPackageName() + ":" + counter + ":" + new BigInteger(64, random).toString(16);
                preferences.edit().putString(PROPERTY_REGISTRATION_ID, registrationId)
                        .putInt(PROPERTY_COUNTER, counter).commit();
            }
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        deliver(context, intent);
    }

    /** Forgets the registration id; onUnregistered gets the one given up. */
    public static void unregister(Context context) {
        String registrationId;
        synchronized (GCMRegistrar.class) {
            SharedPreferences preferences = getPreferences(context);
            registrationId = preferences.getString(PROPERTY_REGISTRATION_ID, "");
            preferences.edit().remove(PROPERTY_REGISTRATION_ID).commit();
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        deliver(context, intent);
    }

    /** The registration id, or "" when the app is not registered. */
    public static synchronized String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REGISTRATION_ID, "");
    }

    /**
     * Stand-in entry: a push with these extras, for the app's onMessage. Returns false, sending nothing,
     * when the app is not registered.
     */
    public static boolean deliverMessage(Context context, Bundle data) {
        if (getRegistrationId(context).length() == 0) {
            Log.w(TAG, "push dropped, not registered: " + data);
            return false;
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
        intent.putExtras(data);
        deliver(context, intent);
        return true;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");
    }
}
