// Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps, not served by any registry):
// a change of camera that GoogleMap applies to the camera it keeps.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this update, from the current one and the map view's size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight);
}
