/*
 * Shows one station on a full-screen map. onCreate asks for the map asynchronously, and
 * onMapReady, called once the map is ready, looks up the station by the "active_station" extra,
 * sets the title and drops a titled marker on its coordinates.
 */
package com.dordafen.metro;

import android.os.Bundle;

import com.dordafen.metro.hamburg.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

// Full-screen map with a marker on the station given by extra "active_station".
public class SecondMapActivity extends BaseActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_map);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fullmap)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations")
                    .getJSONObject(getIntent().getStringExtra("active_station"));
            String name = app.getDisplayString(station, "station_name");
            LatLng position = new LatLng(station.getDouble("lat"), station.getDouble("lon"));
            setTitle(name);
            map.addMarker(new MarkerOptions().position(position).title(name));
            // Zoom 16 is street level; moveCamera jumps there without animating.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
