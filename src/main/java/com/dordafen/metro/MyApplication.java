/*
 * Sets up process-wide state at start: preferences and their editor, favourites parsed from the
 * favs preference, empty route and station selections, an image loader that reads assets, the
 * language and the metro data. Most of it lives in static fields that activities and views read
 * and write directly, so it exists only after onCreate has run. Metro data comes from the
 * downloaded file when it parses, else from the bundled asset. A successful download replaces the
 * data and announces it through EventBus.
 */
package com.dordafen.metro;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dordafen.metro.hamburg.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared state: settings, the metro data (bundled in assets, refreshed from the data URL),
 * the planned routes and the current from/to stations, plus language, ads and consent helpers.
 */
public class MyApplication extends Application {
    static final String DATA_FILE = "metro.json";
    /**
     * One day: 24 × 3600 × 1000 = 86,400,000 ms. Unforced downloads closer together than this are
     * skipped.
     */
    static final long DOWNLOAD_INTERVAL = 24 * 3600 * 1000L;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static JSONObject metroData, config, favorites, fromStation, toStation;
    public static ArrayList<MapLayer> mapLayers;
    public static int selectedIndex;
    public static String fromStationId, toStationId;
    public static int mapWidth, mapHeight;
    public static double centerLat, centerLng;
    public static String bannerId, rewardId, appName;
    public static boolean rewardedAdLoaded;

    public Location location;
    public int interstitialCount = 1;
    public String metroId;

    private String language;
    private RequestQueue queue;
    private InterstitialAd interstitial;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        try {
            favorites = new JSONObject(prefs.getString("favs", "{}"));
        } catch (JSONException e) {
            favorites = new JSONObject();
        }
        mapLayers = new ArrayList<>();
        // Starts at -1, outside any list index, before any route is chosen.
        selectedIndex = -1;
        fromStationId = "";
        toStationId = "";
        fromStation = new JSONObject();
        toStation = new JSONObject();
        rewardedAdLoaded = false;
        // The last package segment, so com.example.city gives city; it also becomes metroId.
        appName = getPackageName().substring(getPackageName().lastIndexOf('.') + 1);
        metroId = appName;

        AssetImageHandler assetImages = new AssetImageHandler();
        assetImages.context = this;
        try {
            // Picasso's singleton can be set only once per process. A second attempt throws
            // IllegalStateException, and the existing instance stays.
            Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(assetImages).build());
        } catch (IllegalStateException e) {
            // an earlier start in this process already set it
        }
        setLanguage(prefs.getString("lang", ""));
        loadMetroData(false);
    }

    public void loadMetroData(boolean force) {
        // A forced load starts a download first, but the response arrives asynchronously, so the
        // read below still uses the stored file or the asset.
        if (force) downloadMetro(true);
        try {
            // The downloaded copy wins. Any failure reading or parsing it, including a missing
            // file, falls back to the bundled asset; a failure there is only logged.
            useData(new JSONObject(read(new FileInputStream(new File(getFilesDir(), DATA_FILE)))));
        } catch (Exception e) {
            try {
                useData(new JSONObject(read(getAssets().open(DATA_FILE))));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void downloadMetro(boolean force) {
        // Returns early when unforced and within DOWNLOAD_INTERVAL of the last successful save.
        // lastDownload is written only after a good response.
        if (!force && System.currentTimeMillis() - prefs.getLong("lastDownload", 0) < DOWNLOAD_INTERVAL) return;
        if (queue == null) queue = Volley.newRequestQueue(this);
        // A data_url preference overrides the built-in URL.
        String url = prefs.getString("data_url", getString(R.string.data_url));
        queue.add(new DeflatedJsonRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String raw = response.toString();
                    // The data is applied before the file is written, so a response that useData
                    // rejects is neither saved nor timestamped, and the next call retries.
                    useData(response);
                    try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), DATA_FILE))) {
                        out.write(raw.getBytes("UTF-8"));
                    }
                    prefsEditor.putLong("lastDownload", System.currentTimeMillis()).commit();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    return;
                }
                // These events are posted only after the new data is in use and saved; the early
                // return on failure skips both.
                EventBus.getDefault().post(new MessageEvent("reloadMap"));
                EventBus.getDefault().post(new MessageEvent("datachanged"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("metro", "data download failed: " + error);
            }
        }));
    }

    /**
     * Builds two lookups inside data.metro from the jlines list: lines by line_id and stations by
     * station_id. A station listed on several lines keeps the entry of the last line. Every read
     * that can throw comes before config and metroData are assigned, so a parse error leaves the
     * published data unchanged.
     */
    void useData(JSONObject data) throws JSONException {
        JSONObject metro = data.getJSONObject("metro");
        JSONObject lines = new JSONObject(), stations = new JSONObject();
        JSONArray jlines = data.getJSONArray("jlines");
        for (int i = 0; i < jlines.length(); i++) {
            JSONObject line = jlines.getJSONObject(i);
            lines.put(line.getString("line_id"), line);
            JSONArray lineStations = line.getJSONArray("stations");
            for (int j = 0; j < lineStations.length(); j++) {
                stations.put(lineStations.getJSONObject(j).getString("station_id"), lineStations.getJSONObject(j));
            }
        }
        metro.put("lines", lines);
        metro.put("stations", stations);
        JSONObject scheme = metro.getJSONArray("metro").getJSONObject(0);
        int width = scheme.getInt("width"), height = scheme.getInt("height");
        config = data.getJSONObject("config");
        mapWidth = width;
        mapHeight = height;
        metroData = data;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops when read returns -1 at the end of the stream. Bytes are joined before
        // decoding, so multi-byte UTF-8 characters split across reads stay intact.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    public String getDisplayString(JSONObject item, String key) {
        // Replaces "/|" with "/" first, then any remaining "|" with a space: "A|B/|C" becomes "A
        // B/C".
        return item.optString(key).replace("/|", "/").replace("|", " ");
    }

    public String getEnglishString(JSONObject item, String key) {
        // Empty in the native language. Otherwise returns the key_en field formatted for display,
        // or empty when it is absent, since optString yields "".
        return isNativeLanguage() ? "" : getDisplayString(item, key + "_en");
    }

    public String getLocalizedString(JSONObject item, String key) {
        // Falls back to the plain field when the _en variant is missing or empty.
        if (!isNativeLanguage() && item.optString(key + "_en").length() > 0) return item.optString(key + "_en");
        return item.optString(key);
    }

    public boolean isNativeLanguage() {
        return "de".equals(language);
    }

    public void setLanguage(String lang) {
        // An empty preference means the device locale's language is used. updateConfiguration
        // applies the choice to this application's resources.
        language = lang.length() > 0 ? lang : Resources.getSystem().getConfiguration().locale.getLanguage();
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(new Locale(language));
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public void styleLineMark(String lineId, TextView view) {
        try {
            JSONObject line = metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(lineId);
            view.setText(line.getString("line_mark"));
            view.setTextColor(Color.WHITE);
            ((GradientDrawable) view.getBackground().mutate()).setColor(Color.parseColor("#" + line.getString("line_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String formatDistance(double meters) {
        // Below 1000 m it shows whole metres, so 850.4 gives "850 m"; above, one decimal of km, so
        // 1250 gives "1.3 km". The default locale may write the decimal point as a comma.
        if (meters < 1000) return String.format("%d m", Math.round(meters));
        return String.format("%.1f km", meters / 1000);
    }

    /**
     * Returns an array unchanged. An object becomes an array of its values, in the object's key
     * iteration order.
     */
    public JSONArray toJsonArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONArray array = new JSONArray();
        JSONObject object = (JSONObject) value;
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) array.put(object.opt(keys.next()));
        return array;
    }

    public boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean hasOfflineMap() {
        // A missing file has length 0, so only an existing, non-empty file counts.
        return new File(getFilesDir(), "offline.map").length() > 0;
    }

    public boolean maybeShowGdpr(Context context, boolean force, View view) {
        // Unforced, the dialog appears only when no choice is stored and the GDPREU flag is absent
        // or true. The return value tells whether the dialog was shown.
        if (!force && (prefs.contains("GDPR") || !prefs.getBoolean("GDPREU", true))) return false;
        showGdprDialog(context, force, view);
        return true;
    }

    public void requestConsent(Context context, boolean force, View view) {
        // With force, the stored choice is removed, so the next unforced maybeShowGdpr asks again
        // unless GDPREU is false.
        if (force) prefsEditor.remove("GDPR").commit();
    }

    public void showGdprDialog(Context context, boolean force, View view) {
        if (!force && prefs.contains("GDPR")) return;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button stores 1 and the negative stores 999. showInterstitial reads
                // 999 as the cue to add the npa extra.
                prefsEditor.putInt("GDPR", which == DialogInterface.BUTTON_POSITIVE ? 1 : 999).commit();
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_text)
                .setPositiveButton(R.string.consent_personal, listener)
                .setNegativeButton(R.string.consent_non_personal, listener)
                .setCancelable(false)
                .show();
    }

    public void showInterstitial() {
        if (interstitial == null) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.interstitial_id));
        }
        // The counter starts at 1 and rises on every call, so a loaded ad shows on the 3rd, 6th,
        // 9th call and so on. Other calls only start a load, and only when no ad is loaded.
        if (interstitialCount++ % 3 == 0 && interstitial.isLoaded()) {
            interstitial.show();
        } else if (!interstitial.isLoaded()) {
            AdRequest.Builder request = new AdRequest.Builder();
            // Defaults to 1 when no choice is stored, so the npa extra is added only after the
            // negative button.
            if (prefs.getInt("GDPR", 1) == 999) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            interstitial.loadAd(request.build());
        }
    }

    public void logOfflineEvent(String event) {
        Log.i("offline", event);
    }
}
