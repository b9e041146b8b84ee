/*
 * Shows an interactive metro scheme on a zoomable tile view, where the user taps stations to
 * inspect them and pick route endpoints, and the chosen route is drawn and framed. Station, line
 * and route data come from static JSON and fields on MyApplication, which this fragment both reads
 * and writes (fromStationId, toStationId, selectedIndex, favorites). Most coordination runs
 * through EventBus string messages. Taps and buttons post names such as "setFrom.<id>" or
 * "routeComplited", and onMessageEvent reacts to them, so many actions take effect only when the
 * event arrives. A sliding bottom panel shows station details over a Google map, or over a
 * mapsforge offline map when the device is offline. onActivityCreated builds every view and marker
 * that the handlers touch; the event subscription is made in onStart and dropped in onStop.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordafen.metro.hamburg.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import pulse.PulseMarker;
import tileview.MapTileView;
import hotspot.Hotspot;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * The view fields below stay null until onActivityCreated looks them up or builds them.
 */
public class MapFragment extends Fragment {

    /**
     * Log tag used by the panel slide listener.
     */
    static String TAG = "main";

    /**
     * Zoomable scheme view that holds the hotspots, markers, route overlay and pulse marker
     * groups, all placed in scheme pixel coordinates (x_p, y_p).
     */
    MapTileView mapView;
    RelativeLayout overlayLayout;
    private MetroLinesView routeOverlay;


    private GoogleMap googleMap;
    SlidingUpPanelLayout slidingPanel;
    private SlideDownView slideDownView;

    LinearLayout offlinePrompt;
    ProgressBar progressBar;
    Button rewardButton,cancelOfflineButton;
    /**
     * Mirrors the "offline_prompt_hidden" preference. updateOfflinePrompt reloads it, and the
     * offline-show and offline-cancel events write the field and the preference together.
     */
    boolean offlinePromptHidden = false;

    protected LocationManager locationManager;

    TileRendererLayer tileRenderLayer;


    /**
     * Id of the station shown in the bottom panel, or null once the panel is hidden. It is read
     * when the panel expands, when the Google map becomes ready, and by the scheme and navigation
     * buttons.
     */
    String stationId;

    TextView stationNameView,lineNameView,lineMarkView,messageView,distanceView,openHoursView;
    LinearLayout transfersLayout,transfersListLayout,distanceLayout,adLayout;
    Button schemeButton;

    /**
     * Pulsing markers for the route start and end, moved by setting their layout margins in scheme
     * coordinates.
     */
    PulseMarker startPulse,endPulse;


    public MyApplication app;

    ImageButton shareButton,cancelRouteButton;
    private ImageView schemeBackground;


    View rootView;

    /**
     * Pulse marker side in pixels; onActivityCreated replaces it with 40 dp converted to pixels.
     */
    int markerSize = 80;

    /**
     * Created lazily by initOfflineMap, and only when an offline map file exists; otherwise it
     * stays null, so every use checks it.
     */
    private MapView offlineMapView = null;

    /**
     * Assigned in onActivityCreated, first from getContext() and later from the tile view's
     * context.
     */
    private Context context;




    /**
     * A single popup is reused for all stations. It is created on first need, and its from/to
     * listeners are wired only at that moment.
     */
    StationPopup stationPopup=null;


    /**
     * Each hotspot's tag is an int[] of {x_p, y_p, station_id} built in loadMapData, and all
     * hotspots of one station share the same array.
     */
    private Hotspot.HotspotListener hotspotListener = new Hotspot.HotspotListener() {

        @Override
        public void onHotspotTap(Hotspot spot, int tapX, int tapY) {
            try {


                // Index 2 is the numeric station id; it is turned back into a string key of the
                // "stations" object below.
                int[] coordObj = (int[])spot.getTag();

                mapView.slideToAndCenter(coordObj[0],coordObj[1]);

                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(""+coordObj[2]);
                // Fills the bottom panel before the popup is prepared; showStation also collapses
                // the panel into view.
                showStation(station.getString("station_id"));

                if (stationPopup == null){
                    stationPopup = new StationPopup(context);
                    stationPopup.fromButton.setOnClickListener(fromClickListener);
                    stationPopup.toButton.setOnClickListener(toClickListener);
                }

                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.setTitle(app.getDisplayString(station,"station_name"));

                // Secondary names use '|' as a separator: "/|" becomes "/" and any other '|'
                // becomes a space, so "Alpha/|Beta|Gate" reads "Alpha/Beta Gate".
                if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String en = station.getString("station_name_en");
                    en = en.replace("/|","/").replace("|"," ");
                    stationPopup.setSubtitle(en);
                }
                else{
                    stationPopup.setSubtitle(null);
                }
                // A station flagged d == 1 cannot be picked as an endpoint. Its from/to buttons
                // are hidden and its localized d_msg text replaces the subtitle.
                if (station.getInt("d")==1){
                    stationPopup.hideButtons();
                    stationPopup.setSubtitle(app.getLocalizedString(station,"d_msg"));
                }
                else{
                    stationPopup.showButtons();
                }



                // Adding the same popup view again moves it to the tapped station, with anchor
                // offsets -0.5 and -1.
                mapView.addMarker(stationPopup, coordObj[0], coordObj[1], -0.5f, -1f);
                stationPopup.animateIn();

                // The from/to listeners read the station id from this JSON, so it has to refer to
                // the station just shown.
                stationPopup.json = station;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Runs the nearest-station search, which first asks for location permission if needed.
     */
    private View.OnClickListener locateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            locateNearestStation();
        }
    };
    /**
     * Opens the favorites screen. If a route is selected, it first saves that route under a key
     * built from the from id, the to id and the route index.
     */
    private View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (MyApplication.selectedIndex>=0){
                //save to favs current route
                String key;
                // Favorites are loaded from the "favs" preference on first use. If the stored JSON
                // is malformed the field stays null, and the next line replaces it with an empty
                // object.
                if (MyApplication.favorites == null){
                    try {
                        MyApplication.favorites = new JSONObject(MyApplication.prefs.getString("favs","{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (MyApplication.favorites == null) MyApplication.favorites = new JSONObject();
                }

                // Example: from "12", to "47" and selected route 1 give the key "12-47-1". Saving
                // the same route twice keeps the first entry.
                key = String.format("%s-%s-%d",MyApplication.fromStationId, MyApplication.toStationId,MyApplication.selectedIndex);
                if (!MyApplication.favorites.has(key)) {
                    try {
                        // Copies the route layer's JSON through a string into a separate object,
                        // then stamps it with the save time in milliseconds under "n".
                        JSONObject favgroup = new JSONObject(MyApplication.mapLayers.get(MyApplication.selectedIndex).toJson().toString());
                        favgroup.put("n", System.currentTimeMillis());
                        MyApplication.favorites.put(key, favgroup);

                        MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                        // commit writes the preference synchronously before the favorites screen
                        // is started.
                        MyApplication.prefsEditor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Started through the activity with request code 111, so the result goes to the
            // activity's onActivityResult.
            Intent intent = new Intent(getContext(), MainFav.class);
            getActivity().startActivityForResult(intent, 111);
        }
    };
    /**
     * Makes the popup's station the route start, announces it with "setFrom.<id>" (whose handler
     * places the start pulse), and replans.
     */
    private View.OnClickListener fromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stationPopup.hideButtons();

            try {
                MyApplication.fromStationId =  stationPopup.json.getString("station_id");
                EventBus.getDefault().post(new MessageEvent("setFrom."+MyApplication.fromStationId));

                updateRoute();
            }
            catch (JSONException e) {
                e.printStackTrace();

            }
        }
    };
    /**
     * Same as the start listener, but for the destination, and it posts "setTo.<id>".
     */
    private View.OnClickListener toClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stationPopup.hideButtons();

            try {
                MyApplication.toStationId =  stationPopup.json.getString("station_id");
                EventBus.getDefault().post(new MessageEvent("setTo."+MyApplication.toStationId));
                updateRoute();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Picks one image among the entries of type 2 in metroData "img" and loads it, with rounded
     * corners, into the scheme background. Any error, including a missing array, is logged and
     * leaves the background as it was.
     */
    private void loadBannerImage(){
        try{
            JSONArray imgs = MyApplication.metroData.getJSONArray("img");
            String selImage = null;
            Random rand = new Random();

            for (int i = 0 ; i < imgs.length(); i++){
                if (imgs.getJSONObject(i).getInt("type") == 2){
                    // The first match is always taken, and each later match replaces it with a 50%
                    // chance. The pick is therefore not uniform: with three matches the odds are
                    // 1/4, 1/4 and 1/2.
                    if (selImage == null || rand.nextInt(100) < 50) {
                        selImage = imgs.getJSONObject(i).getString("img");
                    }
                }
            }

            // A null or one-character name loads nothing.
            if (selImage != null && selImage.length()>1){
                Picasso
                        .get()
                        .load("https://images.example/uploads/i/i/" + selImage)
                        .transform(new RoundedCornersTransformation(8, 4))
                        .into(schemeBackground);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Pushes the offline prompt down by 80 dp while a route is shown and back to 0 otherwise. The
     * dp value is converted for the current density, for example to 240 px at density 3.
     */
    private void setRouteMargin(boolean m){
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) offlinePrompt.getLayoutParams();
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, m ? 80 : 0, getResources().getDisplayMetrics()



        );
        p.setMargins(0, margin,0, 0);
    }

    /**
     * Rebuilds the scheme: sizes the tile view, centers it, reloads the lines overlay and
     * recreates every station hotspot from metroData. It is called from onActivityCreated, from
     * onStart and on the "reloadMap" event.
     */
    private void loadMapData(){

        // Asks the application to load metro data if it is absent or has no "metro" object.
        if (MyApplication.metroData==null || (!MyApplication.metroData.has("metro"))){
            app.loadMetroData(false);
        }

        mapView.setSize(MyApplication.mapWidth,MyApplication.mapHeight);
        // Scale may range from 0 to 8.
        mapView.setScaleLimits(0f, 8f);

        centerMap(MyApplication.mapWidth/2,MyApplication.mapHeight/2);


        routeOverlay.reloadLines();

        //hotspots
        mapView.getHotSpotManager().clear();

            // The hotspots were cleared just before, so repeated calls do not stack duplicates. A
            // JSON error ends the loop and keeps the hotspots already added.
            try {

                Rect result = new Rect();
                JSONObject station;


                // Walks every line's station list; a station without "hotspots" gets no tap area.
                for (int x = 0; x < MyApplication.metroData.getJSONArray("jlines").length(); x++) {

                    JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(x);
                    for (int y = 0; y < line.getJSONArray("stations").length(); y++) {
                        station = line.getJSONArray("stations").getJSONObject(y);


                        if (station.has("hotspots")) {
                            JSONArray hotspots = station.getJSONArray("hotspots");

                            int[] coordObj = new int[3];
                            coordObj[0] = station.getInt("x_p");
                            coordObj[1] = station.getInt("y_p");
                            coordObj[2] = station.getInt("station_id");

                            Hotspot hs;
                            for (int c = 0; c < hotspots.length(); c++) {
                                // Rect.unflattenFromString parses the "left top right bottom"
                                // form, for example "10 20 50 60". The call is static: it returns
                                // a new Rect, or null for a malformed string.
                                result = result.unflattenFromString(hotspots.getString(c));
                                hs = new Hotspot();
                                // Every hotspot of the station gets the shared coordObj, so the
                                // tap listener can center on the station and look it up.
                                hs.setTag(coordObj);
                                hs.set(result);
                                hs.setHotspotTapListener(hotspotListener);
                                mapView.addHotspot(hs);
                            }

                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        // The lines overlay receives the same list object as the hotspot manager, so it sees the
        // hotspots just added.
        routeOverlay.items = mapView.getHotSpotManager().hotSpots;


        loadBannerImage();
        
    }

    /**
     * Fills the bottom panel for one station with names, line mark, closure message, opening
     * hours, transfers, distance and scheme button. It moves the Google map camera there, then
     * collapses the panel so it shows. A JSON error part way through leaves the panel partly
     * updated.
     */
    private void showStation(String stationId) {
        try {
            // Stored first, so the panel listener and the map-ready callback can reuse the id even
            // if a later step fails.
            this.stationId = stationId;
            JSONObject line;
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);

            stationNameView.setText(app.getDisplayString(station,"station_name"));
            app.styleLineMark(station.getString("line_id"), lineMarkView);

            line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));

            lineNameView.setText(app.getDisplayString(line,"line_name"));

            // Appends the cleaned secondary name after " / ", using the same '|' rules as the
            // popup.
            if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                String en = station.getString("station_name_en");
                en = en.replace("/|","/").replace("|"," ");
                stationNameView.setText(stationNameView.getText() + " / " + en);
            }

            if (station.getInt("d")==1){
                messageView.setText(app.getLocalizedString(station,"d_msg"));
                messageView.setVisibility(View.VISIBLE);
            }
            else{
                messageView.setVisibility(View.GONE);
            }


            // load crossroads and icons
            ArrayList<Drawable> drawableArray = new ArrayList<Drawable>();

            // The order of these seven drawables is the index that a line's "line_icon" value
            // selects, from 0 (metro_icon) to 6 (icon_train).
            drawableArray.add(getResources().getDrawable(R.drawable.metro_icon));
            drawableArray.add(getResources().getDrawable(R.drawable.icon_boat));
            drawableArray.add(getResources().getDrawable(R.drawable.icon_tram));
            drawableArray.add(getResources().getDrawable(R.drawable.icon_bus));
            drawableArray.add(getResources().getDrawable(R.drawable.icon_troll));
            drawableArray.add(getResources().getDrawable(R.drawable.icon_mono));
            drawableArray.add(getResources().getDrawable(R.drawable.icon_train));

            // open hours
            try {
                // Hours are "H:MM" strings. An empty station value falls back to the line's value,
                // and if either stays empty the row is hidden. Example: "5:30" and "0:45" give
                // h=5, m=30, h2=0, m2=45 for the open_hours format.
                String wo = station.getString("wo"), wc = station.getString("wc");
                if (wo.length() == 0) wo = line.getString("line_wo");
                if (wc.length() == 0) wc = line.getString("line_wc");
                if (wo.length()>0 && wc.length()>0){
                    String[] wo_arr = wo.split(":");
                    String[] wc_arr = wc.split(":");

                    int h ,h2, m, m2;
                    h = Integer.parseInt(wo_arr[0]);
                    m = Integer.parseInt(wo_arr[1]);
                    h2 = Integer.parseInt(wc_arr[0]);
                    m2 = Integer.parseInt(wc_arr[1]);
                    openHoursView.setText(String.format(getString(R.string.open_hours),h,m,h2,m2));
                    openHoursView.setVisibility(View.VISIBLE);
                }
                else{
                    openHoursView.setVisibility(View.GONE);
                }
            }
            catch (Exception e){
                // A missing key or a malformed time ends up here and only hides the row.
                e.printStackTrace();
                openHoursView.setVisibility(View.GONE);
            }


            // Rebuilds the transfer list from the "cross" array of station ids; a station without
            // that array hides the transfers section.
            if (station.has("cross")){
                transfersListLayout.removeAllViews();
                transfersLayout.setVisibility(View.VISIBLE);
                for (int x  = 0 ; x < station.getJSONArray("cross").length(); x++){

                    // Each row is inflated without a parent and appended to the list at the end of
                    // the loop.
                    View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cross_station, null);
                    TextView txt;

                    txt = (TextView) view.findViewById(R.id.transferStationName);
                    TextView typeview = (TextView) view.findViewById(R.id.transferLineMark);
                    //stylize
                    TextView lineTxt = view.findViewById(R.id.transferLineName);

                    ImageView iconImage = view.findViewById(R.id.transferIcon);

                    JSONObject station2 = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station.getJSONArray("cross").getString(x));
                    JSONObject line2 = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station2.getString("line_id"));

                    lineTxt.setText(app.getDisplayString(line2,"line_name"));
                    app.styleLineMark(station2.getString("line_id"),typeview);
                    txt.setText(app.getDisplayString(station2,"station_name"));

                    if (!app.isNativeLanguage() && station2.getString("station_name_en").length() > 0){
                        String en = station2.getString("station_name_en");
                        en = en.replace("/|","/").replace("|"," ");
                        txt.setText(txt.getText() + " / " + en);
                    }




                    // An icon index past the end of the array falls back to 0 (metro_icon). A line
                    // without "line_icon" keeps the layout's default image.
                    if (line2.has("line_icon")){
                        int li = line2.getInt("line_icon");
                        if (li >= drawableArray.size()) li = 0;
                        iconImage.setImageDrawable(drawableArray.get(li));
                    }

                    transfersListLayout.addView(view);
                }

            }
            else{
                transfersLayout.setVisibility(View.GONE);
            }




            double lat = station.getDouble("lat");
            double lon = station.getDouble("lon");

            // Skipped while the map is not ready; the map-ready callback calls showStation again
            // for the stored id.
            if (googleMap!=null) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17));


            // The distance stays 0, which hides the row, when the station has a zero latitude or
            // longitude or no location is known. Otherwise it is the Location.distanceTo result in
            // meters.
            double meters = 0;
            // set distance

            if (lat != 0 && lon != 0 && app.location != null) {
                Location locationA = new Location("");
                locationA.setLatitude(lat);
                locationA.setLongitude(lon);


                // show km
                meters = locationA.distanceTo(app.location);
            }


            if (meters > 0){
                distanceView.setText(app.formatDistance(meters));
                distanceLayout.setVisibility(View.VISIBLE);
            }
            else{
                distanceLayout.setVisibility(View.GONE);
            }

            // The scheme button shows only for stations with scheme == 1. Its listener is replaced
            // on each call and opens SchemeActivity with this station's id.
            if (station.has("scheme") && station.getInt("scheme")==1) {
                schemeButton.setVisibility(View.VISIBLE);
                schemeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent schemeIntent = new Intent(getContext(), SchemeActivity.class);
                        try {
                            schemeIntent.putExtra("id", station.getString("station_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getActivity().startActivity(schemeIntent);
                    }
                });
            }
            else{
                schemeButton.setVisibility(View.GONE);
            }



            // The panel starts HIDDEN; COLLAPSED brings its peek area on screen.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    
    /**
     * Registers for events on every start. When metro data is available it reloads the scheme and
     * then centers it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        if (MyApplication.metroData==null || (!MyApplication.metroData.has("metro"))){
            app.loadMetroData(false);
        }
        // Checked again after the load attempt; without a "metro" object the scheme is left as it
        // is.
        if (MyApplication.metroData != null && MyApplication.metroData.has("metro")) {
            loadMapData();
            centerMap(MyApplication.mapWidth / 2, MyApplication.mapHeight / 2);
        }
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // While stopped this fragment is unregistered, so events posted in that time are not
        // delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the mapsforge view if one was created.
        if (offlineMapView != null) offlineMapView.destroyAll();
    }

    /**
     * Clears the route endpoints and the selection. "resetRoute" is posted before the clearing and
     * "routeComplited" after it, so handlers of the latter find no selection and hide the route
     * controls.
     */
    public void resetRoute() {
        EventBus.getDefault().post(new MessageEvent("resetRoute"));

        MyApplication.fromStationId = "";
        MyApplication.toStationId = "";
        MyApplication.selectedIndex = -1;

        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    /**
     * Builds the mapsforge offline view inside the panel's map frame, but only when "offline.map"
     * exists in the app files directory; otherwise offlineMapView stays null.
     */
    void initOfflineMap(){
        File mapfile = new File(context.getFilesDir().getPath(), "offline.map");

        long mapSize = mapfile.length();

        // File.length returns 0 for a missing file, so this one test returns early for an absent,
        // empty or oversize file.
        if (mapSize < 1 || mapSize>Integer.MAX_VALUE) return;


        // The graphic factory is created before the MapView is constructed, which the MapView
        // needs.
        AndroidGraphicFactory.createInstance(app);

        FrameLayout frameLayout = rootView.findViewById(R.id.botmaps);

        offlineMapView = new MapView(getContext());
        frameLayout.addView(offlineMapView);

        offlineMapView.setZoomLevelMin((byte)8);

        try {
            offlineMapView.setClickable(false);
            offlineMapView.getMapScaleBar().setVisible(false);
            offlineMapView.setBuiltInZoomControls(false);

            // Tile cache named "mapcache", sized from the view's tile size, a screen ratio of 1
            // and the frame buffer's overdraw factor.
            TileCache cache = AndroidUtil.createTileCache(context, "mapcache",
                        offlineMapView.getModel().displayModel.getTileSize(), 1f,
                        offlineMapView.getModel().frameBufferModel.getOverdrawFactor());
            MapFile file1 = new MapFile(mapfile);

            // Both handlers return true, so taps and long presses on the preview map are consumed.
            tileRenderLayer = new TileRendererLayer(cache, file1,
                        offlineMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onTap(LatLong layerLatLong, Point layerXY, Point tapXY) {
                    super.onTap(layerLatLong, layerXY, tapXY);
                    return true; // consume event
                }

                @Override
                public boolean onLongPress(LatLong layerLatLong, Point layerXY, Point tapXY) {
                    return true; // consume event
                }
            };
            tileRenderLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

            offlineMapView.getLayerManager().getLayers().add(tileRenderLayer);

        } catch (Exception e){
            // A failure here leaves the MapView in the frame but without a tile layer.
            e.printStackTrace();
        }

    }

    /**
     * Without location permission it only requests it, with request code 1; a later
     * "locationPermission.1" event runs this method again. With permission it scans all stations
     * for the one nearest to the last passive location and posts "open.<id>" for it.
     */
    void locateNearestStation(){
        int fine_location = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
        boolean locationPermission = fine_location == PackageManager.PERMISSION_GRANTED;

        if (!locationPermission){

            String[] permissions = new String[1];
            permissions[0] = "android.permission.ACCESS_FINE_LOCATION";

            int requestCode = 1;
            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
        }
        else{
            // nearest station
            app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            JSONObject addressObj;

            JSONObject nearestStation= null;
            // The starting value of 99,999,999 m is above any real distance, so the first usable
            // station wins the first comparison.
            double distance,shortestDistance = 99999999;

            try {
                Iterator<String> iter = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();

                while (iter.hasNext()) {
                    String key = iter.next();


                    addressObj = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(key);

                    // Stations with an empty name, or with a zero latitude or longitude, are
                    // skipped.
                    if (addressObj.getString("station_name").length()>0){
                        double lat = addressObj.getDouble("lat"), lon = addressObj.getDouble("lon");

                        if (lat == 0 || lon == 0)
                            continue;


                        // distance
                        Location locationA = new Location("provider");
                        locationA.setLatitude(lat);
                        locationA.setLongitude(lon);

                        distance = app.location.distanceTo(locationA);


                        // find
                        if(distance < shortestDistance) {
                            shortestDistance = distance;
                            nearestStation = addressObj;

                        }
                    }

                }
                if (nearestStation!=null){
                    // Posting the event lets the "open" branch of onMessageEvent center the scheme
                    // and show the popup.
                    EventBus.getDefault().post(new MessageEvent("open."+nearestStation.getString("station_id") ));
                }
            }
            catch (Exception e){

            }
        }

    }
    /**
     * Deferred through the view's message queue instead of scrolling at once.
     */
    public void centerMap(double x, double y){
        mapView.post(new Runnable() {
            @Override
            public void run() {
                mapView.scrollToAndCenter(x,y);
            }
        });
    }

    /**
     * Builds the screen: bottom panel, Google and offline maps, the ad banner, buttons, the tile
     * view with its overlay and pulse markers. It then loads the scheme and, if location
     * permission is granted, posts a "location" event 300 ms later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        rootView = getView();

        // The cast requires the app's Application class to be MyApplication.
        app = (MyApplication)getContext().getApplicationContext();

        slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);





        // The panel starts hidden; showStation collapses it into view.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);

                // On expansion the offline map is used only when not online: it is created on
                // first need and centered on the shown station at zoom 17. When online it is
                // hidden, which leaves the Google map.
                if (newState==SlidingUpPanelLayout.PanelState.EXPANDED){
                    if (!app.isOnline(context)){

                        if (offlineMapView == null){
                            initOfflineMap();
                        }

                        if (offlineMapView != null) {
                            try {
                                JSONObject addressObj;

                                addressObj = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);

                                double lat = addressObj.getDouble("lat"), lon = addressObj.getDouble("lon");

                                offlineMapView.setCenter(new LatLong(lat, lon));
                                offlineMapView.setZoomLevel((byte)17);

                                offlineMapView.setVisibility(View.VISIBLE);
                            }
                            catch (JSONException e){
                                e.printStackTrace();
                            }
                        }

                    }
                    else{
                        if (offlineMapView!=null)
                            offlineMapView.setVisibility(View.GONE);
                    }

                }

                // Collapsing or hiding the panel hides the offline map again.
                if ((newState==SlidingUpPanelLayout.PanelState.COLLAPSED ||
                        newState==SlidingUpPanelLayout.PanelState.HIDDEN) && offlineMapView!=null){
                    offlineMapView.setVisibility(View.GONE);
                }
            }
        });



        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.botmap);
        // Once the child Google map is ready it is stored, a pending station is shown again so the
        // camera moves there, and all gestures are turned off, which leaves a static preview.
        new MapReadyHelper(mapFragment, new MapReadyHelper.MapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                googleMap = map;
                if (stationId!=null && stationId.length() > 0){
                    showStation(stationId);
                }

                googleMap.getUiSettings().setAllGesturesEnabled(false);



            }
        });



        ImageButton botClose = rootView.findViewById(R.id.botClose);
        // Close hides the panel, forgets the shown station and removes the popup marker from the
        // scheme.
        botClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                stationId = null;
                if (stationPopup!=null){
                    mapView.removeMarker(stationPopup);
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            };
        });
        stationNameView = (TextView) rootView.findViewById(R.id.botStationName);
        lineNameView = (TextView) rootView.findViewById(R.id.botLineName);
        lineMarkView = (TextView) rootView.findViewById(R.id.botLineMark);
        messageView = (TextView) rootView.findViewById(R.id.msg);
        adLayout = (LinearLayout) rootView.findViewById(R.id.botGReklam);
        openHoursView = (TextView) rootView.findViewById(R.id.botOpenHours);


        // The cast requires the line mark background to be a GradientDrawable; its color starts as
        // red.
        GradientDrawable bgShape = (GradientDrawable)lineMarkView.getBackground();
        bgShape.setColor(Color.RED);


        mapView = new MapTileView(getContext());
        mapView.setId(R.id.tileview_id);
        // The fixed id together with save enabled lets the tile view take part in view state
        // saving.
        mapView.setSaveEnabled(true);


        AdRequest adRequest;

        // A stored "GDPR" value of 999 requests non-personalized ads through the AdMob "npa"
        // extra. Any other value, including the default 1, requests normal ads.
        if (MyApplication.prefs.getInt("GDPR",1) != 999) {
            adRequest = new AdRequest
                    .Builder()
                    .build();
        }
        else{
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        }


        AdView adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);

        // A null or empty banner id falls back to a fixed unit id string.
        if (MyApplication.bannerId != null && MyApplication.bannerId.length()>0) {
            adView.setAdUnitId(MyApplication.bannerId);
        }
        else{
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
        }
        adLayout.addView(adView);

        adView.loadAd(adRequest);




        Button schemesButton = rootView.findViewById(R.id.mapsclick);
        // Opens SecondMapActivity with the currently shown station id, which may be null.
        schemesButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {


                Intent intent = new Intent(getContext(), SecondMapActivity.class);
                intent.putExtra("active_station",stationId);
                getContext().startActivity(intent);
            }

        });

        schemeButton = rootView.findViewById(R.id.schemeButton);



        FrameLayout mainContent = (FrameLayout) rootView.findViewById(R.id.content);
        mainContent.addView(mapView);
        transfersLayout = rootView.findViewById(R.id.transfers);
        transfersListLayout = rootView.findViewById(R.id.transferslist);
        distanceLayout = rootView.findViewById(R.id.dist);
        distanceView = rootView.findViewById(R.id.distkm);

        Button navi = rootView.findViewById(R.id.naviButton);
        // Builds a Google Maps directions URL with walking mode and the station's "lat,lon" as
        // destination, for example "1.5,2.5", and opens it with ACTION_VIEW. The empty path
        // segment gives the URL a trailing slash after "dir". It does nothing while no station is
        // shown.
        navi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stationId != null){
                    try {
                        JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
                        double latitude = station.getDouble("lat");
                        double longitude = station.getDouble("lon");

                        // walking directions to the station in Google Maps
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("")
                                .appendQueryParameter("api", "1")
                                .appendQueryParameter("travelmode", "walking")
                                .appendQueryParameter("destination", latitude+","+longitude);
                        String url = builder.build().toString();
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                        mapIntent.setData(Uri.parse(url));
                        startActivity(mapIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }



            }
        });
        //cancel route show/hide
        cancelRouteButton = rootView.findViewById(R.id.cancelRoute);
        cancelRouteButton.bringToFront();
        cancelRouteButton.setVisibility(View.GONE);
        // Posts "resetRoute" for the route pager, clears the endpoints and selection, then posts
        // "cancelRoute", whose handler stops the pulses and recenters the scheme.
        cancelRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("resetRoute"));

                MyApplication.fromStationId = "";
                MyApplication.toStationId = "";
                MyApplication.selectedIndex = -1;

                EventBus.getDefault().post(new MessageEvent("cancelRoute"));
            }
        });

        progressBar = rootView.findViewById(R.id.progress);
        // mutate gives this bar its own drawable state, so the white tint does not reach other
        // users of the same drawable.
        Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
        progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);


        progressBar.setVisibility(View.GONE);

        // The offline prompt starts hidden; updateOfflinePrompt below decides whether to show it.
        offlinePrompt = rootView.findViewById(R.id.offline_prompt);
        offlinePrompt.setVisibility(View.GONE);
        offlinePrompt.bringToFront();


        rewardButton = rootView.findViewById(R.id.reward);
        // Posts offline-show, showMap and offline-watch in that order. Here only offline-show is
        // handled: it unhides the prompt and clears the hidden preference.
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-show"));
                EventBus.getDefault().post(new MessageEvent("showMap"));
                EventBus.getDefault().post(new MessageEvent("offline-watch"));

            }
        });
        cancelOfflineButton = rootView.findViewById(R.id.cancelOffline);
        // offline-cancel hides the prompt and stores that choice in the preferences.
        cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-cancel"));
            }
        });
        updateOfflinePrompt();

        ImageButton favButton = rootView.findViewById(R.id.fav);
        favButton.bringToFront();
        favButton.setOnClickListener(favClickListener);
        ImageButton locButton = rootView.findViewById(R.id.loc);
        locButton.setOnClickListener(locateClickListener);
        locButton.bringToFront();

        schemeBackground = rootView.findViewById(R.id.schemebg);

        shareButton = rootView.findViewById(R.id.sharebutton);

        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is the my_route string, a newline, then a link made of a fixed
                // base, the app_prefix string and "#scheme/<from>/<to>", for example ending in
                // "#scheme/12/47".
                String shareUrl = "https://metroguides.example";
                shareUrl += getString(R.string.app_prefix);
                shareUrl += "#scheme/";
                shareUrl += MyApplication.fromStationId;
                shareUrl += "/";
                shareUrl += MyApplication.toStationId;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_route)+"\n"+shareUrl);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share));
                startActivity(shareIntent);

            }
        });

        slideDownView = (SlideDownView) rootView.findViewById(R.id.slide_down_view);
        slideDownView.bringToFront();
        slideDownView.setup(mainContent, this,false);

        // Any touch on the scheme hides the panel and forgets the shown station, and a press also
        // posts "clearFocus". Returning false leaves the touch to the tile view, so panning still
        // works and a hotspot tap reopens the panel through showStation.
        mapView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                stationId = null;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EventBus.getDefault().post(new MessageEvent("clearFocus"));

                }


                return false;
            }
        });



        // FIT keeps the minimum scale at the level where the whole scheme fits the view.
        mapView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
        // Default anchor offsets of -0.5 of a marker's width and height; the popup passes its own
        // -0.5 and -1 instead.
        mapView.setMarkerAnchorPoints(-0.5f, -0.5f);
        mapView.setShouldRenderWhilePanning(true);

        overlayLayout = new RelativeLayout(getContext());
        routeOverlay = new MetroLinesView(getContext());

        // Margins are set on the overlay's existing RelativeLayout params, which are reused when
        // it is added to overlayLayout.
        RelativeLayout.LayoutParams routeParams = (RelativeLayout.LayoutParams) routeOverlay.getLayoutParams();

        routeParams.setMargins(50, 300, 100, 200);
        routeOverlay.setLayoutParams(routeParams);

        mapView.registerOverlay(routeOverlay);
        // 40 dp in pixels, for example 120 px at density 3. The pulse markers use it as their size
        // and to center themselves on a station.
        markerSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()



        );

        // Each pulse marker sits in its own RelativeLayout registered as a scaling group, so it
        // scales with the scheme and its margins act as scheme coordinates.
        RelativeLayout parentMarker = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams absParamsMarker =
                new RelativeLayout.LayoutParams(markerSize,markerSize);

        absParamsMarker.leftMargin = 0;
        absParamsMarker.topMargin = 0;

        startPulse = new PulseMarker(getContext());
        startPulse.setColor(Color.parseColor("#00FF00"));
        startPulse.setDuration(3000);
        parentMarker.addView(startPulse,absParamsMarker);
        mapView.addScalingViewGroup(parentMarker);




        parentMarker = new RelativeLayout(getContext());
        absParamsMarker = new RelativeLayout.LayoutParams(markerSize,markerSize);
        absParamsMarker.leftMargin = 0;
        absParamsMarker.topMargin = 0;

        endPulse = new PulseMarker(getContext());
        endPulse.setColor(getResources().getColor(android.R.color.holo_blue_dark));
        endPulse.setDuration(3000);
        parentMarker.addView(endPulse,absParamsMarker);
        mapView.addScalingViewGroup(parentMarker);


        parentMarker = new RelativeLayout(getContext());
        absParamsMarker = new RelativeLayout.LayoutParams(markerSize,markerSize);
        absParamsMarker.leftMargin = 0;
        absParamsMarker.topMargin = 0;

        PulseMarker testMarker = new PulseMarker(getContext());
        testMarker.setColor(Color.parseColor("#FF0000"));
        testMarker.setDuration(3000);
        parentMarker.addView(testMarker,absParamsMarker);
        mapView.addScalingViewGroup(parentMarker);




        overlayLayout.addView(routeOverlay,routeParams);

        // From here on, context is the tile view's context, and popups created later use it.
        context = mapView.getContext();
        mapView.addScalingViewGroup(overlayLayout);

        if (MyApplication.metroData==null || (!MyApplication.metroData.has("metro"))){
            app.loadMetroData(false);
        }


        // Requires metroData to be non-null after the load attempt; the scheme loads only when a
        // "metro" object is present.
        if (MyApplication.metroData.has("metro")){

            loadMapData();
        }

        // With location permission already granted, a "location" event is posted after 300 ms
        // through a Handler on the current thread.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("location"));
                        }
                    },
                    300);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    /**
     * Reads the stored hidden flag. The prompt shows only when it is not hidden, no offline map
     * exists and a rewarded ad is loaded. If the ad is not loaded yet, "offline-loaded" applies
     * the same test later.
     */
    void updateOfflinePrompt(){
        offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden",false);

        MyApplication.prefsEditor.commit();

        if (offlinePromptHidden || app.hasOfflineMap()){
            offlinePrompt.setVisibility(View.GONE);
            return;

        }


        if (MyApplication.rewardedAdLoaded) offlinePrompt.setVisibility(View.VISIBLE);

    }

    public void reloadBanner() {
        loadBannerImage();
    }
    /**
     * Dispatches on the event name: exact names for plain events, and the part before the first
     * dot for events with a parameter, so "setFrom.12" splits into "setFrom" and "12". Each branch
     * is tested independently. Only the setFrom and setTo branches return early, and only for the
     * id "0".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.d("event", "onMessageEvent: " + event.eventName);

        String[] eventparts = event.eventName.split("\\.");



        // Replans with the current endpoints.
        if (event.eventName.equals("route")){
            updateRoute();
        }
        if (event.eventName.equals("datachanged")){
            // Refreshes the route pager's adapters after the data changes.
            slideDownView.refreshAdapters();


        }
        // Follows route planning or reset. With a selected route it collapses the route pager and
        // shows the cancel and share buttons; otherwise it hides them. In both cases the overlay
        // redraws and fitRouteToView runs, which does nothing without a selection.
        if (event.eventName.equals("routeComplited")){
            if (MyApplication.selectedIndex>=0){
                slideDownView.resetAndCollapse();
                cancelRouteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                setRouteMargin(true);
            }
            else{
                slideDownView.animateHide();
                cancelRouteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                setRouteMargin(false);
            }

            routeOverlay.invalidate();


            fitRouteToView();

        }

        // Reads eventparts[1], so the name has to contain a dot; a value of "1" runs the
        // nearest-station search again.
        if (eventparts[0].equals("locationPermission") && eventparts[1].equals("1")){
            locateNearestStation();
        }

        //reset
        if (event.eventName.equals("softCancelRoute")){

            // A soft cancel hides and stops only the pulses whose endpoint has been cleared and
            // keeps the other. A selected route is dropped, reported through routeComplited, and
            // the scheme slides back to its center at scale 1.
            if (MyApplication.fromStationId.length() == 0){
                startPulse.setVisibility(View.GONE);
                startPulse.stop();
            }
            if (MyApplication.toStationId.length() == 0){
                endPulse.setVisibility(View.GONE);
                endPulse.stop();
            }

            if (MyApplication.selectedIndex>=0){
                MyApplication.selectedIndex = -1;
                EventBus.getDefault().post(new MessageEvent("routeComplited"));
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.slideToAndCenterWithScale(MyApplication.mapWidth/2d, MyApplication.mapHeight/2d, 1);
                    }
                });
            }
        }

        if (event.eventName.equals("cancelRoute")){
                // A full cancel hides both pulses, then resetRoute clears the endpoints and the
                // selection, and the scheme slides to its center at scale 1.
                startPulse.setVisibility(View.GONE);
                endPulse.setVisibility(View.GONE);
                startPulse.stop();
                endPulse.stop();
                resetRoute();
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.slideToAndCenterWithScale(MyApplication.mapWidth/2d, MyApplication.mapHeight/2d, 1);
                    }
                });

        }

        if (event.eventName.equals("offline-loaded")){
            // Applies the same visibility test as updateOfflinePrompt, using the cached hidden
            // flag instead of rereading the preference.
            if (!offlinePromptHidden && !app.hasOfflineMap()) {
                if (MyApplication.rewardedAdLoaded) offlinePrompt.setVisibility(View.VISIBLE);
            }


        }
        if (event.eventName.equals("offline-start")){
            // offline-start shows the progress bar in place of the reward button; offline-stop
            // reverses that and also hides the prompt.
            progressBar.setVisibility(View.VISIBLE);
            rewardButton.setVisibility(View.GONE);
        }
        if (event.eventName.equals("offline-stop")){
            offlinePrompt.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
        }
        if (event.eventName.equals("offline-show")){
            if (MyApplication.rewardedAdLoaded) offlinePrompt.setVisibility(View.VISIBLE);
            offlinePromptHidden = false;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden", false);
            MyApplication.prefsEditor.commit();

        }
        if (event.eventName.equals("offline-cancel")){
            offlinePrompt.setVisibility(View.GONE);
            offlinePromptHidden = true;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden", true);
            MyApplication.prefsEditor.commit();

        }

        if (eventparts[0].equals("offlineprg")){

            // "offlineprg.40" sets the progress to 40; a non-numeric value throws
            // NumberFormatException out of the handler.
            int progress = Integer.parseInt(eventparts[1]);

            progressBar.setProgress(progress);
        }

        if (event.eventName.equals("reloadMap")){
            // Reloads the scheme only when metro data holds a "metro" object.
            if (MyApplication.metroData.has("metro"))
                loadMapData();
        }
        if (event.eventName.equals("resetRoute")){

            // Returns the route pager to its initial pages.
            slideDownView.resetPages();
        }
        if (event.eventName.equals("closeHandle")){
            slideDownView.animateToPeek();
        }
        if (event.eventName.equals("slidedown")){
            // Hides the panel and forgets the shown station, the same as touching the scheme.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            stationId = null;
        }
        if (eventparts[0].equals("routePage")){
            // "routePage.N" selects route page N, with false as the second argument, then redraws
            // and refits the view to that route.
            int pos = Integer.parseInt(eventparts[1]);

            slideDownView.selectPage(pos,false);

            routeOverlay.invalidate();

            fitRouteToView();

        }


        // "setFrom.<id>" shows the station, records it as the start, centers it, moves and starts
        // the green pulse, and places the popup there with its buttons hidden. The id "0" is
        // ignored.
        if (eventparts[0].equals("setFrom")){
            JSONObject station;
            try {
                if (eventparts[1].equals("0")) return;
                station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(eventparts[1]);


                showStation(station.getString("station_id"));

                MyApplication.fromStationId = eventparts[1];



                mapView.slideToAndCenter(station.getDouble("x_p"),station.getDouble("y_p"));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) startPulse.getLayoutParams();
                // These margins center the marker on the station: with x_p 500 and markerSize 120,
                // leftMargin is 440.
                layoutParams.leftMargin =  station.getInt("x_p") - markerSize/2;
                layoutParams.topMargin = station.getInt("y_p") - markerSize/2 ;
                startPulse.setLayoutParams(layoutParams);
                startPulse.setVisibility(View.VISIBLE);
                startPulse.start();

                if (stationPopup == null){
                    stationPopup = new StationPopup(context);
                    stationPopup.fromButton.setOnClickListener(fromClickListener);
                    stationPopup.toButton.setOnClickListener(toClickListener);
                }

                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.hideButtons();
                // Errors from placing the popup are ignored, so the rest of the popup setup still
                // runs.
                try{
                    mapView.addMarker(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), -0.5f, -1f);
                }
                catch (Exception e){

                }
                stationPopup.animateIn();
                stationPopup.json = station;
                stationPopup.setTitle(app.getDisplayString(station,"station_name"));

                if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String en = station.getString("station_name_en");
                    en = en.replace("/|","/").replace("|"," ");
                    stationPopup.setSubtitle(en);
                }
                else{
                    stationPopup.setSubtitle(null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same as setFrom, but for the destination and the blue pulse, and it stores the id before
        // calling showStation. For stations without a scheme it also hides the popup's arrow,
        // makes its row unclickable and clears its distance.
        if (eventparts[0].equals("setTo")){
            JSONObject station;
            try {
                if (eventparts[1].equals("0")) return;
                station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(eventparts[1]);


                MyApplication.toStationId = eventparts[1];

                showStation(station.getString("station_id"));
                mapView.slideToAndCenter(station.getDouble("x_p"),station.getDouble("y_p"));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) endPulse.getLayoutParams();
                layoutParams.leftMargin = station.getInt("x_p") - markerSize/2;
                layoutParams.topMargin = station.getInt("y_p") - markerSize/2;
                endPulse.setLayoutParams(layoutParams);
                endPulse.setVisibility(View.VISIBLE);
                endPulse.start();


                if (stationPopup == null){
                    stationPopup = new StationPopup(context);
                    stationPopup.fromButton.setOnClickListener(fromClickListener);
                    stationPopup.toButton.setOnClickListener(toClickListener);
                }

                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.hideButtons();
                try{
                    mapView.addMarker(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), -0.5f, -1f);
                }
                catch (Exception e){

                }
                stationPopup.animateIn();
                stationPopup.json = station;
                stationPopup.setTitle(app.getDisplayString(station,"station_name"));

                if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String en = station.getString("station_name_en");
                    en = en.replace("/|","/").replace("|"," ");
                    stationPopup.setSubtitle(en);
                }
                else{
                    stationPopup.setSubtitle(null);
                }

                if (!station.has("scheme") || (station.getInt("scheme")!=1)){
                    stationPopup.setArrowVisible(false);
                    stationPopup.contentRow.setClickable(false);
                    stationPopup.setKm(null);
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // "open.<id>" centers on the station and shows the popup with its from/to buttons. It does
        // not touch the bottom panel.
        if (eventparts[0].equals("open")){
            JSONObject station;
            try {
                // This local shadows the stationId field, which stays unchanged.
                String stationId = eventparts[1];

                station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
                mapView.slideToAndCenter(station.getDouble("x_p"),station.getDouble("y_p"));

                if (stationPopup == null){
                    stationPopup = new StationPopup(context);
                    stationPopup.fromButton.setOnClickListener(fromClickListener);
                    stationPopup.toButton.setOnClickListener(toClickListener);
                }

                stationPopup.fromButton.setText(R.string.from);
                stationPopup.toButton.setText(R.string.to);
                stationPopup.showButtons();
                mapView.addMarker(stationPopup, station.getDouble("x_p"), station.getDouble("y_p"), -0.5f, -1f);
                stationPopup.animateIn();
                stationPopup.json = station;
                stationPopup.setTitle(app.getDisplayString(station,"station_name"));

                if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String en = station.getString("station_name_en");
                    en = en.replace("/|","/").replace("|"," ");
                    stationPopup.setSubtitle(en);
                }
                else{
                    stationPopup.setSubtitle(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * With both endpoints set, it removes the popup, hides the panel, shows either the GDPR prompt
     * or an interstitial, and runs the route planner. With an endpoint missing it only drops a
     * selected route. In every case it posts routeComplited, so the route controls and overlay
     * follow the new state.
     */
    public void updateRoute() {

        if (MyApplication.fromStationId.length()>0 && MyApplication.toStationId.length()>0) {

            RoutePlanner p = new RoutePlanner(getContext(), MyApplication.fromStationId , MyApplication.toStationId );


            if (stationPopup!=null) {
                mapView.removeMarker(stationPopup);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                stationId = null;
            }


            // The interstitial is shown only when maybeShowGdpr returns false.
            if (!app.maybeShowGdpr(context,false,rootView.findViewById(R.id.root_view))){
                app.showInterstitial();
            }

            p.planRoutes();


        }
        else if (MyApplication.selectedIndex>=0){

            EventBus.getDefault().post(new MessageEvent("resetRoute"));
            MyApplication.selectedIndex = -1;
        }

        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    /**
     * Zooms and centers the scheme on the bounding box of the selected route's stations, leaving
     * room for the controls: 100 dp in total across the width, 90 dp at the top and 75 dp at the
     * bottom. Nothing happens while no route is selected.
     */
    public void fitRouteToView(){
        try {
            if (MyApplication.selectedIndex>=0) {

                JSONObject station;
                int x, y, x1, x2, y1, y2;



                // x1/y1 track the maximum, x2/y2 the minimum station coordinates
                x1 = 0;
                // x2 and y2 start at the map size and x1 and y1 at 0, so the first usable station
                // sets both ends of each range.
                x2 = MyApplication.mapWidth;
                y1 = 0;
                y2 = MyApplication.mapHeight;
                ArrayList<String> routes = MyApplication.mapLayers.get(MyApplication.selectedIndex).rawRoute;
                Iterator<String> iter = routes.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();
                    station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(s);
                    x = station.getInt("x_p");
                    y = station.getInt("y_p");

                    // Stations with a zero or negative coordinate are left out of the box.
                    if (x <= 0 || y <= 0) {
                        continue;
                    }



                    if (x > x1) {
                        x1 = x;
                    }
                    if (x < x2) {
                        x2 = x;
                    }
                    if (y > y1) {
                        y1 = y;
                    }
                    if (y < y2) {
                        y2 = y;
                    }
                }

                int pl, pt, pb;

                pl = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()
                );

                pt = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()
                );

                pb = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()
                );


                int frameWidth;
                float newScale1, newScale2;

                // Example at density 3 on a 1080x1920 root, with stations spanning x 100..500 and
                // y 200..400: pl=300, pt=270, pb=225, width fit (1080-300)/400=1.95, height fit
                // (1920-270-225)/200=7.125.
                frameWidth = (x1 - x2);
                newScale1 = (float) (rootView.getWidth() - pl) / frameWidth;

                frameWidth = (y1 - y2);
                newScale2 = (float) (rootView.getHeight() - pt - pb) / frameWidth;

                float newScale;

                // The smaller fit wins so that both dimensions fit, and the result is capped at 6.
                // A route along one row has zero height and an infinite height fit, so the width
                // fit or the cap decides.
                newScale = (newScale1 < newScale2) ? newScale1 : newScale2;
                if (newScale > 6) newScale = 6;

                // (x1 - x2) / 2 uses integer division. newY moves the center up by pb/scale/2
                // scheme units; in the example above the center is x 300 and y 300 - 225/1.95/2,
                // about 242.3.
                final double newX = x2 + (x1 - x2) / 2;
                final double newY = y2 + (y1 - y2) / 2 - pb / newScale / 2d;
                final float scale = newScale;

                // The slide runs later on the view queue; the surrounding catch covers only the
                // computation above.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.slideToAndCenterWithScale(newX, newY, scale);
                    }
                });
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }
}
