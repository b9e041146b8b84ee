// Stand-in for Google Maps' Circle (the map selection StationMapFragment removes); nothing is drawn.
package com.google.android.gms.maps.model;

public final class Circle {
    public void remove() {
    }
}
