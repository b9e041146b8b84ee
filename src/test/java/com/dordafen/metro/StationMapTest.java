/*
 * Tests the station-map tab. openTab() opens the main activity past the intro, selects the map
 * item of the bottom navigation and takes the StationMapFragment at page 1 of the tab bar's pager.
 * tap() clicks a station marker on the fragment's infoWindowMap and returns the InfoWindowFragment
 * shown for it, after frames() has driven the sliding panel, which moves only in computeScroll.
 * Tests then check markers, camera, panel views and started intents, with markerCentre() reading a
 * marker's icon pixels by reflection; location tests use the shadow LocationManager and deliver
 * permission results by hand.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordafen.metro.hamburg.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The station-map tab: station markers on the map stand-in, info window, details panel, route, offline, location. */
@RunWith(RobolectricTestRunner.class)
public class StationMapTest {
    private ActivityController<MainIntroActivity> controller;
    private MainIntroActivity activity;
    private StationMapFragment map;

    @After
    public void tearDown() {
        // One test destroys the activity itself, so a second destroy is skipped.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private void openTab() {
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        activity = controller.get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.map);
        idle();
        // The map tab is page 1 of the tab bar's pager, found by the tag FragmentPagerAdapter
        // gives its pages; get() throws if no tab bar fragment exists.
        map = (StationMapFragment) activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TabBarFragment)
                .findFirst().get().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private InfoWindowFragment tap(String stationId) {
        // performMarkerClick must report the click as handled; the marker is looked up by station
        // id in the fragment's stationMarkers.
        assertTrue(map.infoWindowMap.performMarkerClick(map.stationMarkers.get(stationId)));
        frames();
        return (InfoWindowFragment) map.activeInfoWindow.getWindowFragment();
    }

    // lets the sliding panel finish its slide, as the next drawn frames would
    private void frames() {
        idle();
        for (int i = 0; i < 2; i++) {
            // Nothing is drawn here, so computeScroll is called by hand; two rounds with idles in
            // between let the slides these tests start finish.
            map.slidingPanel.computeScroll();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The centre pixel of a station's marker icon, read from the map stand-in's marker. */
    private int markerCentre(String stationId) throws Exception {
        // Reads the marker's private options, then their icon, then that descriptor's bitmap, and
        // returns the ARGB pixel at the bitmap's middle.
        Object options = field(map.stationMarkers.get(stationId), "options");
        Bitmap icon = (Bitmap) field(field(options, "icon"), "bitmap");
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private static Object field(Object from, String name) throws Exception {
        // getDeclaredField only sees fields declared on the object's exact class, not inherited
        // ones, and throws NoSuchFieldException when the name is absent; setAccessible lets a
        // private field be read.
        Field field = from.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(from);
    }

    private String text(int id) {
        return ((TextView) map.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAStationShowsItsInfoWindowAndDetailsPanel() {
        openTab();
        // 61 markers are placed, and the first camera sits near 53.564, 10.01, within 0.01
        // degrees.
        assertEquals(61, map.stationMarkers.size());
        CameraPosition camera = map.infoWindowMap.getCameraPosition();
        assertEquals(53.564, camera.target.latitude, 0.01);
        assertEquals(10.01, camera.target.longitude, 0.01);
        // 109 is open, so its window shows the German and English names and the From and To
        // buttons, and the panel gives both names joined with a slash.
        InfoWindowFragment window = tap("109");
        assertTrue(window.getView().isShown());
        assertEquals("Hauptbahnhof Süd", window.titleView.getText().toString());
        assertEquals("Central Station South", window.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, window.buttonsLayout.getVisibility());
        assertEquals("From To", window.fromButton.getText() + " " + window.toButton.getText());
        assertEquals(PanelState.COLLAPSED, map.slidingPanel.getPanelState());
        assertEquals("Hauptbahnhof Süd / Central Station South", text(R.id.botStationName));
        assertEquals("U1", text(R.id.botLineName));
        assertEquals("Open 4:30 – 1:00", text(R.id.botOpenHours));
        // Three transfer rows for this station, and no closure message.
        assertEquals(3, map.transfersListLayout.getChildCount());
        assertEquals(View.GONE, map.messageView.getVisibility());
        // A click on the map away from any marker removes the info window and hides the panel.
        map.infoWindowMap.performMapClick(new LatLng(53.6, 10.1));
        frames();
        assertFalse(window.isAdded());
        assertEquals(PanelState.HIDDEN, map.slidingPanel.getPanelState());
    }

    @Test
    public void aSelectedRouteDimsTheStationsOffIt() {
        openTab();
        // Each tap opens the marker's window, whose From or To button sets that end; after the
        // second one the route is planned and selected as index 0.
        tap("101").fromButton.performClick();
        tap("106").toButton.performClick();
        frames();
        assertEquals(0, MyApplication.selectedIndex);
        List<String> route = MyApplication.mapLayers.get(0).rawRoute;
        assertTrue(route.contains("101") && route.contains("106") && !route.contains("301"));
        for (String id : map.stationMarkers.keySet()) {
            // Markers on the route get z-index 10 and all others 1, so route stations draw on top;
            // the id is the assertion message and names the first marker that fails.
            assertEquals(id, route.contains(id) ? 10f : 1f, map.stationMarkers.get(id).getZIndex(), 0);
        }
        // the camera fits the route, not the whole network
        assertTrue(map.infoWindowMap.getCameraPosition().target.longitude < 10.0);
        assertEquals(View.VISIBLE, map.cancelRouteButton.getVisibility());
        map.cancelRouteButton.performClick();
        // Cancelling the route returns 301, which is off the route, to z-index 10.
        idle();
        assertEquals(10f, map.stationMarkers.get("301").getZIndex(), 0);
    }

    /**
     * NATIVE graphics mode makes bitmaps hold real pixels, which markerCentre reads; the colour
     * checks below depend on it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aClosedStationShowsItsClosureInsteadOfFromTo() throws Exception {
        openTab();
        // the line-colour notch only rings the icon: a closed station's marker is the closed icon's grey inside
        assertEquals(0xFF9E9E9E, markerCentre("103"));
        // 104 is open, and its centre pixel is not that grey.
        assertNotEquals(0xFF9E9E9E, markerCentre("104"));
        InfoWindowFragment window = tap("103");
        assertEquals("Klosterstern", window.titleView.getText().toString());
        assertEquals("Closed for construction work", window.subtitleView.getText().toString());
        // The window's buttons are hidden, and the panel's message view shows the same closure
        // text as the subtitle.
        assertEquals(View.GONE, window.buttonsLayout.getVisibility());
        assertTrue(map.messageView.isShown());
        assertEquals(window.subtitleView.getText().toString(), map.messageView.getText().toString());
    }

    @Test
    public void mapTypeButtonsAndOfflineModeWithoutMapFileShowOfflinePrompt() {
        openTab();
        // satelliteButton sets map type 4. A click on lay hides the map's view, and with no
        // offline map file the prompt stays hidden until the rewarded ad reports loaded, then
        // appears.
        map.satelliteButton.performClick();
        assertEquals(4, map.infoWindowMap.getMapType());
        map.rootView.findViewById(R.id.lay).performClick();
        idle();
        assertEquals(View.GONE, map.infoWindowFragment.getView().getVisibility());
        assertEquals(View.GONE, map.offlinePrompt.getVisibility());
        map.rewardedAd.setLoadedForTest();
        assertEquals(View.VISIBLE, map.offlinePrompt.getVisibility());
        map.cancelOfflineButton.performClick();
        assertEquals(View.GONE, map.offlinePrompt.getVisibility());
        // mapTypeButton shows the map again and sets type 1; offlineButton then hides the map and
        // shows the prompt straight away.
        map.mapTypeButton.performClick();
        idle();
        assertEquals(View.VISIBLE, map.infoWindowFragment.getView().getVisibility());
        assertEquals(1, map.infoWindowMap.getMapType());
        map.offlineButton.performClick();
        idle();
        assertEquals(View.GONE, map.infoWindowFragment.getView().getVisibility());
        assertEquals(View.VISIBLE, map.offlinePrompt.getVisibility());
    }

    @Test
    public void locationIsAskedForThenTheLocateButtonCentresOnTheUser() {
        openTab();
        // Opening the tab asks for fine location before any button is pressed; a locate click
        // without the grant leaves the my-location layer off.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        map.rootView.findViewById(R.id.loc).performClick();
        assertFalse(map.infoWindowMap.isMyLocationEnabled());
        // refused: coming back to the tab says so
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        BottomNavigationView nav = activity.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_home);
        nav.setSelectedItemId(R.id.map);
        idle();
        // After the refusal, selecting the tab again adds a child fragment tagged dialog.
        assertNotNull(map.getChildFragmentManager().findFragmentByTag("dialog"));
        // granted: the tab follows the GPS
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.5535);
        here.setLongitude(10.0065);
        // simulateLocation feeds the fix to the registered listeners; after it, locate turns the
        // layer on and centres on exactly that point at zoom 14.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        map.rootView.findViewById(R.id.loc).performClick();
        assertTrue(map.infoWindowMap.isMyLocationEnabled());
        CameraPosition camera = map.infoWindowMap.getCameraPosition();
        assertEquals(53.5535, camera.target.latitude, 1e-6);
        assertEquals(10.0065, camera.target.longitude, 1e-6);
        assertEquals(14f, camera.zoom, 0);
        tap("109");
        // With a fix known, the panel for 109 gains a distance in whole metres.
        assertEquals(View.VISIBLE, map.rootView.findViewById(R.id.dist).getVisibility());
        assertTrue(text(R.id.distkm).matches("\\d+ m"));
        // closing the app ends the GPS updates
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The fragment itself is a registered location listener; destroying the activity removes
        // it from the manager's listeners.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().contains(map));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(gps).getLocationUpdateListeners().contains(map));
    }

    @Test
    public void openOnMapSelectsTheStation() {
        openTab();
        // The openonmap message carries a station id after the dot; the tab selects 205, centres
        // on its latitude at zoom 17 and shows its window without the From and To buttons.
        EventBus.getDefault().post(new MessageEvent("openonmap.205"));
        frames();
        InfoWindowFragment window = (InfoWindowFragment) map.activeInfoWindow.getWindowFragment();
        assertEquals("Messehallen", window.titleView.getText().toString());
        assertEquals(View.GONE, window.buttonsLayout.getVisibility());
        CameraPosition camera = map.infoWindowMap.getCameraPosition();
        assertEquals(53.5626, camera.target.latitude, 1e-6);
        assertEquals(17f, camera.zoom, 0);
    }

    @Test
    public void thePanelOpensTheStationPlanAndTheBigMap() throws Exception {
        openTab();
        tap("109");
        // 109 shows no station plan button; 106 shows one.
        assertEquals(View.GONE, map.schemeButton.getVisibility());
        tap("106");
        map.schemeButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchemeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("106", intent.getStringExtra("id"));
        // The started intent is replayed into a real SchemeActivity. Its image arrives
        // asynchronously, so the loop sleeps in real time, up to 20 × 50 ms = 1 s and idling
        // between sleeps, until a drawable is set.
        ActivityController<SchemeActivity> scheme = Robolectric.buildActivity(SchemeActivity.class, intent).setup();
        ImageView plan = scheme.get().findViewById(R.id.scheme_image);
        for (int i = 0; i < 20 && plan.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(plan.getDrawable());
        assertEquals("Jungfernstieg", scheme.get().getTitle().toString());
        scheme.pause().stop().destroy();
        map.rootView.findViewById(R.id.mapsclick).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("106", intent.getStringExtra("active_station"));
        // The big map, opened with active_station 106, takes the station's name as its title.
        ActivityController<SecondMapActivity> big = Robolectric.buildActivity(SecondMapActivity.class, intent).setup();
        assertEquals("Jungfernstieg", big.get().getTitle().toString());
        big.pause().stop().destroy();
    }
}
