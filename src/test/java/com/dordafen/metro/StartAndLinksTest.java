/*
 * Covers how the main activity starts and which route it shows: the intro pager on a first run,
 * app links that name a tab and a station pair, routes planned by posting EventBus messages, and
 * the route restored after a stop or after the application is created anew. start() builds and
 * sets up the activity with the given intent, then idles, and link() puts a path after the app's
 * link base. Each test reads its result from MyApplication.mapLayers and the activity's views.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** First start (intro swiped away), app links that open a route, and the route kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLinksTest {
    private ActivityController<MainIntroActivity> controller;

    /**
     * introSeen is static on the activity, so it is cleared here to keep one test's intro state
     * out of the next.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        MainIntroActivity.introSeen = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://metroguides.example/hamburg" + path));
    }

    MainIntroActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainIntroActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void seenIntro() {
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
    }

    // a finger drawn across the view from fromX to toX
    static void swipe(View view, float fromX, float toX) {
        // Ten moves 10 ms apart and the up at 110 ms make a quick swipe; with fromX at 90% and toX
        // at 10% of the width, the finger moves right to left and pages forward.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /**
     * The rawRoute of each planned layer in order, so two plans can be compared as plain lists.
     */
    static List<List<String>> routes() {
        List<List<String>> routes = new ArrayList<>();
        for (MapLayer layer : MyApplication.mapLayers) routes.add(layer.rawRoute);
        return routes;
    }

    static String text(MainIntroActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartRotatesTheIntroAndSwipingToTheAppTurnsPagingOff() {
        MainIntroActivity activity = start(new Intent());
        ViewPager container = activity.findViewById(R.id.container);
        assertEquals(0, container.getCurrentItem());
        // The intro images' common parent; at least one child with a Y rotation shows the intro
        // has turned its images.
        ViewGroup intro = (ViewGroup) activity.findViewById(R.id.limg0).getParent();
        int turned = 0;
        for (int i = 0; i < intro.getChildCount(); i++) if (intro.getChildAt(i).getRotationY() != 0) turned++;
        assertTrue(turned > 0);
        // Swiping forward from the intro lands on page 1, the app.
        swipe(container, container.getWidth() * 0.9f, container.getWidth() * 0.1f);
        assertEquals(1, container.getCurrentItem());
        // back towards the intro: paging is off now
        swipe(container, container.getWidth() * 0.1f, container.getWidth() * 0.9f);
        assertEquals(1, container.getCurrentItem());
    }

    @Test
    public void appLinkOpensItsRouteOnTheNamedTab() throws Exception {
        seenIntro();
        // #map/105/311 selects pager item 1 and plans 105 to 311, filling the From and To fields.
        MainIntroActivity activity = start(link("#map/105/311"));
        ViewPager tabs = activity.findViewById(R.id.pager);
        assertEquals(1, tabs.getCurrentItem());
        assertTrue(MyApplication.mapLayers.size() > 0);
        assertEquals("105", MyApplication.mapLayers.get(0).fromStation.getString("station_id"));
        assertEquals("311", MyApplication.mapLayers.get(0).toStation.getString("station_id"));
        assertEquals("Stephansplatz", text(activity, R.id.from));
        assertEquals("St. Pauli", text(activity, R.id.to));
        // a link arriving while the app runs
        controller.newIntent(link("#scheme/201/410"));
        idle();
        // #scheme selects item 0 and replaces the route with 201 to 410.
        assertEquals(0, tabs.getCurrentItem());
        assertEquals("201", MyApplication.mapLayers.get(0).fromStation.getString("station_id"));
        assertEquals("410", MyApplication.mapLayers.get(0).toStation.getString("station_id"));
    }

    // the user plans another route by hand, leaves the app and comes back: that route stays
    void planLeaveAndComeBack(String from, String to) throws Exception {
        // The ends go by id as the search fields post them, then "route" asks for the plan.
        EventBus.getDefault().post(new MessageEvent("setFrom." + from));
        EventBus.getDefault().post(new MessageEvent("setTo." + to));
        EventBus.getDefault().post(new MessageEvent("route"));
        idle();
        controller.pause().stop();
        controller.restart().resume();   // restart() runs onRestart and onStart
        idle();
        assertEquals(from, MyApplication.mapLayers.get(0).fromStation.getString("station_id"));
        assertEquals(to, MyApplication.mapLayers.get(0).toStation.getString("station_id"));
    }

    @Test
    public void aLinkIsFollowedOnceNotAgainWhenTheAppComesBack() throws Exception {
        seenIntro();
        // The start link's pair must not come back over the hand-planned 201 to 410 after the
        // restart. The same link delivered anew through newIntent is followed again, and then
        // another hand-planned route survives the next restart.
        start(link("#scheme/105/311"));
        planLeaveAndComeBack("201", "410");
        controller.newIntent(link("#scheme/105/311"));
        idle();
        assertEquals("105", MyApplication.mapLayers.get(0).fromStation.getString("station_id"));
        planLeaveAndComeBack("201", "410");
    }

    @Test
    public void aPlannedRouteIsShownAgainAfterARestart() {
        seenIntro();
        start(new Intent());
        // stations picked in the search fields (as InstantAutoComplete posts them)
        MyApplication.fromStationId = "105";
        MyApplication.toStationId = "311";
        EventBus.getDefault().post(new MessageEvent("setFrom.105"));
        EventBus.getDefault().post(new MessageEvent("setTo.311"));
        EventBus.getDefault().post(new MessageEvent("route"));
        idle();
        List<List<String>> planned = routes();
        assertTrue(planned.size() > 0);
        int selected = MyApplication.selectedIndex;
        controller.pause().stop().destroy();
        // a new process: the application starts afresh, then the activity
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // The static route list is empty after onCreate, so what the new activity shows must be
        // restored rather than left over in memory: the same routes, the same selected index, the
        // field texts and the cancel button.
        assertEquals(0, MyApplication.mapLayers.size());
        MainIntroActivity activity = start(new Intent());
        assertEquals(planned, routes());
        assertEquals(selected, MyApplication.selectedIndex);
        assertEquals("Stephansplatz", text(activity, R.id.from));
        assertEquals("St. Pauli", text(activity, R.id.to));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelRoute).getVisibility());
    }
}
