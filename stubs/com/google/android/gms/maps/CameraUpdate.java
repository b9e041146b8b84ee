// Stand-in for Google Maps' CameraUpdate: a new target and zoom, or a scroll by pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom, scrollX, scrollY;

    CameraUpdate(LatLng target, float zoom, float scrollX, float scrollY) {
        this.target = target;
        this.zoom = zoom;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    CameraPosition apply(CameraPosition from) {
        if (target != null) return CameraPosition.fromLatLngZoom(target, zoom);
        // The scroll is linear here, unlike the Mercator projection of Google Maps: a pixel moves
        // latitude as far as longitude.
        double degreesPerPixel = 360 / (256 * Math.pow(2, from.zoom));
        return CameraPosition.fromLatLngZoom(new LatLng(from.target.latitude - scrollY * degreesPerPixel,
                from.target.longitude + scrollX * degreesPerPixel), from.zoom);
    }
}
