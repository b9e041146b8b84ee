/*
 * Shows nearby metro stations as labelled popups over a live camera view, placing each by compass
 * bearing and distance. startSensors builds the views once through initViews, which also loads the
 * station markers, then starts the orientation sensor and calls checkPermissions. That either asks
 * for location and camera access, or subscribes to GPS and attaches the camera preview. Location
 * fixes go through onLocationChanged into updateMarkers, which recomputes bearing and distance,
 * sorts and calls updateRadar; orientation readings update azimuth and also call updateRadar,
 * which sets each marker's margins. stopSensors stops the orientation sensor and GPS updates and
 * removes the camera preview.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import com.dordafen.metro.hamburg.R;
import orientation.OrientationSensor;
import orientationlistener.OrientationListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The fragment is its own orientation and location listener, so sensor and GPS callbacks arrive
 * here and share the fields below with the layout code.
 */
public class ArRadarFragment extends Fragment implements OrientationListener, LocationListener {
    static String LOG_TAG = "app";
    CameraPreview cameraPreview;
    FrameLayout frame, overlay, markers;
    RadarView radarView;
    LinearLayout display;
    TextView notInRangeText, kmText;
    SeekBar distanceSeekBar;
    OrientationSensor orientationSensor;
    boolean debugMode = false;
    protected LocationManager locationManager;
    public MyApplication app;
    Context context;
    DisplayMetrics displayMetrics;
    float screenWidth;
    int markerWidth, markerHeight;
    /**
     * Set by initViews and cleared in onStop, so the next startSensors after a stop rebuilds the
     * views and the orientation sensor.
     */
    boolean initialized = false;
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * Heading in degrees, written only by onOrientationChanged and read by updateRadar to turn
     * each station's bearing into a screen column.
     */
    public Double azimuth = 0d;

    /**
     * Stops a second permission dialog while one request is pending; the delayed task below clears
     * it after 30 seconds.
     */
    boolean permissionRequested = false;
    private void checkPermissions() {
        boolean locationAvailable = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
        boolean cameraAvailable = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;
        if(!locationAvailable || !cameraAvailable) {
            HashSet<String> permissions = new HashSet<>();
            // Request code: 1 if only location is missing, 2 if only camera is missing, 3 if both.
            // With both missing, the camera branch sets 2 and the last check puts it back to 3.
            int permissionNumber = 3;
            if(!locationAvailable) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionNumber = 1;
            }
            if(!cameraAvailable) {
                permissions.add(Manifest.permission.CAMERA);
                permissionNumber = 2;
            }
            if(!locationAvailable && !cameraAvailable) {
                permissionNumber = 3;
            }
            Log.d(LOG_TAG, "enablePermissions: " + Arrays.toString(permissions.toArray(new String[permissions.size()])));
            if(!permissionRequested) {
                ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), permissionNumber);
                permissionRequested = true;

                // allow asking again after 30 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequested = false;
                    }
                }, 30000);

            }

        }else{
            try {
                // GPS fixes at most every 10 seconds or 10 metres; a failure is only printed and
                // the code below still runs.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Seeds the position from the passive provider's last fix, which may be null;
            // onLocationChanged then stores null and updateMarkers just shows the out-of-range
            // text.
            app.location = locationManager.getLastKnownLocation(
                    LocationManager.PASSIVE_PROVIDER);
            onLocationChanged(app.location);
            try {
                // The preview is created only once per start; overlay and markers are then raised
                // so they draw above the camera image.
                if(cameraPreview== null) {
                    cameraPreview = new CameraPreview(getActivity().getBaseContext());
                    frame.addView(cameraPreview);
                    frame.bringChildToFront(overlay);
                    frame.bringChildToFront(markers);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stationMarkers = null; // they sit in this view's container; the next view loads its own
    }

    /**
     * Camera field of view in degrees; 0 means not yet read, so updateRadar fetches it from the
     * camera parameters on first use.
     */
    public float horizontalViewAngle = 0f;

    /**
     * One slot per pixel column of the screen, allocated on the first radar pass and reset to 0
     * and 1 on every pass.
     */
    int[] columnCounts = null;
    int[] columnFlags = null;

    /**
     * Runs only when there is a location, a camera preview with an open camera, loaded markers,
     * orientation support (or debug mode) and at least 16 ms since the last pass.
     */
    public void updateRadar(){
        if(app.location !=null && cameraPreview!=null) {
            if(cameraPreview.camera!=null) {
            }else{
                return;
            }
        }else{
            return;
        }

        if (!orientationSensor.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugMode) {
                return;
            }
        }


        if (stationMarkers == null) {
            return;
        }


        long now = System.currentTimeMillis();
        if (now - lastUpdateTime < 16) {
            return; // throttle updates to 60 times per second
        }
        lastUpdateTime = now;

        if (horizontalViewAngle == 0) {
            horizontalViewAngle = cameraPreview.camera.getParameters().getHorizontalViewAngle();
        }

        // Horizontal scale, e.g. a 1080 px wide screen and a 60 degree view angle give 18 px per
        // degree.
        float pixelsPerDegree = screenWidth / horizontalViewAngle;
        // Vertical room for markers: a station at distance 0 sits at this offset (bottom), one at
        // the range limit at 0 (top).
        float offset = display.getHeight() - markerHeight;

        if (columnCounts == null) {
            columnCounts = new int[(int) screenWidth];
        }

        if (columnFlags == null) {
            columnFlags = new int[(int) screenWidth];
        }

        Arrays.fill(columnCounts, 0);
        Arrays.fill(columnFlags, 1);


        for (StationPopup marker : stationMarkers) {
            // The range is the seek bar value times 100 metres, e.g. progress 20 shows stations up
            // to 2000 m away and hides the rest.
            if (marker.distance > (distanceSeekBar.getProgress() * 100)) {
                marker.setVisibility(View.GONE);
            } else {
                marker.setVisibility(View.VISIBLE);
                int markerOffset = marker.bubbleLayout.getWidth() / 2;
                // Relative angle folded into -180..180. Bearing 10 with azimuth 350 gives -340,
                // plus 360 is 20; bearing 350 with azimuth 10 gives 340, minus 360 is -20.
                float angle = (float) (marker.bearing - azimuth);
                if (angle < 0) {
                    angle += 360;
                }
                if (angle > 180) {
                    angle -= 360;
                }
                // With 18 px per degree on a 1080 px screen, -20 degrees lands at 540 - 360 = 180
                // px from the left edge.
                angle = (screenWidth / 2) + (angle * pixelsPerDegree);
                int column = (int) angle;
                // Linear scale from bottom to top: offset 1000, distance 500 m and range 2000 m
                // give 1000 - 250 = 750.
                angle = offset - marker.distance * offset / (distanceSeekBar.getProgress() * 100);
                // Half the bubble width is taken off the left margin so the bubble centres on its
                // column; before the bubble is laid out its width reads 0.
                marker.layoutParams.setMargins(column - markerOffset, (int) angle, 0, 0);
                marker.setLayoutParams(marker.layoutParams);

            }
        }
        // Asks the radar view to redraw after the markers have moved.
        radarView.invalidate();
    }

    /**
     * Built once by loadStations, null before that and after onDestroyView; updateMarkers keeps it
     * sorted nearest first.
     */
    public ArrayList<StationPopup> stationMarkers = null;
    public void updateMarkers() {
        if (!orientationSensor.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugMode) {
                return;
            }
        }

        if (app.location == null) {
            notInRangeText.setVisibility(View.VISIBLE);
            return;
        }
        // In debug mode a copy of the fix is moved to the network centre, so the stored
        // app.location is left as it was.
        Location location = debugMode ? new Location(app.location) : app.location;
        if (debugMode) {
            location.setLatitude(MyApplication.centerLat);
            location.setLongitude(MyApplication.centerLng);
        }

        // Starts at a value larger than any expected distance, so the first station always sets
        // it.
        float minDistance = 999999;
        if (stationMarkers == null) {
            return;
        }
        for (StationPopup markerStation : stationMarkers) {

            // bearingTo returns -180..180; shifting negatives by 360 gives 0..360, the same range
            // as the heading.
            markerStation.bearing = location.bearingTo(markerStation.location);
            if (markerStation.bearing < 0) {
                markerStation.bearing += 360;
            }

            // Distance in metres, compared against the seek bar range and shown as text on the
            // marker.
            markerStation.distance = location.distanceTo(markerStation.location);

            if (minDistance > markerStation.distance) {
                minDistance = markerStation.distance;
            }


            markerStation.setKm(app.formatDistance(markerStation.distance));
        }
        // The out-of-range hint is hidden only when the nearest station is under 11 km away.
        notInRangeText.setVisibility(minDistance < 11000 ? View.GONE : View.VISIBLE);
        // Nearest first, so the reverse loop below can stack markers by distance.
        Collections.sort(stationMarkers, new Comparator<StationPopup>() {

            @Override
            public int compare(StationPopup s1, StationPopup s2) {
                if (s1.distance > s2.distance) {
                    return 1;
                } else if (s1.distance < s2.distance) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // Walks from farthest to nearest, raising each in turn, so the nearest station ends up
        // drawn on top.
        for (int i = stationMarkers.size() - 1; i >= 0; i--) {
            markers.bringChildToFront(stationMarkers.get(i));
        }
        updateRadar();



    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration needs at least one @Subscribe method on this class, which onMessageEvent
        // provides.
        EventBus.getDefault().register(this);
    }


    /**
     * Does nothing if markers already exist, so repeated initViews calls don't add duplicate
     * views.
     */
    public void loadStations() {
        if(stationMarkers!=null){
            return;
        }
        stationMarkers = new ArrayList<>();

        try {
            Iterator<String> iter = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();

            // A tap asks for the scheme screen, then for the tapped station by the id stored in
            // the bubble's tag, and stops the camera and sensors.
            View.OnClickListener stationClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new MessageEvent("showScheme"));
                    EventBus.getDefault().post(new MessageEvent("open."+v.getTag()));
                    stopSensors();
                }
            };

            // Skips a station whose lat and lon strings match an earlier one exactly, so stations
            // at one spot get a single marker.
            HashSet<String> coordinates = new HashSet<String>();
            while (iter.hasNext()) {
                String stationId = iter.next();
                JSONObject stationData = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
                // Stations with an empty name get no marker.
                if (stationData.getString("station_name").length() > 0) {
                    double lat = stationData.getDouble("lat");
                    double lng = stationData.getDouble("lon");

                    // The first named station seeds the debug centre if none is set; this runs
                    // before the zero check, so a zero coordinate can still become the centre.
                    if (MyApplication.centerLat == 0 && MyApplication.centerLng == 0) {
                        MyApplication.centerLat = lat;
                        MyApplication.centerLng = lng;
                    }

                    //Exclude stations with a zero coordinate
                    if (lat == 0 || lng == 0) {
                        continue;
                    }

                    String coords = stationData.getString("lat") + "," + stationData.getString("lon");
                    if (coordinates.contains(coords)) {
                        continue;
                    } else {
                        coordinates.add(coords);
                    }

                    StationPopup marker = new StationPopup(getContext());

                    // Half-transparent white background.
                    marker.setBg(0x80FFFFFF);

                    // The station id stored here is what the click listener reads back through
                    // v.getTag().
                    marker.bubbleLayout.setTag(stationData.getString("station_id"));
                    marker.location = new Location("");
                    marker.location.setLatitude(lat);
                    marker.location.setLongitude(lng);

                    marker.setTitle(app.getDisplayString(stationData,"station_name"));
                    // English subtitle only outside the native language and when present; "/|"
                    // becomes "/" and any other "|" becomes a space.
                    if (!app.isNativeLanguage() && stationData.getString("station_name_en").length() > 0) {
                        marker.setSubtitle(stationData.getString("station_name_en").replace("/|", "/").replace("|", " "));
                    }else{
                        marker.setSubtitle(null);
                    }

                    marker.setVisibility(View.GONE);
                    marker.hideButtons();
                    marker.arrowView.setVisibility(View.GONE);
                    // Each marker is a fixed 300 by 65 dp box; updateRadar later changes only its
                    // margins.
                    marker.layoutParams = new FrameLayout.LayoutParams(markerWidth, markerHeight);

                    marker.bubbleLayout.setClickable(true);
                    marker.bubbleLayout.setOnClickListener(stationClick);
                    marker.setLayoutParams(marker.layoutParams);
                    stationMarkers.add(marker);


                    markers.addView(marker);
                }
            }
        } catch (Exception e) {
            // A JSON error ends loading; markers added before it stay in the list and on screen.
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        initialized = false;
    }

    /**
     * Must run before the sensor methods, since it creates the orientation sensor and location
     * manager they use.
     */
    public void initViews(){
        initialized = true;
        View layout = getView();

        app = (MyApplication)getContext().getApplicationContext();
        context = getContext();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        orientationSensor = new OrientationSensor(getContext().getApplicationContext(), this);
        orientationSensor.configure(0.5, 10.0, 10.0);
        // Converts the marker size from dp to pixels for this screen's density.
        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

        notInRangeText = (TextView)layout.findViewById(R.id.notInRange);
        frame = (FrameLayout)layout.findViewById(R.id.frame);
        overlay = (FrameLayout)layout.findViewById(R.id.overlay);
        radarView = (RadarView)layout.findViewById(R.id.radar);
        radarView.listener = this;
        radarView.setClickable(true);
        // Holding the radar for over 3 seconds switches debug mode and moves the position to the
        // network centre; returning false lets normal click handling go on.
        radarView.setOnTouchListener(new View.OnTouchListener() {
            long pressTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    pressTime = System.currentTimeMillis();
                }else if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    if(System.currentTimeMillis() - pressTime > 3000 ){
                        Log.d(LOG_TAG, "onTouch: longpress");
                        debugMode = !debugMode;
                        updateMarkers();
                        Toast.makeText(getActivity(), "Debug location",Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        display = (LinearLayout)layout.findViewById(R.id.display);
        markers = (FrameLayout)layout.findViewById(R.id.markers);
        distanceSeekBar = (SeekBar)layout.findViewById(R.id.distanceChange);
        kmText = (TextView)layout.findViewById(R.id.km);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the new range in text, then recomputes the markers so the visibility
                // cutoff follows the bar.
                kmText.setText(app.formatDistance(distanceSeekBar.getProgress() * 100));
                updateMarkers();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width in pixels, used both for the column arrays and for the pixels-per-degree
        // scale.
        screenWidth = displayMetrics.widthPixels;
        loadStations();

        frame.bringChildToFront(overlay);
    }

    /**
     * Time of the last radar pass, used by the 16 ms throttle in updateRadar.
     */
    long lastUpdateTime = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_ar, container, false);

    }

    /**
     * Needs initViews to have run first, because the sensor, location manager and frame are
     * created there.
     */
    public void stopSensors(){
        orientationSensor.stop();
        locationManager.removeUpdates(this);
        frame.removeView(cameraPreview);
        cameraPreview = null;
    }

    /**
     * Views are built before the sensor starts, so orientation callbacks find the views already in
     * place.
     */
    public void startSensors(){
        if(!initialized) {
            initViews();
        }

        orientationSensor.start(SensorManager.SENSOR_DELAY_NORMAL);
        checkPermissions();
    }

    @Override
    public void onOrientationChanged(Double azimuth, Double pitch, Double roll) {
        this.azimuth = azimuth;
        if(app.location !=null) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    Double.valueOf(app.location.getLatitude()).floatValue(),
                    Double.valueOf(app.location.getLongitude()).floatValue(),
                    Double.valueOf(app.location.getAltitude()).floatValue(),
                    System.currentTimeMillis());
            // Adds the local magnetic declination to the sensor heading, so the heading and the
            // station bearings use the same north reference.
            this.azimuth = this.azimuth + geomagneticField.getDeclination();
            // The % operator keeps the sign, so a negative heading stays negative; updateRadar's
            // folding into -180..180 copes with that.
            this.azimuth = this.azimuth % 360;
        }
        updateRadar();
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Stores the fix on the application object, where updateRadar and onOrientationChanged
        // also read it.
        app.location = location;
        updateMarkers();
    }

    /**
     * Has no body; it only gives the class the subscriber method that EventBus registration
     * requires.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
