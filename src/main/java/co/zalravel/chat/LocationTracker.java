/*
 * Takes a single location fix and caches its coordinates. startTracking registers a listener with
 * the network provider when it is enabled, otherwise with GPS. It does nothing while tracking
 * already runs or when the last fix is under 30 s old. The first fix stores longitude and latitude
 * and calls stopTracking, which unregisters the listener. The getters return the cached values,
 * 0.0 before any fix or setter call.
 */
package co.zalravel.chat;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import co.zalravel.app.BridgeApplication;

import java.util.Locale;

public class LocationTracker {

    private static final BridgeApplication application = BridgeApplication.getInstance();
    private static final String TAG = LocationTracker.class.getSimpleName();

    private static LocationTracker instance = null;

    private double longitude;
    private double latitude;
    private String provider;
    private long lastUpdateTime;
    private boolean hasLocation;
    private boolean tracking;

    LocationManager locationManager;
    LocationListener locationListener;

    private LocationTracker() {
    }

    public synchronized static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    /**
     * The tracking flag keeps a second call from registering another listener while one is active.
     */
    public void startTracking(Context context) {
        if (!tracking && shouldUpdate()) {
            Log.d(TAG, "updateLocation");
            tracking = true;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    Log.d(TAG, "onLocationChanged x: " + longitude);
                    Log.d(TAG, "onLocationChanged y: " + latitude);
                    hasLocation = true;
                    lastUpdateTime = System.currentTimeMillis();
                    stopTracking();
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

            if (locationManager.isProviderEnabled("network")) {
                provider = "network";
            } else {
                provider = "gps";
            }

            // Minimum time and distance of 0 ask for updates as often as the provider gives them,
            // but the listener unregisters after the first.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
    }

    public void stopTracking() {
        // Does nothing when no listener is registered; otherwise it clears tracking so the next
        // startTracking can run.
        if (locationManager != null && locationListener != null) {
            Log.d(TAG, "disableLocationListener");
            locationManager.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
            tracking = false;
        }
    }

    private boolean shouldUpdate() {
        // Example: a fix at 10000 ms checked at 45000 ms gives 35000 > 30000, so a new fix is
        // taken. Checked at 35000 ms, it gives 25000, so none is taken.
        return !hasLocation || System.currentTimeMillis() - lastUpdateTime > 30 * 1000;
    }

    /**
     * Display name of the default locale's language; it does not depend on the location data.
     */
    public String getLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
