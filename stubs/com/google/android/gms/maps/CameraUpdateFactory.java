// Stand-in for Google Maps' CameraUpdateFactory; a bounds update centres on the bounds, zoom from their span.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        // Width, height and padding are ignored here; Google Maps fits the bounds inside them.
        return new CameraUpdate(bounds.getCenter(), (float) Math.min(21, Math.log(360 / span) / Math.log(2)), 0, 0);
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(null, 0, xPixel, yPixel);
    }
}
