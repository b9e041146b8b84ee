/*
 * Tests the offline map download and display through StationMapFragment against a local DataServer
 * that serves the offline.map test resource. setUp loads the map bytes, starts the server, marks
 * the intro as seen and lastDownload as now, and registers the test on EventBus, so "offline"
 * events are collected in arrival order. downloadAfterReward marks the rewarded ad loaded, grants
 * the reward, waits for "offline-stop" and checks the progress UI. The tests then inspect the
 * saved file, the MapView and its station markers. tearDown unregisters from EventBus, destroys
 * the activity and stops the server.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import dataserver.DataServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import overlay.StationMarker;

/** The offline map: downloaded after the rewarded video's reward, then shown by the station map in offline mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapTest {
    MyApplication app;
    DataServer server;
    byte[] map;
    ActivityController<MainIntroActivity> controller;
    /**
     * final because the list is cleared between downloads, never replaced.
     */
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Only events starting with "offline" are kept, so other traffic cannot shift the first
        // and last entries the tests check.
        if (event.eventName.startsWith("offline")) events.add(event.eventName);
    }

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        try (InputStream in = getClass().getResourceAsStream("/offline.map")) {
            // These bytes are later compared with the downloaded file.
            map = in.readAllBytes();
        }
        server = new DataServer(0, "{}".getBytes(), map);
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis())
                .putLong("lastDownload", System.currentTimeMillis()).commit();
        // Registering before any activity exists ensures the first "offline-start" is caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    StationMapFragment openStationMap() {
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((BottomNavigationView) controller.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Tab 1 holds the station map fragment.
        return (StationMapFragment) DataUpdateTest.tab(controller.get(), 1);
    }

    void downloadAfterReward(StationMapFragment stationMap) throws Exception {
        // Marking the ad loaded lets the reward path run without a real ad.
        stationMap.rewardedAd.setLoadedForTest();
        // Cleared so event indexes reflect only this download.
        events.clear();
        stationMap.rewardedAd.giveRewardForTest();
        // The progress bar shows as soon as the reward is given, before the download ends.
        assertEquals(View.VISIBLE, stationMap.progressBar.getVisibility());
        // The download runs off the main thread. Both success and failure end with "offline-stop",
        // awaited for up to 10000 ms.
        DataUpdateTest.waitFor(() -> events.contains("offline-stop"), 10000);
        // Idling lets UI updates posted after the stop event run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, stationMap.progressBar.getVisibility());
        assertEquals(View.VISIBLE, stationMap.rewardButton.getVisibility());
    }

    static MapView offlineMapView(StationMapFragment stationMap) {
        // A MapView is present in the maps container only while the offline map is shown;
        // otherwise this returns null.
        ViewGroup maps = stationMap.getView().findViewById(R.id.maps);
        for (int i = 0; i < maps.getChildCount(); i++) {
            if (maps.getChildAt(i) instanceof MapView) return (MapView) maps.getChildAt(i);
        }
        return null;
    }

    static List<StationMarker> stationMarkers(MapView mapView) {
        List<StationMarker> markers = new ArrayList<>();
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (layer instanceof StationMarker) markers.add((StationMarker) layer);
        }
        return markers;
    }

    static int stationsWithPlace() throws Exception {
        int count = 0;
        JSONArray lines = MyApplication.metroData.getJSONArray("jlines");
        for (int i = 0; i < lines.length(); i++) {
            JSONArray stations = lines.getJSONObject(i).getJSONArray("stations");
            for (int j = 0; j < stations.length(); j++) {
                // Counts stations with a non-zero latitude and a non-empty name, the number of
                // markers expected. A station at lat 0 is not counted.
                if (stations.getJSONObject(j).getDouble("lat") != 0 && stations.getJSONObject(j).getString("station_name").length() > 0) count++;
            }
        }
        return count;
    }

    @Test
    public void rewardDownloadsOfflineMapAndStationMapGoesOffline() throws Exception {
        // Points the download at the directory the server serves the map from.
        MyApplication.prefsEditor.putString("offline_map_url", server.url(DataServer.MAP_DIR)).commit();
        StationMapFragment stationMap = openStationMap();
        assertFalse(app.hasOfflineMap());
        assertFalse(stationMap.offlineMode);

        downloadAfterReward(stationMap);

        assertArrayEquals(map, Files.readAllBytes(new File(app.getFilesDir(), "offline.map").toPath()));
        // No file named offline.map.1 remains beside the saved map.
        assertFalse(new File(app.getFilesDir(), "offline.map.1").exists());
        assertEquals("offline-start", events.get(0));
        // Progress events run between the start and stop events, with "offlineprg.100" last.
        assertEquals("offlineprg.100", events.get(events.size() - 2));
        assertEquals("offline-stop", events.get(events.size() - 1));
        assertTrue(stationMap.offlineMode);
        MapView mapView = offlineMapView(stationMap);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // The info window hides while the offline map is shown.
        assertEquals(View.GONE, stationMap.infoWindowFragment.getView().getVisibility());
        assertEquals(stationsWithPlace(), stationMarkers(mapView).size());
    }

    @Test
    public void failedDownloadLeavesNoMapAndOffersItAgain() throws Exception {
        // A path the server does not serve makes the download fail.
        MyApplication.prefsEditor.putString("offline_map_url", server.url("/metro/missing/")).commit();
        StationMapFragment stationMap = openStationMap();

        downloadAfterReward(stationMap);

        assertFalse(new File(app.getFilesDir(), "offline.map").exists());
        assertNull(offlineMapView(stationMap));
        assertEquals(View.VISIBLE, stationMap.offlinePrompt.getVisibility());
        // After a failure the last event is "offline-show", which matches the prompt appearing
        // again.
        assertEquals("offline-show", events.get(events.size() - 1));
    }

    @Test
    public void withoutNetworkStationMapOpensOfflineAndItsMarkersOpenThePopup() throws Exception {
        // The map file is already in place, as if downloaded earlier.
        Files.write(new File(app.getFilesDir(), "offline.map").toPath(), map);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline when the fragment starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StationMapFragment stationMap = openStationMap();

        assertTrue(stationMap.offlineMode);
        MapView mapView = offlineMapView(stationMap);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        List<StationMarker> markers = stationMarkers(mapView);
        assertEquals(stationsWithPlace(), markers.size());
        StationMarker marker = markers.get(0);
        // The marker's position projected to screen pixels serves as both tap points.
        Point xy = mapView.getMapViewProjection().toPixels(marker.getLatLong());
        // onTap returns true when the marker handled the tap.
        assertTrue(marker.onTap(marker.getLatLong(), xy, xy));
        assertEquals(View.VISIBLE, stationMap.stationPopup.getVisibility());
        // The expected name comes from getDisplayString on the station entry keyed by the marker's
        // stationId.
        String name = app.getDisplayString(MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(marker.stationId), "station_name");
        assertEquals(name, stationMap.stationNameView.getText().toString());
    }
}
