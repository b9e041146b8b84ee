// Stand-in for Google Maps' Marker: keeps what its MarkerOptions gave; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public float getZIndex() {
        return options.zIndex;
    }
}
