/*
 * Waits for two independent events: the async map callback, and a non-zero layout of the
 * fragment's view. fireIfReady runs after each event and calls back only when both have happened,
 * so the callback can rely on the view having a size.
 */
package com.dordafen.metro;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

// Calls back once the map is ready and its view has been laid out, so camera moves can use the view's size.
public class MapReadyHelper implements OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener {

    public interface MapReadyCallback {
        void onMapReady(GoogleMap map);
    }

    private final View mapView;
    private final MapReadyCallback callback;
    private boolean viewReady;
    private GoogleMap map;

    public MapReadyHelper(SupportMapFragment mapFragment, MapReadyCallback callback) {
        this.mapView = mapFragment.getView();
        this.callback = callback;
        // A view that is already sized, or no view at all, counts as ready. Otherwise readiness
        // waits for the next layout pass.
        if (mapView == null || (mapView.getWidth() > 0 && mapView.getHeight() > 0)) viewReady = true;
        else mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        fireIfReady();
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once, so later layout passes neither set readiness again nor fire again.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        viewReady = true;
        fireIfReady();
    }

    private void fireIfReady() {
        if (viewReady && map != null) callback.onMapReady(map);
    }
}
