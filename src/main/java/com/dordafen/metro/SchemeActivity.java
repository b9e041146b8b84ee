/*
 * Shows a station's floor plan: the station is looked up by the "id" extra to set the title, then
 * Picasso loads the plan image from the app's assets by the same id.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.widget.ImageView;

import com.dordafen.metro.hamburg.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

// Plan of the station given by extra "id" (stations with "scheme" 1): assets/app_images/scheme_<id>.png.
public class SchemeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);
        String id = getIntent().getStringExtra("id");
        try {
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
            setTitle(app.getDisplayString(station, "station_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Picasso.get().load("file:///android_asset/app_images/scheme_" + id + ".png").into((ImageView) findViewById(R.id.scheme_image));
    }
}
