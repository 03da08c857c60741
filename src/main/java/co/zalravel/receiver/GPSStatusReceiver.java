/*
 * Reacts to location-provider changes. When neither the network nor the GPS provider is enabled,
 * it posts OpenFlag(false) on the main-thread bus and zeroes the tracker's coordinates. Otherwise
 * it posts OpenFlag(true) and starts tracking again. In both cases, one second later it passes the
 * tracker's current longitude and latitude to the chat call screen, but only if the chat page
 * fragment exists.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.OpenFlag;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.LocationTracker;
import co.zalravel.ui.fragment.ChatPageFragment;

public class GPSStatusReceiver extends BroadcastReceiver {
	public static final BridgeApplication app = BridgeApplication.getInstance();
	private final String TAG = GPSStatusReceiver.class.getSimpleName();
	/**
	 * The Handler binds to the looper of the thread that constructs the receiver, so the delayed
	 * update runs on that thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Broadcasts with any other action are ignored.
		if (action.equals("android.location.PROVIDERS_CHANGED")) {
			Log.d(TAG, "GPSStatusReceiver onReceive");

			// Make an action or refresh an already managed state.
			LocationManager service = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			boolean networkEnable = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gpsEnable = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Location counts as off only when both providers are disabled. Either one alone keeps
			// it on.
			if (!networkEnable && !gpsEnable) {
				// no location provider is enabled
				Log.d(TAG, "off");
				BusHelper.postOnMainThread(new OpenFlag(false));
				LocationTracker.getInstance().setLongitude(0.0);
				LocationTracker.getInstance().setLatitude(0.0);
			} else{
				// a location provider is enabled
				Log.d(TAG, "GPS status changed");
				BusHelper.postOnMainThread(new OpenFlag(true));
				LocationTracker.getInstance().startTracking(app);
			}

			// The coordinates are read when the runnable runs, not now. In the disabled case they
			// are 0.0, 0.0 unless something sets them within the second.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ChatPageFragment.getInstance() != null) {
						ChatCallScreen.getInstance().setMyLocation(LocationTracker.getInstance().getLongitude(), LocationTracker.getInstance().getLatitude());
					}
				}
			}, 1000);

		}
	}
}
