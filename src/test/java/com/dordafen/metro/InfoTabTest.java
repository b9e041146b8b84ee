/*
 * Tests the info tab of MainIntroActivity. openInfoTab rebuilds the activity with the intro marked
 * as seen, selects the dashboard item and returns page 2 of the inner pager. tap clicks a view and
 * idles, started takes the next recorded activity start, and choose clicks an entry of the latest
 * single-choice dialog. The tests cover where each button leads, the order of the gallery images,
 * and how the language, theme and ad-consent choices are stored in preferences and take effect on
 * the next start. The night-mode default is process-wide, so tearDown resets it.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import hotspot.Hotspot;
import tileview.MapTileView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The info tab: its buttons, the gallery, and the language, theme and ad-consent choices under them. */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
    ActivityController<MainIntroActivity> controller;
    MainIntroActivity activity;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Without this reset, a dark-theme choice would carry over into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static void idle() {
        // Two seconds of virtual time also runs delayed posts, not only the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    MainInfoFragment openInfoTab() {
        // Each call starts a fresh activity, so stored choices are read again at creation.
        if (controller != null) controller.pause().stop().destroy();
        MyApplication.prefsEditor.putLong("seen.intro", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        activity = controller.get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_dashboard);
        idle();
        return (MainInfoFragment) tab(2);
    }

    Fragment tab(int index) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Page 1 of
        // the outer container holds the tabs fragment, whose child manager holds the pages of
        // R.id.pager.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Intent started() {
        // Recorded starts are taken in order, one per call, so each call must match the tap that
        // caused it.
        return shadowOf(activity).getNextStartedActivity();
    }

    // picks an entry of the single-choice dialog the last tap opened
    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void infoButtonsOpenTheirScreensAndDialogs() throws Exception {
        MainInfoFragment info = openInfoTab();
        // The gallery pager holds three images.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.galleryPager)).getAdapter().getCount());
        String[] types = {"fare", "ticketing", "lines"};
        int[] buttons = {R.id.fare_button, R.id.ticketing_button, R.id.lines_button};
        // Each text button starts MainInfoText with its own "type" extra, in the order of types.
        for (int i = 0; i < 3; i++) {
            tap(buttons[i]);
            Intent text = started();
            assertEquals(MainInfoText.class.getName(), text.getComponent().getClassName());
            assertEquals(types[i], text.getStringExtra("type"));
        }
        tap(R.id.settings_button);
        assertTrue(info.getChildFragmentManager().findFragmentByTag("tag") instanceof LanguageDialogFragment);
        // Dismissing keeps getLatestDialog pointed at the dialog the next tap opens.
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.theme_button);
        assertTrue(info.getChildFragmentManager().findFragmentByTag("tag") instanceof ThemeDialogFragment);
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.rate_button);
        assertTrue(info.getChildFragmentManager().findFragmentByTag("rate") instanceof RateDialogFragment);
        // with no store app on the device, rating opens the store page in the browser
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        // With checkActivities on, Robolectric fails starts that resolve to nothing, so only the
        // registered web-page intent can be started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(storePage, new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Turned off again so later starts need no registered handler.
        shadowOf(activity.getApplication()).checkActivities(false);
        assertEquals(storePage.getData(), started().getData());
        tap(R.id.discovermore_button);
        assertEquals(DiscovermoreActivity.class.getName(), started().getComponent().getClassName());
        tap(R.id.contact_button);
        // Contact and share go through a chooser, which wraps the real intent in EXTRA_INTENT.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@appmaker.example", mail.getData().getSchemeSpecificPart());
        // The mail text carries device details such as a "Model: " line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: "));
        tap(R.id.share_button);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.dordafen.metro.hamburg", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.gdpr_button);
        assertEquals(activity.getString(R.string.consent_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.policy_button);
        assertTrue(info.policyPopup.isShowing());
        // The privacy policy opens in a popup whose web view loads the policy page.
        assertEquals("https://appmaker.example/privacypolicy?appdsg", shadowOf((WebView) info.policyView.findViewById(R.id.web)).getLastLoadedUrl());
        info.policyView.findViewById(R.id.back).performClick();
        // long press on settings reloads the data
        JSONObject before = MyApplication.metroData;
        // performLongClick returns true only when a long-click listener consumed the press.
        assertTrue(activity.findViewById(R.id.settings_button).performLongClick());
        // Reloading replaces the metroData object, so identity shows the data was read again.
        assertNotSame(before, MyApplication.metroData);
        assertEquals("...", ShadowToast.getTextOfLatestToast());
        // the offline-map row asks to watch a video, then switches to the map tab
        tap(R.id.downloadofflinemap_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button, the inner pager shows item 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void galleryShowsTheAssetImagesInPosOrder() throws Exception {
        // The positions are given as 3, 1, 2, so the gallery must sort by "pos" and not follow the
        // array order.
        MyApplication.metroData.put("img_info", new JSONArray("[{\"pos\":3,\"img\":\"hamburg_3.png\"},"
                + "{\"pos\":1,\"img\":\"hamburg_1.png\"},{\"pos\":2,\"img\":\"hamburg_2.png\"}]"));
        MainInfoFragment info = openInfoTab();
        int[] widths = {160, 200, 240};   // the placeholder of pos 1, 2, 3
        for (int page = 0; page < 3; page++) {
            Fragment image = info.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.galleryPager + ":" + page);
            ImageView view = image.getView().findViewById(R.id.img);
            // Images arrive off the main thread. This polls up to 50 times at 100 ms, so five
            // seconds of real time, idling the looper to deliver each result.
            for (int wait = 0; wait < 50 && view.getDrawable() == null; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The three placeholders differ only in width, so the width tells which image shows on
            // each page.
            assertEquals(widths[page], ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        }
    }

    String tapStationOnScheme(String stationId) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        idle();
        // The scheme is page 0 of the same inner pager.
        View scheme = tab(0).getView();
        MapTileView map = scheme.findViewById(R.id.tileview_id);
        for (Hotspot spot : map.getHotSpotManager().hotSpots) {
            // Element 2 of a hotspot's int-array tag holds the station id.
            if (String.valueOf(((int[]) spot.getTag())[2]).equals(stationId)) {
                Rect r = spot.getBounds();
                // Calling the listener at the centre of the hotspot's bounds stands in for a
                // finger tap; the loop stops at the first match.
                spot.getHotspotTapListener().onHotspotTap(spot, r.centerX(), r.centerY());
                break;
            }
        }
        idle();
        // The tapped station's name appears in the bottom bar.
        return ((TextView) scheme.findViewById(R.id.botStationName)).getText().toString();
    }

    String infoText(String type) throws Exception {
        Intent intent = new Intent(activity, MainInfoText.class).putExtra("type", type);
        // Built with the same "type" extra the info buttons set.
        ActivityController<MainInfoText> text = Robolectric.buildActivity(MainInfoText.class, intent).setup();
        String shown = ((TextView) text.get().findViewById(R.id.info_text)).getText().toString();
        text.pause().stop().destroy();
        return shown;
    }

    @Test
    public void languageChoiceChangesStationNamesAndInfoTexts() throws Exception {
        // Read once, because both language branches compare against the "fare" and "fare_en"
        // fields of the first metro entry.
        JSONObject texts = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0);
        openInfoTab();
        tap(R.id.settings_button);
        choose(1);   // English
        assertEquals("en", MyApplication.prefs.getString("lang", ""));
        assertEquals(texts.getString("fare_en"), infoText("fare"));
        // In English the station name adds the English name to the German one.
        assertEquals("Elbbrücken / Elbe Bridges", tapStationOnScheme("401"));

        // A new start applies the stored language before the next choice.
        openInfoTab();
        tap(R.id.settings_button);
        choose(0);   // Deutsch
        assertEquals("de", MyApplication.prefs.getString("lang", ""));
        assertEquals(texts.getString("fare"), infoText("fare"));
        assertEquals("Elbbrücken", tapStationOnScheme("401"));
    }

    @Test
    public void themeChoiceIsStoredAndAppliedAtEachStart() {
        openInfoTab();
        tap(R.id.theme_button);
        choose(2);
        // Entry 2 is stored as "2" and maps to MODE_NIGHT_YES; entry 1 maps to MODE_NIGHT_NO.
        assertEquals("2", MyApplication.prefs.getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Reset so the next assert can only pass if the restart applies the stored theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        openInfoTab();   // a new start reads the stored choice
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        tap(R.id.theme_button);
        choose(1);
        assertEquals("1", MyApplication.prefs.getString("theme", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    String npaOfSchemeBanner() {
        // Reads the last request of the scheme tab's banner; the bundle is null when no AdMob
        // extras were added.
        Bundle extras = findAdView(tab(0).getView()).getLastAdRequestForTest().getNetworkExtrasBundle(AdMobAdapter.class);
        // AdMob's "npa" extra set to "1" asks for non-personalized ads.
        return extras == null ? null : extras.getString("npa");
    }

    static AdView findAdView(View view) {
        if (view instanceof AdView) return (AdView) view;
        // A depth-first search that returns the first AdView found; the condition skips children
        // of views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdView found = findAdView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    void chooseConsent(int button) {
        tap(R.id.gdpr_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
        // Both consent buttons must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void consentChoiceChangesTheAdRequest() {
        openInfoTab();
        chooseConsent(DialogInterface.BUTTON_NEGATIVE);
        // Declining stores 999 under "GDPR".
        assertEquals(999, MyApplication.prefs.getInt("GDPR", 0));
        // A fresh start builds the banner request from the stored consent.
        openInfoTab();
        assertEquals("1", npaOfSchemeBanner());
        chooseConsent(DialogInterface.BUTTON_POSITIVE);
        openInfoTab();
        // After acceptance, the request carries no npa extra.
        assertNull(npaOfSchemeBanner());
    }
}
