// Stand-in for Google Play services' BitmapDescriptorFactory (com.google.android.gms.maps.model, not served
// by any registry): makes the descriptor of a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
