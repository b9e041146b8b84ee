// Stand-in for appolica's InfoWindow: a marker, an offset and the fragment shown as its window.
package com.appolica.interactiveinfowindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class InfoWindow {
    final Marker marker;
    final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment windowFragment) {
        this.marker = marker;
        this.markerSpec = markerSpec;
        this.windowFragment = windowFragment;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    public static class MarkerSpecification {
        final int offsetX, offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
