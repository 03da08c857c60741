// Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps, not served by any registry): a
// map renderer is not rebuilt. It keeps the markers added (until clear()), the camera that moveCamera /
// animateCamera set, the UI settings, and calls the map-loaded callback once its fragment's view is shown.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final SupportMapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private boolean myLocationEnabled;
    private boolean loaded;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        View view = fragment.getView();
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        cameraPosition = update.apply(cameraPosition, width, height);
    }

    /** Nothing is drawn, so the camera goes to its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** For tests: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The callback runs once, when the map has loaded (now, if it already has). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null && fragment.getView() != null) {
            fragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    onLoaded();
                }
            });
        }
    }

    void onLoaded() {
        loaded = true;
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
