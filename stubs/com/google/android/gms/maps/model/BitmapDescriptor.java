// Stand-in for Google Play services' BitmapDescriptor (com.google.android.gms.maps.model, not served by any
// registry): names the drawable resource a marker is shown with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
