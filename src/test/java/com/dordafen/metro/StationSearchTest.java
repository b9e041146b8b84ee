/*
 * Drives the From and To station fields of the toolbar through Robolectric. Before each test it
 * stores the current time under seen.intro, starts MainIntroActivity and takes the toolbar of page
 * 0 from the pager inside top-level tab 1. Each test then types text, picks suggestions or taps
 * buttons. The helpers type and pick run the loopers forward so that filtering and clicks finish
 * before any assertion reads the fields, the line marks or the route state. That route state lives
 * in static fields of MyApplication: a planned route is mapLayers.get(0) with selectedIndex 0, and
 * a cleared route gives selectedIndex -1 and GONE marks.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.hamburg.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The From and To station fields of the toolbar on the scheme and station-map tabs. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {

    ActivityController<MainIntroActivity> controller;
    MainIntroActivity activity;
    Fragment tabs;
    MetroToolbar bar;

    @Before
    public void start() {
        // commit writes at once, so the value is already stored when setup below runs the
        // activity's lifecycle.
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        // setup takes the activity through create, start, postCreate, resume and visible;
        // windowFocusChanged(true) then reports its window as focused.
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Fragments added by posted transactions exist only after the looper runs, so the lookups
        // below need this idle first.
        idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this is
        // the page at position 1 of the R.id.container pager.
        tabs = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        bar = toolbar(0);
    }

    @After
    public void stop() {
        // Each test builds a fresh activity, but MyApplication's static fields are not reset here.
        controller.pause().stop().destroy();
    }

    static void idle() {
        // idleFor moves the main looper's clock on two seconds, so work posted with a delay of up
        // to that runs too, not only work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    MetroToolbar toolbar(int tab) {
        // Page tab of the nested R.id.pager; the test file reads the toolbar of page 0 most of the
        // time and that of page 1 to check that both stay in step.
        Fragment page = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return (MetroToolbar) page.getChildFragmentManager().findFragmentById(R.id.toolbar);
    }

    /** Types into the field; the suggestions are filtered on a worker thread, then published. */
    static List<String> type(InstantAutoComplete field, String text) {
        field.requestFocus();
        field.setText(text);
        // The worker looper is idled before the main one, because the results it posts back run on
        // the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        idle();
        List<String> names = new ArrayList<>();
        ListAdapter adapter = field.getAdapter();
        // Each item is a station JSONObject, and only its name is collected, so duplicate names
        // stay, as with the three Jungfernstieg entries below.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((JSONObject) adapter.getItem(i)).optString("station_name"));
        return names;
    }

    /** Taps the suggestion's row (Robolectric's window never counts as visible, so the list is opened here). */
    static TextView pick(InstantAutoComplete field, int position) {
        field.showDropDown();
        // The popup is the one that showDropDown just opened, and its rows are read only after the
        // idle that lays them out.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        idle();
        TextView row = (TextView) list.getChildAt(position);
        // The row's position is also passed as its id; the click's effects are read only after the
        // idle below.
        list.performItemClick(row, position, position);
        idle();
        return row;
    }

    @Test
    public void typeAndPickFromAndToPlansTheRoute() throws Exception {
        // Three entries share the name; index 0 is the one with id 106 and line U1, as the checks
        // below confirm.
        assertEquals(Arrays.asList("Jungfernstieg", "Jungfernstieg", "Jungfernstieg"), type(bar.fromField, "jungf"));
        TextView row = pick(bar.fromField, 0);
        assertEquals(0xFF0069B4, row.getCurrentTextColor()); // U1's colour
        assertEquals("106", MyApplication.fromStationId);
        assertEquals("Jungfernstieg", bar.fromField.getText().toString());
        assertEquals("U1", bar.fromLineMark.getText().toString());
        assertEquals(View.VISIBLE, bar.fromLineMark.getVisibility());
        // Only From is set, so there is no route yet and selectedIndex stays -1.
        assertEquals(-1, MyApplication.selectedIndex);

        assertEquals("Rathaus", type(bar.toField, "rath").get(0));
        pick(bar.toField, 0);
        assertEquals("Rathaus", bar.toField.getText().toString());
        assertEquals("U3", bar.toLineMark.getText().toString());
        assertEquals(View.VISIBLE, bar.toLineMark.getVisibility());
        // Once To is picked while From is set, a route is planned, which becomes layer 0 and is
        // selected.
        assertEquals(0, MyApplication.selectedIndex);
        assertEquals("106", MyApplication.mapLayers.get(0).fromStation.getString("station_id"));
        assertEquals("315", MyApplication.mapLayers.get(0).toStation.getString("station_id"));
        // Picking on page 0 also fills the fields on page 1.
        assertEquals("Jungfernstieg", toolbar(1).fromField.getText().toString()); // the station-map tab's toolbar too
        assertEquals("Rathaus", toolbar(1).toField.getText().toString());

        // An empty text also clears the To station id and drops the route.
        type(bar.toField, ""); // emptied by hand: its mark and the route go
        assertEquals(View.GONE, bar.toLineMark.getVisibility());
        assertEquals("", MyApplication.toStationId);
        assertEquals(-1, MyApplication.selectedIndex);
    }

    @Test
    public void suggestionsStartWithTheTextElseContainItInGermanOrEnglish() {
        // only names that start so (Landungsbrücken: St. Pauli Piers), not the many ...straße
        assertEquals(Arrays.asList("Stephansplatz", "Steinstraße", "Sternschanze", "St. Pauli", "Landungsbrücken"), type(bar.fromField, "st"));
        assertEquals(Arrays.asList("Hudtwalckerstraße", "Hallerstraße", "Ritterstraße", "Osterstraße"), type(bar.fromField, "erstr")); // none starts so
        assertEquals(Arrays.asList("Rathaus"), type(bar.fromField, "city")); // City Hall; HafenCity Universität only contains it
        assertEquals(Arrays.asList("Messehallen"), type(bar.fromField, "halls")); // Exhibition Halls
        assertEquals(new ArrayList<String>(), type(bar.fromField, "xyz"));
        // Empty text still gives suggestions, 61 entries here.
        assertEquals(61, type(bar.fromField, "").size());
    }

    @Test
    public void goAndSwapPlanAgainAndCancelEmptiesBothFields() throws Exception {
        type(bar.fromField, "jungf");
        pick(bar.fromField, 0);
        type(bar.toField, "rath");
        pick(bar.toField, 0);
        MapLayer planned = MyApplication.mapLayers.get(0);
        bar.toField.requestFocus();
        // GO on the To field plans the route again; assertNotSame compares by identity, so only a
        // new MapLayer object in slot 0 passes.
        bar.toField.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertNotSame(planned, MyApplication.mapLayers.get(0));

        // Swapping exchanges the texts, the line marks and the ends of the route, which then runs
        // from 315 to 106.
        bar.swapButton.performClick();
        idle();
        assertEquals("Rathaus", bar.fromField.getText().toString());
        assertEquals("Jungfernstieg", bar.toField.getText().toString());
        assertEquals("U3", bar.fromLineMark.getText().toString());
        assertEquals("315", MyApplication.mapLayers.get(0).fromStation.getString("station_id"));
        assertEquals("106", MyApplication.mapLayers.get(0).toStation.getString("station_id"));

        // cancelRoute is in page 0's own view, not in the toolbar fragment; one click empties both
        // fields and marks and deselects the route.
        tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.cancelRoute).performClick();
        idle();
        assertEquals("", bar.fromField.getText().toString());
        assertEquals("", bar.toField.getText().toString());
        assertEquals(View.GONE, bar.fromLineMark.getVisibility());
        assertEquals(-1, MyApplication.selectedIndex);
    }
}
