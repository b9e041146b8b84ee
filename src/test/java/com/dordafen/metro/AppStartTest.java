/*
 * Robolectric smoke test of the launcher. It starts MainIntroActivity twice, first on the intro
 * page and then on the tab bar, walks all five bottom-navigation tabs, prints each page's views
 * and first texts, and saves a 1080×1920 PNG of each screen under target. Native graphics mode
 * makes draw produce real pixels for these snapshots.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity inside MyApplication, with the bundled data; each tab reported and pictured. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstStartShowsIntroThenFiveTabsWithBundledData() throws Exception {
        // The flag is static and outlives earlier tests in the same JVM, so it is reset to get the
        // first-start path.
        MainIntroActivity.introSeen = false;
        ActivityController<MainIntroActivity> firstStart = Robolectric.buildActivity(MainIntroActivity.class).setup();
        MainIntroActivity first = firstStart.get();
        // Idling the main looper for two seconds runs tasks posted with delays up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ViewPager) first.findViewById(R.id.container)).getCurrentItem());
        snapshot(first.getWindow().getDecorView(), "intro");
        firstStart.pause().stop().destroy();
        // A second start must land on page 1, the tab bar, without the flag being reset in
        // between.
        ActivityController<MainIntroActivity> start = Robolectric.buildActivity(MainIntroActivity.class).setup();
        MainIntroActivity activity = start.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertTrue(MyApplication.metroData.getJSONArray("jlines").length() > 0);
        BottomNavigationView nav = activity.findViewById(R.id.navigation);
        assertNotNull(nav);
        assertEquals(5, nav.getMenu().size());
        ViewPager pager = activity.findViewById(R.id.pager);
        // Menu ids are listed in pager order, so item i must select page i; the names label the
        // printout and the snapshot files.
        int[] items = {R.id.navigation_home, R.id.map, R.id.navigation_dashboard, R.id.navigation_notifications, R.id.flights};
        String[] names = {"scheme", "stationmap", "info", "ar", "flights"};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(i, pager.getCurrentItem());
            System.out.println("tab " + names[i] + ": " + nav.getMenu().getItem(i).getTitle() + " - " + describe(pager.getChildAt(i)));
            snapshot(activity.getWindow().getDecorView(), names[i]);
        }
        start.pause().stop().destroy();
    }

    /** The page's visible views by class, and the first texts it shows. */
    static String describe(View page) {
        // A LinkedHashSet keeps each class name once, in the order it was first met.
        Set<String> views = new LinkedHashSet<>();
        List<String> texts = new ArrayList<>();
        collect(page, views, texts);
        // At most eight texts; subList also copes with fewer, including none.
        return views + ", texts " + texts.subList(0, Math.min(8, texts.size()));
    }

    static void collect(View v, Set<String> views, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree, and a null child
        // is ignored.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        views.add(v.getClass().getSimpleName());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views, texts);
        }
    }

    static void snapshot(View root, String name) throws Exception {
        // Measures and lays out at exactly 1080×1920 before drawing, so the tree fills the bitmap
        // of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
