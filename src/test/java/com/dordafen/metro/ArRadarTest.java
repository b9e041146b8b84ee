/*
 * Robolectric tests of the AR tab. Each test opens the app past the intro, fakes a last known
 * location, a rotation-vector sensor and a camera, enters tab 3, and then checks the fragment's
 * markers, texts and radar pixels, and that the sensor, the location updates and the camera start
 * and stop with the tab. enterAr does the shared setup; tab finds a pager page by its tag, and
 * marker finds a popup by station id.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** The AR radar tab: stations placed around the user by bearing and distance, its branches and a station tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArRadarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainIntroActivity> controller;
    private BottomNavigationView nav;
    private SensorManager sensors;
    private LocationManager locations;

    @Before
    public void setUp() {
        // Marks the intro as seen so the launch skips it.
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Registers camera 0 so the fragment has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The flag is static and would otherwise carry over into the next test.
        MainIntroActivity.introSeen = false;
    }

    static void idle() {
        // Lets delayed main-thread work of up to two seconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static Location at(double lat, double lon) {
        // The passive provider matches the provider whose last known location enterAr sets.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    // Starts the app, enters the AR tab at the given place, lets the camera surface come up and the device face north.
    ArRadarFragment enterAr(Location here, boolean withSensor) {
        // Added before the activity starts, so a sensor lookup during setup finds it; without it
        // the tab has to report AR as unsupported.
        if (withSensor) shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        idle();
        nav = controller.get().findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_notifications);
        idle();
        ArRadarFragment ar = (ArRadarFragment) tab(3);
        if (ar.cameraPreview != null) {
            // Creation and a 1080×1920 size change are sent to the preview's surface callbacks by
            // hand so that the camera preview starts.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(ar.cameraPreview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(0, 1080, 1920);
            // Sets the camera's horizontal view angle to 60°, the width of the cone the radar
            // draws.
            ar.cameraPreview.camera.getParameters().set("horizontal-view-angle", "60");
        }
        // rotation vector of a device held upright, camera facing north
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0.70710677f, 0, 0, 0.70710677f}).build());
        idle();
        return ar;
    }

    Fragment tab(int index) {
        // Pages live in the TabBarFragment's child manager under the pager adapter's tag
        // "android:switcher:<pager id>:<index>".
        FragmentManager tabs = controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TabBarFragment).findFirst().get().getChildFragmentManager();
        return tabs.findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    StationPopup marker(ArRadarFragment ar, String stationId) {
        for (StationPopup m : ar.stationMarkers) if (stationId.equals(m.bubbleLayout.getTag())) return m;
        // Null when no popup carries that station id as its tag.
        return null;
    }

    @Test
    public void enteringArPlacesNearbyStationsByBearingAndDistance() {
        // a few steps south of Jungfernstieg, facing north
        ArRadarFragment ar = enterAr(at(53.5500, 9.9930), true);
        // Entering the tab must register the sensor listener, register the fragment itself for
        // location updates, and start the camera preview.
        assertTrue(shadowOf(sensors).hasListener(ar.orientationSensor));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(ar));
        assertTrue(shadowOf(ar.cameraPreview.camera).isPreviewing());
        // one popup per position: Jungfernstieg's three platforms (U1, U2, U4) share one
        int jungfernstieg = 0;
        // Counts the popups within 1 m of the platforms' shared position.
        for (StationPopup m : ar.stationMarkers) if (m.location.distanceTo(at(53.5526, 9.9936)) < 1) jungfernstieg++;
        assertEquals(1, jungfernstieg);
        // nearest first and drawn on top: Rathaus, 65 m
        assertEquals("315", ar.stationMarkers.get(0).bubbleLayout.getTag());
        assertEquals("65 m", ar.stationMarkers.get(0).kmView.getText().toString());
        // The last child is drawn last, so the nearest popup lies on top of the others.
        assertTrue(ar.markers.getChildAt(ar.markers.getChildCount() - 1) == ar.stationMarkers.get(0));
        // Jungfernstieg 292 m ahead, Stephansplatz 915 m half left: further left and higher up on the screen
        StationPopup ahead = marker(ar, "106"), left = marker(ar, "105"), behind = marker(ar, "107"), far = marker(ar, "301");
        assertEquals("292 m", ahead.kmView.getText().toString());
        assertEquals(View.VISIBLE, ahead.getVisibility());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertTrue(left.layoutParams.leftMargin < ahead.layoutParams.leftMargin);
        assertTrue(left.layoutParams.topMargin < ahead.layoutParams.topMargin);
        // Meßberg lies behind the right shoulder: off the screen; Barmbek (5.4 km) is beyond the 2 km range
        assertTrue(behind.layoutParams.leftMargin > ar.screenWidth);
        // Popups beyond the range are hidden but keep their distance text.
        assertEquals(View.GONE, far.getVisibility());
        assertEquals("5.4 km", far.kmView.getText().toString());
        // With stations in range, the not-in-range text stays hidden.
        assertEquals(View.GONE, ar.notInRangeText.getVisibility());
        // the radar (96 px, centre 48/48, radius 46): Stephansplatz a dot up left of the centre, none at its mirror image
        Bitmap radar = Bitmap.createBitmap(ar.radarView.getWidth(), ar.radarView.getHeight(), Bitmap.Config.ARGB_8888);
        ar.radarView.draw(new Canvas(radar));
        // (41, 28) is 7 px left of and 20 px above the centre, about 21 px out; 915 m of the 2000
        // m range on a 46 px radius gives about 21 px. (55, 28) is its mirror image across the
        // vertical axis.
        assertEquals(0xFFFFFFFF, radar.getPixel(41, 28));
        assertTrue(radar.getPixel(55, 28) != 0xFFFFFFFF);

        // leaving the tab stops the sensor, the location updates and the camera
        nav.setSelectedItemId(R.id.navigation_home);
        idle();
        assertFalse(shadowOf(sensors).hasListener(ar.orientationSensor));
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(ar));
        // The preview is dropped, and the loop below checks that no CameraPreview child is left in
        // the frame.
        assertNull(ar.cameraPreview);
        for (int i = 0; i < ar.frame.getChildCount(); i++) assertFalse(ar.frame.getChildAt(i) instanceof CameraPreview);
    }

    @Test
    public void aRecreatedTabViewShowsTheStationsAgain() {
        ArRadarFragment ar = enterAr(at(53.5500, 9.9930), true);
        nav.setSelectedItemId(R.id.navigation_home);
        idle();
        // the pager drops the page's view and builds it again, as it does for a page it lets go and brings back
        ar.getParentFragmentManager().beginTransaction().detach(ar).commitNow();
        ar.getParentFragmentManager().beginTransaction().attach(ar).commitNow();
        nav.setSelectedItemId(R.id.navigation_notifications);
        idle();
        // The fragment's markers field must point at the rebuilt view's container, not the old
        // one, and that container must hold every popup again.
        assertSame(ar.getView().findViewById(R.id.markers), ar.markers);
        assertEquals(ar.stationMarkers.size(), ar.markers.getChildCount());
        assertEquals("292 m", marker(ar, "106").kmView.getText().toString());
    }

    @Test
    public void farAwayTheTabSaysNotInRange() {
        ArRadarFragment ar = enterAr(at(52.5200, 13.4050), true);   // Berlin
        // No station lies within range of Berlin, so the text shows and every popup is hidden.
        assertEquals(View.VISIBLE, ar.notInRangeText.getVisibility());
        assertEquals(app.getString(R.string.not_in_range), ar.notInRangeText.getText().toString());
        for (StationPopup m : ar.stationMarkers) assertEquals(View.GONE, m.getVisibility());
    }

    @Test
    public void withoutRotationSensorTheTabSaysArNotSupported() {
        ArRadarFragment ar = enterAr(at(53.5500, 9.9930), false);
        // The same text view carries the not-supported message.
        assertEquals(View.VISIBLE, ar.notInRangeText.getVisibility());
        assertEquals(app.getString(R.string.ar_not_supported), ar.notInRangeText.getText().toString());
        for (StationPopup m : ar.stationMarkers) assertEquals(View.GONE, m.getVisibility());
    }

    @Test
    public void withoutPermissionsTheTabAsksAndStartsOnceGiven() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ArRadarFragment ar = enterAr(at(53.5500, 9.9930), true);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Both permissions are asked for in one request with code 3, and nothing starts before
        // they are granted.
        assertEquals(3, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertNull(ar.cameraPreview);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(ar));
        // the user allows both; the permission dialog paused the activity, back in front the tab starts
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        controller.pause().resume();
        idle();
        assertNotNull(ar.cameraPreview);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(ar));
        // Once started, the popups get their distance texts.
        assertEquals("292 m", marker(ar, "106").kmView.getText().toString());
    }

    @Test
    public void tappingAStationOpensItOnTheScheme() {
        ArRadarFragment ar = enterAr(at(53.5500, 9.9930), true);
        marker(ar, "106").bubbleLayout.performClick();
        idle();
        // A tap switches the pager to the scheme tab, opens that station's popup there and stops
        // the AR tab.
        assertEquals(0, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        StationPopup popup = ((MapFragment) tab(0)).stationPopup;
        assertEquals("106", popup.json.optString("station_id"));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertFalse(shadowOf(sensors).hasListener(ar.orientationSensor));
        // Leaving the tab by a tap releases the camera preview just as leaving it by the bar does.
        assertNull(ar.cameraPreview);
    }
}
