/*
 * Gathers the device location and ranks nearby phonebook entries by distance. requestLastLocations
 * returns the cached network and GPS fixes at once and also registers short-lived listeners. Each
 * listener starts the caller's activity with the first fix it gets, then unregisters.
 * fetchNearbyPhonebook posts to a phonebook service, turns the returned rows into PhonebookEntry
 * objects and sorts them nearest-first with DistanceComparator, which measures with the
 * great-circle distance() method. The static LocationManager and Handler are shared by all calls.
 */
package co.zalravel.tool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.ui.activity.DevLogActivity;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LocationManager related helper
 */
public class LocationHelper {
    public static final String TAG = LocationHelper.class.getSimpleName();

    public static final BridgeApplication app = BridgeApplication.getInstance();
    private static LocationManager locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Created when the class loads, so the delayed listener removals run on the looper of the
     * thread that first used LocationHelper.
     */
    static Handler handler = new Handler ();

    /**
     * Returns a two-slot array: index 0 holds the last known network fix and index 1 the GPS fix.
     * A slot is null when its provider has no cached fix, and the network slot also stays null
     * when that provider is disabled. Any exception, such as a missing location permission, is
     * printed and the partly filled array is returned.
     */
    public static Location[] requestLastLocations(final Context context, final Class<?> cls) {

        Location[] locations = new Location[2];

        try {

            // use network data
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Unregisters itself on its first fix, so this listener starts cls once at most;
            // provider 0 marks the fix as coming from the network.
            final LocationListener networkListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    final Intent intent = new Intent(app, cls);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("provider", 0)
                            .putExtra("longitude", location.getLongitude())
                            .putExtra("latitude", location.getLatitude());
                    // The activity is started from the application context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is set above.
                    app.startActivity(intent);
                }
                public void onProviderDisabled(String provider) {}
                public void onProviderEnabled(String provider) {}
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            if (isNetworkEnabled) {
                // Asks for updates every 10 ms with no distance threshold, so the first fix is
                // delivered as soon as the provider has one.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        10, 0, networkListener);
                locations[0] = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // If no fix arrives within 10 seconds, the listener is removed anyway, so it does
                // not stay registered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationManager.removeUpdates(networkListener);
                    }
                }, 10000);
            }

            // use GPS data
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "isGPSEnabled ? " + isGPSEnabled);
            // Same as the network listener, but it tags the result with provider 1.
            final LocationListener gpslistener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    final Intent intent = new Intent(app, cls);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("provider", 1)
                            .putExtra("longitude", location.getLongitude())
                            .putExtra("latitude", location.getLatitude());
                    app.startActivity(intent);
                }
                public void onProviderDisabled(String provider) {}
                public void onProviderEnabled(String provider) {}
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            // GPS updates are requested below whether or not the provider is enabled; the disabled
            // case only adds the showLocationSettingsDialog call.
            if (!isGPSEnabled) {
                showLocationSettingsDialog(context);
            }
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10, 0, gpslistener);
            locations[1] = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS gets a longer 30 second window than the network provider before its listener is
            // removed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(gpslistener);
                }
            }, 30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return locations;
    }

    public static void showLocationSettingsDialog(Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(gpsOptionsIntent);
            }
        };

        DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
    }

    /**
     * Sends a POST with an empty body and handles only the success response. The rows are parsed,
     * sorted by distance from the given latitude and longitude, and logged.
     */
    public static void fetchNearbyPhonebook(final double latitude, final double longitude) {
        String url = "http://admin.dev.example/phonebook_local";

        Log.i(TAG,"Fetch: " + url);

        final JSONObject body = new JSONObject();
        ApiClient.sendRawRequest(Request.Method.POST, url, "", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse");
                        JSONObject jobj = null;
                        JSONArray jsonArray = null;
                        // A body that is not JSON or has no rows array leaves jsonArray null, and
                        // the rest of the handler is skipped.
                        try {
                            jobj = new JSONObject(response);
                            jsonArray = jobj.getJSONArray("rows");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonArray != null) {
                            List<PhonebookEntry> entries = new ArrayList<PhonebookEntry>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jItem = null;
                                try {
                                    jItem = jsonArray.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Only items with an x coordinate become entries; the other keys
                                // are copied only when they are present.
                                if (jItem != null && jItem.has("x")) {
                                    if (jItem.has("x")) {
                                        PhonebookEntry entry = null;
                                        try {
                                            entry = new PhonebookEntry();
                                            if (jItem.has("phone"))
                                                entry.phone = jItem.getString("phone");
                                            // category is read as an array of strings; one bad
                                            // element throws and drops the whole entry.
                                            if (jItem.has("category")) {
                                                ArrayList<String> categories = new ArrayList<>();
                                                JSONArray catarray = jItem.getJSONArray("category");
                                                for (int k = 0; k < catarray.length(); k++) {
                                                    categories.add(catarray.getString(k));
                                                }
                                                entry.categories = categories;
                                            }
                                            if (jItem.has("address"))
                                                entry.address = jItem.getString("address");
                                            if (jItem.has("name"))
                                                entry.name = jItem.getString("name");
                                            if (jItem.has("tel"))
                                                entry.tel = jItem.getString("tel");
                                            if (jItem.has("roadAddress"))
                                                entry.roadAddress = jItem.getString("roadAddress");
                                            if (jItem.has("type"))
                                                entry.type = jItem.getString("type");
                                            // x is the longitude and y the latitude; a missing or
                                            // non-numeric y throws, and the catch below discards
                                            // the whole entry.
                                            entry.longitude = jItem.getDouble("x");
                                            entry.latitude = jItem.getDouble("y");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            entry = null;
                                        }
                                        if (entry != null)
                                            entries.add(entry);
                                    }
                                }
                            }
                            // Names are joined first in server order and again after sorting, each
                            // followed by a comma and a space. toString() returns the name, so an
                            // entry without one appears as null.
                            String elements = "";
                            for (int i = 0; i < entries.size(); i++) {
                                elements += entries.get(i).toString() + ", ";
                            }
                            Log.i(TAG, "Results: " + elements);
                            // Sorts nearest first; the sorted list goes only to the log and to
                            // DevLogActivity.logLines.
                            Collections.sort(entries, new DistanceComparator(latitude, longitude));
                            elements = "";
                            for (int i = 0; i < entries.size(); i++) {
                                elements += entries.get(i).toString() + ", ";
                            }
                            Log.i(TAG, "Results: " + elements);
                            DevLogActivity.logLines.add("Results: " + elements);
                        }
                    }
                },
                null );
    }

    /**
     * Holds one parsed row; fields absent from the JSON stay null, and categories stays null when
     * there is no category array.
     */
    public static class PhonebookEntry {
        public String phone;
        public String name;
        public String tel;
        public String type;
        public String address;
        public String roadAddress;
        public ArrayList<String> categories;
        public double longitude;
        public double latitude;

        public String toString() { return name; }
    }

    /**
     * Orders entries by their distance in metres from the fixed point passed to the constructor.
     * Because it is a raw Comparator, compare casts both arguments to PhonebookEntry.
     */
    public static class DistanceComparator implements Comparator {
        public double latitude = 0.0;
        public double longitude = 0.0;

        public int compare(Object o1, Object o2) {
            return compareDistance((PhonebookEntry) o1, (PhonebookEntry) o2);
        }

        public DistanceComparator(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Returns only the sign of the difference: distances of 500 m and 1,200 m give -1, which
         * puts the first entry ahead. Both distances are recomputed on every comparison.
         */
        public int compareDistance(PhonebookEntry o1, PhonebookEntry o2) {
            double distance1 = distance(o1.latitude, o1.longitude, latitude, longitude, 2);
            double distance2 = distance(o2.latitude, o2.longitude, latitude, longitude, 2);
            double subtraction = distance1 - distance2;
            if (subtraction > 0)
                return 1;
            else if (subtraction < 0)
                return -1;
            else
                return 0;
        }
    }

    /**
     * calculate and measure the distance between two locations using latitude and longitude
     * @param lat1 starting point of the latitude
     * @param lon1 starting point of the longitude
     * @param lat2 ending point of the latitude
     * @param lon2 ending point of the longitude
     * @param distanceType unit of the result. 1: kilometres, 2: metres, any other value: miles
     * @return the distance in the selected unit
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, int distanceType) {
        double distance = 0.0;
        // Spherical law of cosines: rad is the cosine of the central angle between the two points.
        double rad = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2))
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(lon1 - lon2));
        // Clamping to [-1, 1] keeps acos defined when rounding pushes rad slightly past 1, as it
        // can for two identical points, which then give 0.
        distance = Math.acos(Math.max(-1.0, Math.min(1.0, rad)));
        distance = toDegrees(distance);
        // One degree of arc is taken as 60 nautical miles, and 1.1515 converts nautical miles to
        // statute miles. Example: two points 1 degree apart on the same meridian give 69.09 miles,
        // 111.19 km with type 1, or about 111,190 m with type 2.
        distance = distance * 60 * 1.1515;
        if (distanceType == 1) {
            distance = distance * 1.609344;
        } else if (distanceType == 2) {
            distance = distance * 1.609344 * 1000;
        }
        return distance;
    }
    /**
     * Local conversions that give the same results as Math.toRadians and Math.toDegrees.
     */
    private static double toRadians(double deg) {
        return deg * Math.PI/180.0;
    }
    private static double toDegrees(double dst) {
        return dst * 180/Math.PI;
    }
}
