/*
 * Singleton that tracks the latest location from the system LocationManager and hands it to
 * callbacks. startUpdates registers an internal listener that stores each fix in lastLocation and
 * drains the queue of waiting callbacks. requestLocation answers at once when a fix is already
 * known, and otherwise queues the callback until the next fix. getBestProvider picks the provider
 * anew on every call, and requestUpdates and removeUpdates let callers attach their own listeners
 * with the same interval and distance settings.
 */
package co.zalravel.tool;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LocationHelper2 {
    private static LocationHelper2 instance;
    private LocationManager locationManager;
    /**
     * Callbacks waiting for a first fix; each one is called once and then removed.
     */
    private Queue<LocationCallback> pendingCallbacks;
    private Location lastLocation;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            Log.d("sws test", "onLocationChanged" + location.toString());
            // lastLocation is set before draining, so callbacks that request later get this fix
            // straight from requestLocation.
            lastLocation = location;
            // Deliver the new location to every callback waiting for one
            if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
                do {
                    LocationCallback callback = pendingCallbacks.poll();
                    if (callback != null)
                        callback.onLocationReceived(location);
                } while (!pendingCallbacks.isEmpty());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private LocationHelper2(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        pendingCallbacks = new LinkedList<>();
    }

    /**
     * Only the first caller's context is used to obtain the LocationManager; later calls ignore
     * their context.
     */
    public synchronized static LocationHelper2 getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper2(context);
        }
        return instance;
    }

    public boolean isProviderEnabled() {
        return locationManager.isProviderEnabled(getBestProvider());
    }

    public void startUpdates() {
        // Fixes arrive at most every 5000 ms and only after 5 metres of movement, per
        // requestLocationUpdates' minTime and minDistance.
        locationManager.requestLocationUpdates(getBestProvider(), 5000, 5, locationListener);
    }

    public void stopUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    public void requestUpdates(LocationListener listener) {
        locationManager.requestLocationUpdates(getBestProvider(), 5000, 5, listener);
    }

    public void removeUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    public static void openLocationSettings(Context activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    // Prefers an enabled network or GPS provider, then network, then GPS, then passive provider
    private String getBestProvider() {
        List<String> enabledProviders = locationManager.getProviders(true);
        if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;
        if (enabledProviders.contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER))
            return LocationManager.PASSIVE_PROVIDER;
        return null;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void requestLocation(LocationCallback callback) {
        // Once any fix has arrived, the cached one is returned, even if updates have since been
        // stopped.
        if (lastLocation == null) {
            pendingCallbacks.offer(callback);
        } else {
            callback.onLocationReceived(lastLocation);
        }
    }

    public static interface LocationCallback {
        public void onLocationReceived(Location location);
    }
}
