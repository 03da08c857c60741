/*
 * Handles connectivity changes plus two custom alarm actions. For a registered user it does three
 * things: it pings the SIP servers when connectivity arrives (at most every 15 s), pings them on
 * the daily action if connected, and pings the socket on the hourly action. On every broadcast it
 * also schedules TrafficStatsReceiver with delay 0 and syncs the voice database on connectivity
 * changes. When the active network is not Wi-Fi and "free_to_regular_auto1" is set, it ends a
 * bridged call and stores that call's number on the application object.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import co.zalravel.api.SocketClient;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AlarmScheduler;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SmartCallLogger;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.voice.VoiceSync;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkReceiver.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    public static long lastPingTime = 0;
    public static long lastSocketCheckTime = 0;
    public static long lastDailyTime = 0;
    public static long lastEventTime = 0;
    /**
     * Incoming actions are compared against these exact strings, so alarms that fire this receiver
     * must use the same values.
     */
    public static String dailyPingAction = "co.zalravel.ACTION_DAILY_PING";
    public static String hourlySocketCheckAction = "co.zalravel.ACTION_HOURLY_SOCKET_CHECK";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if(action!=null) {
            Log.d(TAG, ""+action);
        }
        boolean registered = SpUtils.getBoolean2("is_registered");
        if (registered) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                // Both checks must agree: the helper must report a connection, and the broadcast
                // must not set EXTRA_NO_CONNECTIVITY.
                if (TelephonyAudioHelper.isNetworkConnected() && !intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                    if (app.isDebugBuild() && TelephonyAudioHelper.isWifiConnected()) {
                    }

                    // ping the servers at most once every 15 seconds
                    if (!app.hasValue("last_network_event_time")
                            || app.getLongValue("last_network_event_time") < SystemClock.elapsedRealtime() - 15 * 1000) {
                        // The throttle uses elapsedRealtime. Example: last stored at 100000 ms; an
                        // event at 110000 skips, because 100000 < 95000 is false. An event at
                        // 120000 pings, because 100000 < 105000.
                        ServerManager.pingSipServers();
                        app.putValue("last_network_event_time",
                                SystemClock.elapsedRealtime());
                        Log.d(TAG,"PhoneStateUtils.isMobileConnected() "+ TelephonyAudioHelper.isMobileDataConnected());

                    }
                }
            } else if (dailyPingAction.equals(action)) {
                if (TelephonyAudioHelper.isNetworkConnected()) {
                    ServerManager.pingSipServers();
                }
            } else if (hourlySocketCheckAction.equals(action)) {
                SocketClient.ping();
            }

        }

        // This runs for every broadcast, whether or not the user is registered and whatever the
        // action.
        AlarmScheduler.scheduleOnce(TrafficStatsReceiver.class, 0);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            VoiceSync.syncDatabase(context);
        }

        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. The null check sends that
        // case to the not-Wi-Fi branch.
        NetworkInfo wifi = con.getActiveNetworkInfo();

        if (wifi != null && wifi.getType() == ConnectivityManager.TYPE_WIFI) {
            SmartCallLogger.log( "\nWifi is Connected");

        } else {
            SmartCallLogger.log( "\nWifi is Disconnected");
            boolean _free_to_regular = SpUtils.getBoolean2("free_to_regular_auto1");
            if (_free_to_regular) {
                InZalraVelActivity activity = InZalraVelActivity.getInstance();
                if (activity != null) {

                    SmartCallLogger.log( "inZalraVelActivity.isPreviousWifi: " + activity.bridgeEnabled);
                    if (activity.bridgeEnabled) {
                        // The flag is cleared before ending the call, so later broadcasts skip
                        // this activity until the flag is set again.
                        activity.bridgeEnabled = false;
                        activity.endCallByUser();
                        String rawNumber = activity.standardNumber;
                        // The number is stored, and outgoingEnabled set, only when standardNumber
                        // is not null or empty.
                        if (!StringUtils.isEmptyOrNull(rawNumber)) {
                            app.outgoingEnabled = true;
                            app.lastPhoneNumber = rawNumber;
                        }
                    }
                }
            }
        }

    }
}
