/*
 * Drives route planning end to end and at the planner level against the bundled Hamburg data. The
 * UI test starts the main activity with the intro marked as seen, taps two stations on the scheme
 * through their hotspots, and reads the route pages back as text. The other tests call the planner
 * directly through plan(), which writes the pair into MyApplication's static fields and then reads
 * the shared MyApplication.mapLayers list. Several tests edit MyApplication.metroData or config in
 * place before planning again, so later assertions in the same test depend on those edits.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Route planning: From and To picked on the scheme, the route page, and the planner's rules over the bundled data. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {
    /**
     * Set only by the UI test; the planner-only tests leave it null, which tearDown checks before
     * shutting the activity down.
     */
    private ActivityController<MainIntroActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Advances the paused main looper by two seconds of virtual time, running posted and delayed
     * tasks due within it, so clicks and fragment transactions finish before the assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Looks a station up by id under metro.stations of the loaded data; getJSONObject throws
     * JSONException when the id is absent. The object returned is the one held in the data, so a
     * put on it changes what the planner reads next.
     */
    static JSONObject station(String id) throws Exception {
        return MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
    }

    /**
     * Finds the tab bar fragment among the activity's fragments and returns its pager's page at
     * index, looked up by the tag FragmentPagerAdapter gives its pages; null if no tab bar
     * fragment is attached.
     */
    static androidx.fragment.app.Fragment tab(MainIntroActivity activity, int index) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabBarFragment) return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        }
        return null;
    }

    /** Taps the station on the scheme and then the From or To button of its bubble. */
    static void pick(MapFragment map, String id, boolean from) throws Exception {
        // processHit is handed the station's x_p and y_p from the data directly, with no scroll or
        // scale applied; the idle lets the bubble appear before its button is clicked.
        map.mapView.getHotSpotManager().processHit(station(id).getInt("x_p"), station(id).getInt("y_p"));
        idle();
        (from ? map.stationPopup.fromButton : map.stationPopup.toButton).performClick();
        idle();
    }

    /** What the rows of a route page say: station names, and "line time → direction" for transfer/direction rows. */
    static List<String> rows(View page) {
        List<String> rows = new ArrayList<>();
        ViewGroup route = page.findViewById(R.id.route);
        for (int i = 0; i < route.getChildCount(); i++) {
            View row = route.getChildAt(i);
            if (row instanceof RouteView) {
                rows.add(((RouteView) row).name);
            } else {
                // A row that is not a RouteView is a direction row; its transfer part is included
                // only when transferLayout is visible, giving e.g. "U3 2 min → Barmbek" next to a
                // bare "→ Wandsbeker Chaussee".
                String transfer = row.findViewById(R.id.transferLayout).getVisibility() == View.VISIBLE
                        ? text(row, R.id.transferName) + " " + text(row, R.id.transferTime) + " " : "";
                rows.add(transfer + "→ " + text(row, R.id.towardName));
            }
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Stores the pair in MyApplication's static from and to fields first, then runs the planner
     * synchronously on the application context and returns the static mapLayers list, which the
     * tests read as the planner's result.
     */
    static ArrayList<MapLayer> plan(String from, String to) {
        MyApplication.fromStationId = from;
        MyApplication.toStationId = to;
        new RoutePlanner(RuntimeEnvironment.getApplication(), from, to).planRoutes();
        return MyApplication.mapLayers;
    }

    @Test
    public void routeWithTransfersIsReadOnItsPageAndTheButtonsSwitchRoutes() throws Exception {
        // A stored seen.intro time makes the activity open on the tabs instead of the intro pages.
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        idle();
        MapFragment map = (MapFragment) tab(controller.get(), 0);
        // Picking the To end after the From end is what gets the route planned and shown.
        pick(map, "101", true);
        pick(map, "201", false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // the first route asks for ad consent

        ViewPager pages = map.getView().findViewById(R.id.bigpager);
        // Child 0 of the big pager is the first route's page; its rows run from the starting
        // direction through the stations, with one transfer row, carrying line, time and
        // direction, before each change of line.
        View page = pages.getChildAt(0);
        assertEquals(Arrays.asList("→ Wandsbeker Chaussee", "Hudtwalckerstraße", "Kellinghusenstraße",
                "U3 2 min → Barmbek", "Kellinghusenstraße", "Eppendorfer Baum", "Hoheluftbrücke", "Schlump",
                "U2 2 min → Osterstraße", "Schlump", "Christuskirche", "Emilienstraße", "Osterstraße"), rows(page));
        // 00:18 is this route's 1100 seconds as hours and minutes in whole minutes: 18 min 20 s
        // shows as 18; the second route's 1590 s likewise shows as 00:26.
        assertEquals("00:18", text(page, R.id.time));
        assertEquals("6.5 km", text(page, R.id.km));
        assertEquals("3.80 €", text(page, R.id.price));
        // On the first page only b1 shows; clicking it moves selectedIndex, the big pager and the
        // small pager to route 1 together.
        assertEquals(View.VISIBLE, page.findViewById(R.id.b1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.b2).getVisibility());

        page.findViewById(R.id.b1).performClick();
        idle();
        assertEquals(1, MyApplication.selectedIndex);
        assertEquals(1, pages.getCurrentItem());
        assertEquals(1, ((ViewPager) map.getView().findViewById(R.id.pager)).getCurrentItem());
        assertEquals("00:26", text(pages.getChildAt(1), R.id.time));

        map.shareButton.performClick();
        // The share button starts a wrapping intent, so the ACTION_SEND intent sits in its
        // EXTRA_INTENT; the shared text ends with a scheme link carrying both station ids.
        Intent send = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://metroguides.example/hamburg#scheme/101/201"));
    }

    @Test
    public void routeOnOneLineHasNoTransferAndEndsAtTheDestinationsCrossUnlessItIsATunnel() throws Exception {
        // 101 to 105 stays on one line: five stations, no transfer, 620 seconds, all in one
        // segment of five stops.
        MapLayer direct = plan("101", "105").get(0);
        assertEquals(1, MyApplication.mapLayers.size());
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), direct.routeIds);
        assertEquals(0, direct.transferCount);
        assertEquals(620, direct.travelSeconds);
        assertEquals(Arrays.asList(5), direct.segmentCounts);

        // Towards 305 the plain route stops at 102; once 305 carries tunnel 1 the route runs on
        // through a -1 entry to 305, and that step counts as one transfer.
        assertEquals(Arrays.asList("101", "102"), plan("101", "305").get(0).routeIds);
        station("305").put("tunnel", 1);
        MapLayer tunnel = plan("101", "305").get(0);
        assertEquals(Arrays.asList("101", "102", "-1", "305"), tunnel.routeIds);
        assertEquals(1, tunnel.transferCount);
    }

    @Test
    public void transferTakesItsCustomTimeElseTheConfiguredOne() throws Exception {
        // Item 3 of the route is the transfer row. With 102's own ct it reads 2 min; after
        // removing ct and setting config transfer to 4, the trip grows by 870 − 750 = 120 seconds,
        // the two extra minutes, and the row reads 4 min.
        MapLayer custom = plan("101", "309").get(0);
        assertEquals(750, custom.travelSeconds);
        assertEquals("2 min", custom.routeItems.get(3).getString("transfer_time"));

        station("102").remove("ct");
        MyApplication.config.put("transfer", 4);
        MapLayer configured = plan("101", "309").get(0);
        assertEquals(870, configured.travelSeconds);
        assertEquals("4 min", configured.routeItems.get(3).getString("transfer_time"));
    }

    @Test
    public void fareComesFromThePriceTableTheFlatPriceOrTheZones() throws Exception {
        assertEquals("1.90 €", plan("105", "107").get(0).fare);   // in the price table
        assertEquals("3.80 €", plan("105", "108").get(0).fare);   // not in it: the rule's other price

        // The price for a pair missing from the table comes from rules: with this single rule in
        // their place, 105 to 108 costs 2.50 € instead of 3.80 €.
        MyApplication.metroData.put("rules", new JSONArray("[[[\"1\"], [{\"t\": \"p\", \"1\": 2.5}]]]"));
        assertEquals("2.50 €", plan("105", "108").get(0).fare);

        // Stations 107 to 114 get z 2 and three rules are set, for "1", for "2" and for both,
        // priced 2, 1.5 and 3. 104 to 106 stays outside that range (2.00 €), 108 to 110 stays
        // inside it (1.50 €), and 105 to 109 crosses from one to the other (3.00 €).
        for (int id = 107; id <= 114; id++) station("" + id).put("z", 2);
        MyApplication.metroData.put("rules", new JSONArray("[[[\"1\"], [{\"t\": \"f\", \"1\": 2}]],"
                + "[[\"2\"], [{\"t\": \"f\", \"1\": 1.5}]], [[\"1\", \"2\"], [{\"t\": \"f\", \"1\": 3}]]]"));
        assertEquals("2.00 €", plan("104", "106").get(0).fare);
        assertEquals("1.50 €", plan("108", "110").get(0).fare);
        assertEquals("3.00 €", plan("105", "109").get(0).fare);
    }

    @Test
    public void routesAreOrderedByTimeButFewerTransfersWinWithinThreeMinutes() throws Exception {
        // 102 to 316: the route with no transfer comes first at 1210 s although the other takes
        // 1080 s, because the gap of 130 s is under three minutes.
        ArrayList<MapLayer> routes = plan("102", "316");
        assertEquals(2, routes.size());
        assertEquals(0, routes.get(0).transferCount);
        assertEquals(1210, routes.get(0).travelSeconds);
        assertEquals(1080, routes.get(1).travelSeconds);

        // 101 to 201: the gap of 1590 − 1100 = 490 s is over three minutes, so the faster route
        // leads despite its two transfers.
        routes = plan("101", "201");
        assertEquals(2, routes.get(0).transferCount);
        assertEquals(1100, routes.get(0).travelSeconds);
        assertEquals(1590, routes.get(1).travelSeconds);

        assertEquals(1, plan("101", "309").size());   // the other way (1480 s) is over 70% and 11 minutes longer
    }

    @Test
    public void fromEqualToGivesNoRoute() {
        // The same id, or the same station under another line's id, gives an empty list and leaves
        // selectedIndex at -1, with no route selected.
        assertEquals(0, plan("106", "106").size());
        assertEquals(0, plan("106", "207").size());   // the same station on another line
        assertEquals(-1, MyApplication.selectedIndex);
    }
}
