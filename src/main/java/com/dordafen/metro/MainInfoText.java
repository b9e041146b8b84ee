/*
 * Fills an info screen from the first entry of the metro array in the shared data. The title is
 * chosen from the type extra, and the text is localized. For the lines type, it also appends one
 * coloured row per line from jlines. Any JSON error stops the filling and is only logged.
 */
package com.dordafen.metro;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordafen.metro.hamburg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Info text of extra "type" (fare / ticketing / lines) from metro.metro[0]; "lines" also lists the lines in their colours.
public class MainInfoText extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_info_text);
        String type = getIntent().getStringExtra("type");
        // Any type other than fare or ticketing gets the lines title.
        setTitle(type.equals("fare") ? R.string.info_fare_title : type.equals("ticketing") ? R.string.info_ticketing_title : R.string.info_lines_title);
        try {
            JSONObject info = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
            // The text is left unset when the entry lacks this type. getLocalizedString prefers
            // the _en variant when the language is not the native one.
            if (info.has(type)) ((TextView) findViewById(R.id.info_text)).setText(app.getLocalizedString(info, type));
            if (type.equals("lines")) {
                LinearLayout list = (LinearLayout) findViewById(R.id.info_lines);
                JSONArray lines = MyApplication.metroData.getJSONArray("jlines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.getJSONObject(i);
                    TextView row = new TextView(this);
                    // Padding is in raw pixels and text size in sp, since these two setters take
                    // those units.
                    row.setPadding(0, 12, 0, 12);
                    row.setTextSize(18);
                    row.setText(app.getDisplayString(line, "line_name"));
                    row.setTextColor(Color.parseColor("#" + line.getString("line_color")));
                    list.addView(row);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
