// Stand-in for appolica's InfoWindowManager: shows one window's fragment in the container over the map
// (commitNow, so its views exist right after show), hides it on a map click and tells the listener.
package com.appolica.interactiveinfowindow;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public class InfoWindowManager implements OnMapReadyCallback {
    private final FragmentManager fragmentManager;
    private final ViewGroup container;
    private InfoWindow currentWindow;
    private WindowShowListener windowShowListener;
    private GoogleMap.OnMapClickListener onMapClickListener;

    public InfoWindowManager(FragmentManager fragmentManager, ViewGroup container) {
        this.fragmentManager = fragmentManager;
        this.container = container;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setOnMapClickListener(latLng -> {
            if (currentWindow != null) hide(currentWindow, false);
            if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
        });
    }

    public void show(InfoWindow window, boolean animated) {
        currentWindow = window;
        if (windowShowListener != null) windowShowListener.onWindowShowStarted(window);
        // The offsets here only move the container away from the map's centre; the library places
        // the window at its marker's screen position and keeps it there as the camera moves.
        container.setTranslationX(window.markerSpec.offsetX);
        container.setTranslationY(-window.markerSpec.offsetY);
        fragmentManager.beginTransaction().replace(container.getId(), window.getWindowFragment()).commitNow();
        container.setVisibility(View.VISIBLE);
        if (windowShowListener != null) windowShowListener.onWindowShown(window);
    }

    public void hide(InfoWindow window, boolean animated) {
        if (currentWindow == null || window != currentWindow) return;
        if (windowShowListener != null) windowShowListener.onWindowHideStarted(window);
        fragmentManager.beginTransaction().remove(window.getWindowFragment()).commitNow();
        container.setVisibility(View.GONE);
        currentWindow = null;
        if (windowShowListener != null) windowShowListener.onWindowHidden(window);
    }

    /**
     * The body is empty, so a fling never hides the window here; the library hides it on a fling
     * when this is set to true.
     */
    public void setHideOnFling(boolean hideOnFling) {
    }

    public void setContainerSpec(ContainerSpecification spec) {
        container.setBackground(spec.background);
    }

    public void setWindowShowListener(WindowShowListener listener) {
        windowShowListener = listener;
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public static class ContainerSpecification {
        final Drawable background;

        public ContainerSpecification(Drawable background) {
            this.background = background;
        }
    }

    public interface WindowShowListener {
        void onWindowShowStarted(InfoWindow infoWindow);

        void onWindowShown(InfoWindow infoWindow);

        void onWindowHideStarted(InfoWindow infoWindow);

        void onWindowHidden(InfoWindow infoWindow);
    }
}
