// Stand-in for appolica's MapInfoWindowFragment: the stand-in map fragment with a window container over it.
package com.appolica.interactiveinfowindow.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.SupportMapFragment;

public class MapInfoWindowFragment extends SupportMapFragment {
    private InfoWindowManager infoWindowManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout windowContainer = new FrameLayout(inflater.getContext());
        windowContainer.setId(android.R.id.custom);
        windowContainer.setVisibility(View.GONE);
        // The container is centred over the map here; the library shows the window at its marker
        // instead.
        root.addView(windowContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindowManager = new InfoWindowManager(getChildFragmentManager(), windowContainer);
        getMapAsync(infoWindowManager);
        return root;
    }

    public InfoWindowManager getInfoWindowManager() {
        return infoWindowManager;
    }
}
