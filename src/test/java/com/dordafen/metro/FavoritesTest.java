/*
 * Drives MainIntroActivity under Robolectric to check favourite routes end to end. A route picked
 * on the map tab is stored in the "favs" preference under a key of the form from-to-0, listed by
 * MainFav, and shown on the map again when its row is picked. launch opens the main screen with
 * the map tab. openFavourites and finish pass control to MainFav and back through the captured
 * request intent, and listed and shownTime read what the screens show. Results move between the
 * activities through static MyApplication state: prefs, favorites, selectedIndex and the station
 * ids.
 */
package com.dordafen.metro;

import static com.dordafen.metro.RoutePlanningTest.idle;
import static com.dordafen.metro.RoutePlanningTest.pick;
import static com.dordafen.metro.RoutePlanningTest.plan;
import static com.dordafen.metro.RoutePlanningTest.tab;
import static com.dordafen.metro.RoutePlanningTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Favourite routes: stored from a shown route, listed newest first in MainFav, picked to show the route again. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * One day in milliseconds; the seeded favourites are dated one and forty days back, so their
     * place in the newest-first list is fixed.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private ActivityController<MainIntroActivity> controller;
    /**
     * The intent MainFav was started with, kept so finish can deliver MainFav's result against the
     * same request.
     */
    private Intent request;

    @After
    public void tearDown() {
        // controller stays null when a test fails before launch, so teardown only winds down an
        // activity that was built.
        if (controller != null) controller.pause().stop().destroy();
    }

    private MapFragment launch() {
        // Storing the current time under seen.intro lets setup land on the tabs instead of the
        // intro.
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        idle();
        return (MapFragment) tab(controller.get(), 0);
    }

    /** Taps the star: MainIntroActivity pauses for MainFav, started for request 111. */
    private ActivityController<MainFav> openFavourites(MapFragment map) {
        map.getView().findViewById(R.id.fav).performClick();
        // Robolectric only records the start, so the test builds MainFav itself from the captured
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);
        request = started.intent;
        // The main activity is paused and stopped while MainFav is in front, so the restart in
        // finish follows a valid lifecycle.
        controller.pause().stop();
        return Robolectric.buildActivity(MainFav.class, request).setup();
    }

    /** MainFav ends; its result comes back to MainIntroActivity as it starts again. */
    private void finish(ActivityController<MainFav> favourites) {
        ShadowActivity result = shadowOf(favourites.get());
        // MainFav must have finished itself, through a back press or a row tap, before its result
        // is read.
        assertTrue(favourites.get().isFinishing());
        favourites.pause().stop().destroy();
        controller.restart();
        // receiveResult hands MainIntroActivity whatever code and intent MainFav set, as
        // onActivityResult would on a device.
        shadowOf(controller.get()).receiveResult(request, result.getResultCode(), result.getResultIntent());
        controller.resume();
        // Idling after resume lets any route redraw posted by the result run before the asserts.
        idle();
    }

    private static List<String> listed(MainFav favourites) {
        RecyclerView list = favourites.findViewById(R.id.fav_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row gives "from → to", the form the tests compare against.
            rows.add(text(list.getChildAt(i), R.id.from) + " → " + text(list.getChildAt(i), R.id.to));
        }
        return rows;
    }

    private static String shownTime(MapFragment map) {
        // The first page of bigpager shows the selected route; its time field reads "00:12" for
        // route 101 to 309.
        return text(((ViewPager) map.getView().findViewById(R.id.bigpager)).getChildAt(0), R.id.time);
    }

    @Test
    public void storedRouteIsShownAgainWhenPickedInFavourites() throws Exception {
        MapFragment map = launch();
        // true picks the start station and false the destination, as the later checks of
        // fromStationId 101 and toStationId 309 show.
        pick(map, "101", true);
        pick(map, "309", false);

        ActivityController<MainFav> favourites = openFavourites(map);
        // By the time MainFav shows, the current route is stored under "101-309-0".
        assertTrue(MyApplication.prefs.getString("favs", "").contains("\"101-309-0\""));
        assertEquals(Arrays.asList("Hudtwalckerstraße → Sternschanze"), listed(favourites.get()));
        // Going back without a choice must leave the shown route untouched.
        favourites.get().getOnBackPressedDispatcher().onBackPressed();
        finish(favourites);
        assertEquals(0, MyApplication.selectedIndex);   // left without a choice: the route stays
        assertEquals("00:12", shownTime(map));

        // Cancelling resets selectedIndex to -1, so the route can only come back through the
        // favourite picked next.
        map.getView().findViewById(R.id.cancelRoute).performClick();
        idle();
        assertEquals(-1, MyApplication.selectedIndex);
        favourites = openFavourites(map);
        ((RecyclerView) favourites.get().findViewById(R.id.fav_list)).getChildAt(0).performClick();
        finish(favourites);
        assertEquals("101", MyApplication.fromStationId);
        assertEquals("309", MyApplication.toStationId);
        assertEquals(0, MyApplication.selectedIndex);
        assertEquals("00:12", shownTime(map));
        // The share button shows again only when the route view is fully restored.
        assertEquals(View.VISIBLE, map.shareButton.getVisibility());
    }

    @Test
    public void favouritesAreListedNewestFirstAndTheRoutePageButtonTogglesOne() throws Exception {
        // Two favourites dated one and forty days ago. With the route stored now, newest first
        // gives 101-309, 201-203, then 301-303.
        String[][] stored = {{"201", "203", "" + (System.currentTimeMillis() - DAY)}, {"301", "303", "" + (System.currentTimeMillis() - 40 * DAY)}};
        for (String[] fav : stored) {
            // Each entry is the planned route's JSON plus its "n" timestamp, keyed from-to-0 like
            // the app's own entries.
            JSONObject json = plan(fav[0], fav[1]).get(0).toJson().put("n", Long.parseLong(fav[2]));
            MyApplication.favorites.put(fav[0] + "-" + fav[1] + "-0", json);
        }
        MapFragment map = launch();
        pick(map, "101", true);
        pick(map, "309", false);
        View button = ((ViewPager) map.getView().findViewById(R.id.bigpager)).getChildAt(0).findViewById(R.id.showFav);
        // The first click on the route page's star stores the shown route.
        button.performClick();
        assertTrue(new JSONObject(MyApplication.prefs.getString("favs", "{}")).has("101-309-0"));

        // MainFav is started directly, without a request, only to read its list.
        ActivityController<MainFav> favourites = Robolectric.buildActivity(MainFav.class).setup();
        assertEquals(Arrays.asList("Hudtwalckerstraße → Sternschanze", "Osterstraße → Christuskirche",
                "Barmbek → Borgweg"), listed(favourites.get()));
        favourites.pause().stop().destroy();

        // A second click removes the route again, leaving just the two seeded favourites.
        button.performClick();
        assertFalse(new JSONObject(MyApplication.prefs.getString("favs", "{}")).has("101-309-0"));
        assertEquals(2, MyApplication.favorites.length());
    }
}
