/*
 * Exercises the scheme tab through real touch events and drawing under Robolectric. The @Before
 * method opens the main activity past the intro and takes the scheme fragment from page 0 of the
 * tab bar's pager, which is itself page 1 of the activity's container pager. Every test then acts
 * through that fragment's mapView, stationPopup and slidingPanel. tap() turns a hotspot's scheme
 * rectangle into view coordinates and sends a down/up pair, and settle() draws the window several
 * times because the panel only moves while drawn; assertions read the popup and panel back as
 * visible text through shown().
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hotspot.Hotspot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The scheme tab: tap a station on the scheme, see its bubble and its details panel. */
@RunWith(RobolectricTestRunner.class)
public class SchemeTabTest {

    /**
     * Set in start() for each test; root is the scheme fragment's view, where the panel's views
     * are looked up by id.
     */
    ActivityController<MainIntroActivity> controller;
    MainIntroActivity activity;
    MapFragment map;
    View root;

    @Before
    public void start() {
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        activity = controller.get();
        idle();
        // Container page 1 holds the tab bar; both lookups use the tag FragmentPagerAdapter gives
        // a page.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        map = (MapFragment) tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        root = map.getView();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Pans the scheme to the station's n-th hotspot and taps it; then lets the panel slide (it moves while drawn). */
    void tap(int stationId, int n) {
        // Hotspots are scanned in list order, and the third int of each tag is the station id.
        // Because the id test comes first, n is counted down only on that station's own hotspots,
        // so n = 1 takes its second one, e.g. a label beside the station.
        for (Hotspot spot : map.mapView.getHotSpotManager().hotSpots) {
            if (((int[]) spot.getTag())[2] != stationId || n-- > 0) continue;
            Rect r = spot.getBounds();
            // The scheme is centred on the hotspot first so the point falls inside the view;
            // scheme coordinates are then multiplied by the scale and shifted by the scroll, so
            // after centring x comes out near half the view's width.
            map.mapView.scrollToAndCenter(r.centerX(), r.centerY());
            float x = r.centerX() * map.mapView.getScale() - map.mapView.getScrollX();
            float y = r.centerY() * map.mapView.getScale() - map.mapView.getScrollY();
            long t = SystemClock.uptimeMillis();
            // Down and up at the same point 50 ms apart make a tap rather than a drag.
            map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle();
            return;
        }
        // Reached only when the station has fewer than n + 1 hotspots.
        throw new AssertionError("no hotspot " + stationId);
    }

    /** Drags a finger sideways over the middle of the scheme, through the window as a touch would come. */
    void drag(int dx) {
        // The point is taken in window coordinates and sent to the decor view, so the events pass
        // through every parent, the tab bar's pager included, and any of them may intercept the
        // gesture.
        int[] at = new int[2];
        map.mapView.getLocationInWindow(at);
        float x = at[0] + map.mapView.getWidth() / 2f, y = at[1] + map.mapView.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 100 ms apart, each a tenth further along dx, then the up at the full dx one
        // second in; dx = -200 ends 200 px left of the start.
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(); // not drawn: the scheme's fling would go on
    }

    /** Draws the window a few times: the sliding panel moves in computeScroll, and Robolectric draws nothing by itself. */
    void settle() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor's size so a full draw pass reaches every child; five rounds
        // of idle then draw give the panel's scroll time to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            idle();
            decor.draw(canvas);
        }
    }

    /** The texts a view shows, in order (hidden parts left out). */
    static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE adds nothing and its children are skipped. Buttons are
        // TextViews too, so From and To appear in the list next to the labels.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void tapStationShowsBubbleAndDetails() {
        // A finger moved 200 px to the left scrolls the scheme 200 px further right; the pager
        // staying at item 0 shows that the scheme kept the gesture.
        int scrolled = map.mapView.getScrollX();
        drag(-200); // a sideways drag pans the scheme, and the tab bar's pager keeps the scheme tab
        assertEquals(scrolled + 200, map.mapView.getScrollX());
        assertEquals(0, ((ViewPager) map.getView().getParent()).getCurrentItem());

        tap(106, 1); // the label of Jungfernstieg (U1), left of the station: the scheme (scale 1) slides to centre x 712
        // One pixel of tolerance covers rounding in the centring.
        assertEquals(712, map.mapView.getScrollX() + map.mapView.getWidth() / 2, 1);
        // The bubble sits two levels below mapView, inside one container.
        assertEquals(map.mapView, ((View) map.stationPopup.getParent()).getParent());
        assertEquals(Arrays.asList("From", "To", "Jungfernstieg"), shown(map.stationPopup));
        assertEquals(PanelState.COLLAPSED, map.slidingPanel.getPanelState());
        assertEquals("Jungfernstieg", text(R.id.botStationName));
        assertEquals("U1", text(R.id.botLineMark));
        assertEquals("U1", text(R.id.botLineName));
        assertEquals("Open 4:30 – 1:00", text(R.id.botOpenHours));
        assertEquals(View.GONE, visibility(R.id.msg));
        assertEquals(View.GONE, visibility(R.id.dist));
        // Each transfer row shows a line, the station and the line again, U2 first, then U4.
        assertEquals(Arrays.asList("Transfers", "U2", "Jungfernstieg", "U2", "U4", "Jungfernstieg", "U4"), shown(root.findViewById(R.id.transfers)));
        ViewGroup transfers = root.findViewById(R.id.transferslist);
        assertNotNull(((ImageView) transfers.getChildAt(0).findViewById(R.id.transferIcon)).getDrawable());

        // Each panel button starts an activity; getNextStartedActivity takes the recorded starts
        // off one at a time, so each check reads the intent of the click just before it.
        root.findViewById(R.id.schemeButton).performClick();
        Intent plan = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchemeActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("106", plan.getStringExtra("id"));
        root.findViewById(R.id.naviButton).performClick();
        Intent walk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, walk.getAction());
        // Walking directions go to the station's coordinates, with the comma between latitude and
        // longitude URL-encoded as %2C.
        assertEquals("https://www.google.com/maps/dir/?api=1&travelmode=walking&destination=53.5526%2C9.9936", walk.getDataString());
        root.findViewById(R.id.mapsclick).performClick();
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondMapActivity.class.getName(), second.getComponent().getClassName());
        assertEquals("106", second.getStringExtra("active_station"));

        // Closing also needs a draw pass; afterwards the panel is HIDDEN and the bubble has no
        // parent.
        root.findViewById(R.id.botClose).performClick();
        settle();
        assertEquals(PanelState.HIDDEN, map.slidingPanel.getPanelState());
        assertNull(map.stationPopup.getParent());
    }

    @Test
    public void closedStationShowsItsMessageAndNoFromTo() {
        tap(103, 0); // Klosterstern, d = 1
        // A closed station's bubble shows its message in place of the From and To buttons, and the
        // panel shows the same text and hides the station plan button.
        assertEquals(Arrays.asList("Klosterstern", "Closed for construction work"), shown(map.stationPopup));
        assertEquals(View.VISIBLE, visibility(R.id.msg));
        assertEquals("Closed for construction work", text(R.id.msg));
        assertEquals(View.GONE, visibility(R.id.schemeButton));
        tap(105, 0); // Stephansplatz, open again: buttons back, no message
        assertEquals(Arrays.asList("From", "To", "Stephansplatz"), shown(map.stationPopup));
        assertEquals(View.GONE, visibility(R.id.msg));
    }

    @Test
    public void englishNameOnlyWhenTheAppIsNotInGerman() {
        tap(205, 0); // Messehallen / Exhibition Halls
        assertEquals(Arrays.asList("From", "To", "Messehallen", "Exhibition Halls"), shown(map.stationPopup));
        assertEquals("Messehallen / Exhibition Halls", text(R.id.botStationName));
        // The second tap rebuilds the bubble and panel under the German setting, and the English
        // name drops from both.
        map.app.setLanguage("de");
        tap(205, 0);
        assertEquals(Arrays.asList("From", "To", "Messehallen"), shown(map.stationPopup));
        assertEquals("Messehallen", text(R.id.botStationName));
    }

    @Test
    public void openingHoursOfTheStationBeforeTheLineAndNoneHidden() throws Exception {
        JSONObject stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
        // wo and wc set on the station itself win over the line's hours, while 204 on the same
        // line still shows the line's 4:30 – 1:00; an empty line_wc then hides the hours row.
        stations.getJSONObject("205").put("wo", "5:05").put("wc", "23:40");
        tap(205, 0);
        assertEquals("Open 5:05 – 23:40", text(R.id.botOpenHours));
        assertEquals(View.VISIBLE, visibility(R.id.botOpenHours));
        tap(204, 1); // Schlump on the same line (U2): the line's hours
        assertEquals("Open 4:30 – 1:00", text(R.id.botOpenHours));
        MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject("2").put("line_wc", "");
        tap(204, 1);
        assertEquals(View.GONE, visibility(R.id.botOpenHours));
    }

    @Test
    public void locateOpensTheNearestStationOnceAllowed() {
        // Without the permission, the locate button only requests fine location, and no bubble is
        // opened yet.
        root.findViewById(R.id.loc).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked));
        assertNull(map.stationPopup);

        // The permission is granted and a last known passive fix is set before the result is
        // delivered by hand with code 1, since Robolectric never answers a permission request
        // itself; the bubble then opens on the nearest station.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(53.5503); // a few metres from Rathaus (315)
        here.setLongitude(9.9921);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(Arrays.asList("From", "To", "Rathaus", "City Hall"), shown(map.stationPopup));

        // 35 m is the distance from the fix to 315's coordinates, shown in whole metres.
        tap(315, 1); // its details now tell how far it is
        assertEquals(View.VISIBLE, visibility(R.id.dist));
        assertEquals("35 m", text(R.id.distkm));
    }
}
