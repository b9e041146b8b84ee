/*
 * Robolectric tests of the metro-data download. Each test serves JSON from a local DataServer,
 * points the "data_url" pref at it, starts the app or calls downloadMetro, and then checks how
 * often the server answered, the data in memory and on disk, the "lastDownload" time and the
 * events posted on the EventBus. The test class itself subscribes to the bus and records
 * "reloadMap" and "datachanged" in the order they arrive, while waitFor polls the main looper
 * until the download has run its course.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import dataserver.DataServer;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The data update: on each resume of the tab bar the metro data is fetched from the data server, once a day. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    /**
     * One hour in milliseconds, used for the 23 h and 25 h ages of the last download.
     */
    static final long HOUR = 3600 * 1000L;

    MyApplication app;
    DataServer server;
    ActivityController<MainIntroActivity> controller;
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Only these two names are kept, so other events on the bus do not disturb the order
        // checks.
        if (event.eventName.equals("reloadMap") || event.eventName.equals("datachanged")) events.add(event.eventName);
    }

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        // Registered per test and unregistered in tearDown, so the bus never holds the instance of
        // an earlier test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // A test that never started the activity or a server leaves the field null.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs pending main-looper tasks every 20 ms until done holds or the time is up, and a
        // final idle runs whatever the last wait left. With a supplier that is always false it
        // becomes a plain wait of the given length.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void serve(String json, String path) throws Exception {
        server = new DataServer(0, json.getBytes("UTF-8"), new byte[]{1, 2, 3});
        // Points the app's download at the given path of this server.
        MyApplication.prefsEditor.putString("data_url", server.url(path)).commit();
    }

    void start() {
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        events.remove("datachanged"); // the activity's own, on restoring the route
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static Fragment tab(MainIntroActivity activity, int index) {
        // Page 1 of the outer pager is the tab bar, and the tabs are pages of its inner pager.
        Fragment tabBar = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        return tabBar.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    static JSONObject firstStation(JSONObject data) throws Exception {
        return data.getJSONArray("jlines").getJSONObject(0).getJSONArray("stations").getJSONObject(0);
    }

    static int hotspots(JSONObject data) throws Exception {
        int count = 0;
        JSONArray lines = data.getJSONArray("jlines");
        for (int i = 0; i < lines.length(); i++) {
            JSONArray stations = lines.getJSONObject(i).getJSONArray("stations");
            for (int j = 0; j < stations.length(); j++) {
                JSONArray spots = stations.getJSONObject(j).optJSONArray("hotspots");
                // Stations without a hotspots array add nothing.
                count += spots == null ? 0 : spots.length();
            }
        }
        return count;
    }

    @Test
    public void tabBarResumeLoadsNewDataAndSchemeRedraws() throws Exception {
        JSONObject data = new JSONObject(MyApplication.read(app.getAssets().open("metro.json")));
        // Renaming the first station and adding one hotspot makes the served data differ from the
        // bundled copy, so both the data and the scheme show whether the download was taken.
        firstStation(data).put("station_name", "Hudtwalckerstraße Neu");
        firstStation(data).getJSONArray("hotspots").put("20 20 60 40");
        serve(data.toString(), DataServer.DATA_PATH);

        start();
        waitFor(() -> events.contains("datachanged"), 10000);

        assertEquals(1, server.served());
        assertEquals("Hudtwalckerstraße Neu", firstStation(MyApplication.metroData).getString("station_name"));
        MapFragment scheme = (MapFragment) tab(controller.get(), 0);
        // The scheme's hotspots are rebuilt from the new data, so their count equals the served
        // data's, one more than the bundled data has.
        assertEquals(hotspots(data), scheme.mapView.getHotSpotManager().hotSpots.size());
        // reloadMap must arrive before datachanged, and neither may arrive twice.
        assertEquals(List.of("reloadMap", "datachanged"), events);
        JSONObject saved = new JSONObject(MyApplication.read(new FileInputStream(new File(app.getFilesDir(), "metro.json"))));
        assertEquals("Hudtwalckerstraße Neu", firstStation(saved).getString("station_name"));
        // The download time was stored within the last hour.
        assertTrue(MyApplication.prefs.getLong("lastDownload", 0) > System.currentTimeMillis() - HOUR);
    }

    @Test
    public void downloadsOnceADayUnlessForced() throws Exception {
        serve(MyApplication.read(app.getAssets().open("metro.json")), DataServer.DATA_PATH);
        // 23 hours ago is less than a day, so this start must not download.
        MyApplication.prefsEditor.putLong("lastDownload", System.currentTimeMillis() - 23 * HOUR).commit();
        start();
        waitFor(() -> false, 1000);
        assertEquals(0, server.served());

        MyApplication.prefsEditor.putLong("lastDownload", System.currentTimeMillis() - 25 * HOUR).commit();
        controller.pause().resume();
        // 25 hours ago is due, and a resume alone triggers the check.
        waitFor(() -> server.served() == 1 && events.contains("datachanged"), 10000);
        assertEquals(1, server.served());

        // lastDownload was just renewed, so the next resume downloads nothing.
        controller.pause().resume();
        waitFor(() -> false, 1000);
        assertEquals(1, server.served());

        // on the info tab, a long press on the settings button forces it
        ((BottomNavigationView) controller.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // performLongClick returns true only if the long press was handled.
        assertTrue(tab(controller.get(), 2).getView().findViewById(R.id.settings_button).performLongClick());
        waitFor(() -> server.served() == 2, 10000);
        assertEquals(2, server.served());
    }

    @Test
    public void failedOrCorruptAnswerKeepsDataInUse() throws Exception {
        // the data path answers deflated JSON without the data's parts; the map path answers bytes that are no deflate stream
        serve("{\"metro\":{}}", DataServer.DATA_PATH);
        JSONObject inUse = MyApplication.metroData;
        // The missing path must still count as served, since each round waits for the count to
        // reach i + 1.
        String[] paths = {"/metro/missing.json.deflate", DataServer.MAP_DIR + "hamburg.map", DataServer.DATA_PATH};
        for (int i = 0; i < paths.length; i++) {
            MyApplication.prefsEditor.putString("data_url", server.url(paths[i])).commit();
            app.downloadMetro(false);
            final int n = i + 1;
            waitFor(() -> server.served() == n, 10000);
            // Half a second more lets the failed download finish any main-thread work before the
            // checks.
            waitFor(() -> false, 500);
            assertEquals(paths[i], n, server.served());
            // The message names the failing path, and the in-memory object must be the very same
            // object, not a replacement.
            assertSame(paths[i], inUse, MyApplication.metroData);
            assertFalse(paths[i], new File(app.getFilesDir(), "metro.json").exists());
            // 0 means that no download time was ever stored, so a failure must not count as a
            // download.
            assertEquals(paths[i], 0, MyApplication.prefs.getLong("lastDownload", 0));
            assertTrue(paths[i], events.isEmpty());
        }
    }

    @Test
    public void anAnswerThatIsNoJsonIsReportedAsFailed() throws Exception {
        serve("<html>busy</html>", DataServer.DATA_PATH);
        app.downloadMetro(false);
        waitFor(() -> server.served() == 1, 10000);
        waitFor(() -> false, 500);
        // An HTML body that is not JSON must be logged under the tag "metro" with this prefix.
        assertTrue(ShadowLog.getLogsForTag("metro").stream().anyMatch(log -> log.msg.startsWith("data download failed")));
    }
}
