/*
 * Whenever a broadcast arrives and is_registered is set, samples this app's UID byte counters and
 * stores the change since the previous sample in BridgeDatabase. The previous counts and network
 * type live in static fields, so they carry across receiver instances for the life of the process
 * and start again from zero with it. A row is written when both deltas are non-zero or the network
 * type changed since the last sample.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.tool.SpUtils;

public class TrafficStatsReceiver extends BroadcastReceiver {

	public static final BridgeApplication application = BridgeApplication.getInstance();

	/**
	 * Zero means no baseline yet, which forces both deltas to 0 on the first sample.
	 */
	public static long previousTxBytes = 0;
	public static long previousRxBytes = 0;
	public static long txBytes = 0;
	public static long rxBytes = 0;
	public static String reportedNetworkType = "";
	public static String lastNetworkType = "mobile";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(SpUtils.getBoolean2("is_registered")) recordTraffic(context);
	}

	private void recordTraffic(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		String currentNetworkType;

        // Mobile takes priority when both networks report connected.
        if (mobile != null && mobile.isConnected()) currentNetworkType = "mobile";
        else if(wifi.isConnected()) currentNetworkType = "wifi";
        else currentNetworkType = "disconnect";

		reportedNetworkType = BridgeDatabase.getInstance(application).getNetworkName();
		// On a change the previous type is reported: last "wifi" and current "mobile" give
		// reportedNetworkType "wifi", which also forces an insert below.
		if(lastNetworkType.equals(currentNetworkType)) reportedNetworkType = currentNetworkType;
		else reportedNetworkType = lastNetworkType;

		int application_id = context.getApplicationInfo().uid;
		txBytes = TrafficStats.getUidTxBytes(application_id);
		rxBytes = TrafficStats.getUidRxBytes(application_id);

		// E.g. previous 1000 and current 1500 give 500.
		long txBytesData = previousTxBytes == 0 ? 0 : txBytes-previousTxBytes;
		long rxBytesData = previousRxBytes == 0 ? 0 : rxBytes-previousRxBytes;
		long timestamp = System.currentTimeMillis();
		Log.d("AlarmReceiver : ", timestamp+" : "+ txBytes + "/" + rxBytes + ", " + previousTxBytes + "/" + previousRxBytes + ", " + txBytesData + "/" + rxBytesData + " // "+currentNetworkType+ " // "+reportedNetworkType);

		BridgeDatabase db = BridgeDatabase.getInstance(application);
		// && binds tighter than ||, so this reads (both deltas non-zero or type changed) and a
		// database present.
		if((txBytesData != 0 && rxBytesData != 0 || !currentNetworkType.equals(reportedNetworkType)) && db != null) {
			db.insertTraffic(txBytes, rxBytes, txBytesData, rxBytesData, timestamp, currentNetworkType, reportedNetworkType);
		}

		previousTxBytes = txBytes;
		previousRxBytes = rxBytes;
		lastNetworkType = currentNetworkType;
	}
}
