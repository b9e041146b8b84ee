/*
 * Checks that the flight-board web view loads nothing until its navigation item is selected, then
 * loads the flights_url string, and that leaving the tab calls stopLoading once. The
 * StopCountingWebView shadow replaces Robolectric's WebView shadow through @Config, so shadowOf on
 * the board returns it and its counter can be read. Each navigation change is followed by two
 * seconds of main-looper time, so posted fragment work runs before the asserts.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The fifth tab: entering it shows the airport's flight board, leaving it stops loading. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlightsTabTest.StopCountingWebView.class)
public class FlightsTabTest {

    /** Robolectric's web view does not record stopLoading(): this one counts the calls. */
    @Implements(WebView.class)
    public static class StopCountingWebView extends ShadowWebView {
        /**
         * Calls seen by this web view's shadow; each WebView gets its own shadow, so the count
         * belongs to the board alone.
         */
        int stops;

        @Implementation
        protected void stopLoading() {
            // Only counts, so no other effect of stopLoading is simulated.
            stops++;
        }
    }

    @Test
    public void enteringTheTabShowsTheBoardAndLeavingStopsIt() {
        // Marking the intro as seen makes setup open the tabs directly.
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        try {
            MainIntroActivity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            WebView web = activity.findViewById(R.id.flights_web);
            StopCountingWebView board = (StopCountingWebView) shadowOf(web);
            // The board must not load while its tab is hidden.
            assertNull(board.getLastLoadedUrl());
            BottomNavigationView nav = activity.findViewById(R.id.navigation);
            nav.setSelectedItemId(R.id.flights);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(activity.getString(R.string.flights_url), board.getLastLoadedUrl());
            // Entering the tab loads the board without stopping anything.
            assertEquals(0, board.stops);
            nav.setSelectedItemId(R.id.navigation_dashboard);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Switching to the dashboard stops the board exactly once.
            assertEquals(1, board.stops);
        } finally {
            // finally winds the activity down even when an assert fails.
            controller.pause().stop().destroy();
        }
    }
}
