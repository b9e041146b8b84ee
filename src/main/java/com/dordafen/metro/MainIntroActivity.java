/*
 * Runs a two-page pager in which page 0 holds the intro animation and page 1 the tab bar; once the
 * intro counts as seen, the pager is pinned to page 1 with swiping turned off. Route state lives
 * in static fields on MyApplication. onPause writes that state to preferences. onStart then either
 * applies a pending deep-link path, or reads the saved state back and blanks the saved keys. A
 * favorite picked in onActivityResult sets routeRestored, which makes the next onStart skip that
 * reload. Other components learn of every change only through EventBus messages, most of them
 * posted after a short Handler delay.
 */
package com.dordafen.metro;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MainIntroActivity extends BaseActivity {

    private DeactivatedViewPager viewPager;
    private IntroPagerAdapter pagerAdapter;
    private boolean routeRestored = false;   // set when onActivityResult picked a route, so onStart keeps it
    /**
     * Read by the adapter, the page listener and IntroFragment's rotation loop; once it is true,
     * page 0 is built as an empty Fragment and the rotation stops at its next tick.
     */
    public static boolean introSeen = false;

    /**
     * Calls onResume directly; the override below does nothing beyond the superclass.
     */
    public void refresh() {
        onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 111 carries a favorite key in the "fav" extra; on an empty key only
        // "routeComplited" is re-posted after 300 ms, and routeRestored is still set so onStart
        // leaves the current route alone.
        if (requestCode == 111) {
            if (data == null) return;
            final String fav = data.getStringExtra("fav");
            if (fav.length() == 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 300);
                routeRestored = true;
                return;
            }
            Log.d("fav", fav);
            try {
                // The favorite's JSON is loaded into a fresh MapLayer, which becomes the only
                // layer, at index 0, and its two stations become the global from and to.
                MapLayer newLayer = new MapLayer();
                newLayer.load(MyApplication.favorites.getJSONObject(fav));
                MyApplication.fromStationId = newLayer.fromStation.getString("station_id");
                MyApplication.toStationId = newLayer.toStation.getString("station_id");
                MyApplication.fromStation = newLayer.fromStation;
                MyApplication.toStation = newLayer.toStation;
                MyApplication.mapLayers.clear();
                MyApplication.mapLayers.add(newLayer);
                MyApplication.selectedIndex = 0;
                // "datachanged" goes out at once, while the setFrom, setTo and routeComplited trio
                // follows 300 ms later.
                EventBus.getDefault().post(new MessageEvent("datachanged"));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));
                        EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));
                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 300);
                // Set only after the whole load has succeeded; if any JSON lookup throws, the flag
                // keeps its old value and the trace is printed.
                routeRestored = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_intro);

        // A value of "1" forces light mode and "2" forces dark mode; any other value, including
        // the default "0", follows the system.
        String theme = MyApplication.prefs.getString("theme", "0");

        if (theme.equals("1")) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else if (theme.equals("2")) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        // The URI is lowercased and stripped of the site prefix plus R.string.app_prefix, and
        // onStart consumes what is left; for example, "#map/12/34" later splits into view "#map",
        // from id "12" and to id "34".
        if (appLinkData!=null){
            pendingPath = appLinkData.toString().toLowerCase().replace("https://metroguides.example"+getString(R.string.app_prefix), "");
        }
        // Show intro only if not seen for 60 days
        if (!IntroTimer.isDue("intro", 60L * 24 * 3600 * 1000)) {
            introSeen = true;
        }

        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (DeactivatedViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(true);

        // With only two pages, a limit of 4 keeps both fragments alive at all times.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The first time page 1 is selected while the intro is unseen, the intro is marked
                // seen, and 300 ms later the pager is pinned to page 1 with paging disabled.
                if (position == 1) {
                    if (!introSeen) {
                        viewPager.setCurrentItem(1, true);
                        introSeen = true;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                viewPager.setCurrentItem(1, false);
                                viewPager.setPagingEnabled(false);
                                pagerAdapter.resetPages();
                                pagerAdapter.notifyDataSetChanged();

                            }
                        }, 300);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // When the intro already counts as seen, the pager jumps straight to page 1 and locks, and
        // the same pinning is repeated after 300 ms.
        if (introSeen){
            viewPager.setCurrentItem(1);
            viewPager.setPagingEnabled(false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    viewPager.setCurrentItem(1, false);
                    viewPager.setPagingEnabled(false);
                    pagerAdapter.resetPages();
                    pagerAdapter.notifyDataSetChanged();
                }
            }, 300);
        }

        IntroTimer.init(this, false, null);
    }

    /**
     * Non-null means a deep-link path is waiting to be applied; both onNewIntent and onStart null
     * it as soon as they have split it.
     */
    String pendingPath = null;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Uri appLinkData = intent.getData();
        if (appLinkData!=null){
            pendingPath = appLinkData.toString().toLowerCase().replace("https://metroguides.example"+getString(R.string.app_prefix), "");
        }
        if (pendingPath != null) {
            final String[] segments = pendingPath.split("/");
            pendingPath = null;
            // Needs at least view, from and to segments, and any further segments are ignored.
            // After 500 ms the ids are set, interstitialCount is reset to 1, and setFrom, setTo
            // and route are posted, followed by showScheme or showMap when the first segment is
            // "#scheme" or "#map".
            if (segments.length > 2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MyApplication.fromStationId = segments[1];
                        MyApplication.toStationId = segments[2];
                        app.interstitialCount = 1;
                        EventBus.getDefault().post(new MessageEvent("setFrom."+segments[1]));
                        EventBus.getDefault().post(new MessageEvent("setTo."+segments[2]));
                        EventBus.getDefault().post(new MessageEvent("route"));
                        if (segments[0].equals("#scheme"))EventBus.getDefault().post(new MessageEvent("showScheme"));
                        if (segments[0].equals("#map"))EventBus.getDefault().post(new MessageEvent("showMap"));
                    }
                }, 500);
            }
        } else {
            pendingPath = null;
        }
    }

    /**
     * Serves two pages: position 0 is the intro, or an empty Fragment once introSeen is true, and
     * every other position is a TabBarFragment. FragmentPagerAdapter reuses a fragment it has
     * already created, so getItem runs only for a page that has none yet.
     */
    public class IntroPagerAdapter extends FragmentPagerAdapter {
        public IntroPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            if (position==0) {
                if (introSeen) return new Fragment();
                return IntroFragment.newInstance(position, getCount());
            }
            return new TabBarFragment();
        }

        @Override
        public int getCount() { return 2; }
        /**
         * Has an empty body, so callers that pin the pager only trigger notifyDataSetChanged.
         */
        public void resetPages(){}
    }

    @Override
    public void onPause() {
        // Joins every layer's serialize output with "~~~", so two layers "A" and "B" give "A~~~B".
        // onStart splits on the same marker, so a serialized layer must not contain it.
        String changes = "";
        for (MapLayer layer : MyApplication.mapLayers) {
            String layerStr = layer.serialize();
            if (changes.length() > 0) {
                changes += "~~~";
            }
            changes += layerStr;
        }
        MyApplication.prefsEditor.putString("allstr", changes);
        MyApplication.prefsEditor.putString("stationFrom", MyApplication.fromStation.toString());
        MyApplication.prefsEditor.putString("stationTo", MyApplication.toStation.toString());
        MyApplication.prefsEditor.putString("from", MyApplication.fromStationId);
        MyApplication.prefsEditor.putString("to", MyApplication.toStationId);
        MyApplication.prefsEditor.putInt("currentRoute", MyApplication.selectedIndex);
        // The stations, ids and selected index go into the same commit, which writes synchronously
        // before super.onPause.
        MyApplication.prefsEditor.commit();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 and 3 post "locationPermission.0" or ".1", and code 2 posts
        // "cameraPermission.0" or ".1". The suffix comes from the current permission check, not
        // from grantResults.
        if (requestCode == 1 || requestCode == 3) {
            String message = "";
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                message = "locationPermission.0";
            } else {
                message = "locationPermission.1";
            }
            EventBus.getDefault().post(new MessageEvent(message));
        }
        if (requestCode == 2) {
            String message = "";
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && requestCode!=3) {
                message = "cameraPermission.0";
            } else {
                message = "cameraPermission.1";
            }
            EventBus.getDefault().post(new MessageEvent(message));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The deep-link branch mirrors onNewIntent but leaves routeRestored untouched.
        if (pendingPath != null) {
            final String[] segments = pendingPath.split("/");
            pendingPath = null;
            final Handler handler = new Handler();
            if (segments.length >= 3) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        MyApplication.fromStationId = segments[1];
                        MyApplication.toStationId = segments[2];
                        app.interstitialCount = 1;
                        EventBus.getDefault().post(new MessageEvent("setFrom."+segments[1]));
                        EventBus.getDefault().post(new MessageEvent("setTo."+segments[2]));
                        EventBus.getDefault().post(new MessageEvent("route"));
                        if (segments[0].equals("#scheme"))EventBus.getDefault().post(new MessageEvent("showScheme"));
                        if (segments[0].equals("#map"))EventBus.getDefault().post(new MessageEvent("showMap"));
                    }
                }, 500);
            }
        } else {
            pendingPath = null;
            // Skipped right after onActivityResult loaded a favorite; otherwise mapLayers is
            // rebuilt from preferences. Any exception is swallowed, leaving whatever had been
            // filled in up to that point.
            if (!routeRestored) {
                try {
                    MyApplication.mapLayers.clear();
                    String savedLayers = MyApplication.prefs.getString("allstr", "");
                    // A saved string of three characters or fewer is treated as having no layers.
                    if (savedLayers.length() > 3) {
                        String[] alldata = savedLayers.split("~~~");
                        if (alldata.length > 0) {
                            for (String data : alldata) {
                                MapLayer mapLayer = new MapLayer();
                                mapLayer.deserialize(data);
                                MyApplication.mapLayers.add(mapLayer);
                            }
                        }
                    }
                    MyApplication.fromStation = new JSONObject(MyApplication.prefs.getString("stationFrom", "{}"));
                    MyApplication.toStation = new JSONObject(MyApplication.prefs.getString("stationTo", "{}"));
                    MyApplication.fromStationId = "" + MyApplication.prefs.getString("from", "");
                    MyApplication.toStationId = "" + MyApplication.prefs.getString("to", "");
                    // -1 means no route is selected, and the re-announce at the end of this method
                    // checks for it.
                    MyApplication.selectedIndex = MyApplication.prefs.getInt("currentRoute", -1);
                    EventBus.getDefault().post(new MessageEvent("datachanged"));
                } catch (Exception ex) {}
            }
            // The saved keys are blanked on every non-deep-link start, so saved state survives a
            // single stop/start unless onPause writes it again.
            MyApplication.prefsEditor.putStringSet("alldata", new HashSet<String>());
            MyApplication.prefsEditor.putString("allstr", "");
            MyApplication.prefsEditor.putString("stationFrom", "{}");
            MyApplication.prefsEditor.putString("stationTo", "{}");
            MyApplication.prefsEditor.putString("from", "");
            MyApplication.prefsEditor.putString("to", "");
            MyApplication.prefsEditor.putInt("currentRoute", -1);
            MyApplication.prefsEditor.commit();
            // Only state that was just read from preferences with a selected route is
            // re-announced, 500 ms later, as setFrom, setTo and routeComplited.
            if (!routeRestored && MyApplication.selectedIndex>=0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId));
                        EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId));
                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 500);
            }
            // Works as a one-shot flag: clearing it makes the next onStart reload normally.
            routeRestored = false;
        }
    }

    /**
     * Fills image views img0..img14 from the assets img/0.png..img/14.png, then flips their
     * containers limg0..limg14 one at a time in shuffled order.
     */
    public static class IntroFragment extends Fragment {
        private android.os.Handler handler;
        View rootView;

        public IntroFragment() {

        }

        public static IntroFragment newInstance(int sectionNumber, int sectionCount) {
            IntroFragment fragment = new IntroFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putInt("section_count", sectionCount);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * A permutation of 0..14 that sets which card the next step turns; shuffle rearranges it
         * in place.
         */
        int[] imageOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

        static void shuffle(int[] arr) {
            // Fisher-Yates shuffle algorithm
            Random rnd = new Random();
            for (int i = arr.length - 1; i > 0; i--) {
                int j = rnd.nextInt(i + 1);
                int temp = arr[j];
                arr[j] = arr[i];
                arr[i] = temp;
            }
        }

        /**
         * Clears pending callbacks first, because onCreateView and onResume both call this, and
         * without the clear two loops would run side by side.
         */
        private void startRotation() {
            if (handler == null || rootView == null) return;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                private int step = 0;
                public void run() {
                    // Returns without rescheduling, which ends the loop for good once the intro is
                    // seen.
                    if (introSeen) return;
                    Log.d("intro", "intro");
                    Float startAngle = 0f;
                    Float endAngle = -90f;
                    int imageIndex;
                    // Steps 0–14 turn a card from 0° to -90°, and steps 15–29 turn a card from 90°
                    // back to 0°. For example, step 2 and step 17 both use imageOrder[2].
                    if (step >= 15) {
                        imageIndex = imageOrder[step - 15];
                        startAngle = 90f;
                        endAngle = 0f;
                    } else {
                        imageIndex = imageOrder[step];
                    }
                    // Finds the container by its resource name, so the layout must define limg0
                    // through limg14.
                    int imageResId = getResources().getIdentifier("limg" + imageIndex, "id", rootView.getContext().getPackageName());
                    LinearLayout imageView = (rootView.findViewById(imageResId));
                    // Moved to the front so the turning card draws above its neighbours.
                    imageView.bringToFront();
                    ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, "rotationY", startAngle, endAngle);
                    animator.setDuration(700);
                    animator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                    animator.start();
                    step++;
                    // After 30 steps every card has turned away and back, and the order is
                    // reshuffled; at 1500 ms per step, one cycle lasts 45 s.
                    if (step >= 30) {
                        step = 0;
                        shuffle(imageOrder);
                    }
                    handler.postDelayed(this, 1500);
                }
            }, 1500);
        }

        @Override
        public void onResume() {
            super.onResume();
            startRotation();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops the rotation while paused, and onResume starts it again.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // This local shadows the field, which is assigned only after all 15 images have
            // loaded, so an IOException leaves the handler and the field null and startRotation
            // returns early.
            View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
            try {
                String fileName;
                for (int i = 0; i < 15; i++) {
                    fileName = "img/" + String.valueOf(i) + ".png";
                    int resId = getResources().getIdentifier("img" + String.valueOf(i), "id", rootView.getContext().getPackageName());
                    InputStream image = rootView.getContext().getAssets().open(fileName);
                    ((ImageView) rootView.findViewById(resId)).setImageBitmap(BitmapFactory.decodeStream(image));
                    image.close();
                }
                // Bound to the main looper because the posted steps animate views.
                handler = new android.os.Handler(rootView.getContext().getApplicationContext().getMainLooper());
                this.rootView = rootView;
                shuffle(imageOrder);
                startRotation();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return rootView;

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

    }}
