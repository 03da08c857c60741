// Stand-in for Google Play services' CameraUpdateFactory (com.google.android.gms.maps, not served by any
// registry): makes the camera updates the app asks for; a bounds update works out the zoom that fits the
// bounds into the map view (Web Mercator, 256 px tiles), like a real map would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return new CameraPosition(latLng, clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return new CameraPosition(current.target, clampZoom(zoom));
            }
        };
    }

    /**
     * Centres the bounds and zooms so that they fit into the map view less padding on each side. With no
     * view size yet, only the centre changes.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                int width = mapWidth - 2 * padding;
                int height = mapHeight - 2 * padding;
                if (width <= 0 || height <= 0) {
                    return new CameraPosition(bounds.getCenter(), current.zoom);
                }
                double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (longitudeSpan < 0) {
                    longitudeSpan += 360;
                }
                double longitudeFraction = longitudeSpan / 360;
                double latitudeFraction = (mercatorY(bounds.northeast.latitude)
                        - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
                double zoom = Math.min(zoomToFit(width, longitudeFraction), zoomToFit(height, latitudeFraction));
                return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom));
            }
        };
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double zoomToFit(int pixels, double worldFraction) {
        if (worldFraction <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(pixels / (256 * worldFraction)) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
