// Stand-in for Google Maps' SupportMapFragment: a plain empty view; getMapAsync hands over its GoogleMap
// at once if the view exists, else when the view is created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final ArrayList<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready = true;
        for (OnMapReadyCallback callback : pending) callback.onMapReady(map);
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ready = false;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) callback.onMapReady(map);
        else pending.add(callback);
    }
}
