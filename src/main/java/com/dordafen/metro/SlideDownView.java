/*
 * Builds a resizable route panel from two synchronized ViewPagers: a compact diagram pager (pager)
 * whose pages show each route's summary, and a detail pager (bigPager) whose pages list stations,
 * transfers, ads and action buttons. Both pagers page over MyApplication.mapLayers and share
 * MyApplication.selectedIndex, and a page change or tab click is broadcast on EventBus as
 * "routePage.N". Vertical drags on the compact pager resize the panel directly, while
 * animateToPeek, animateHide, resetAndCollapse and a drag release animate its height. setup must
 * run before any page is created, because the fragments read the static slideView and app it
 * assigns.
 */
package com.dordafen.metro;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its height is the panel state: 0 when hidden, collapsedHeight when peeking, and collapsedHeight
 * plus the container height when expanded.
 */
public class SlideDownView extends RelativeLayout {

    /**
     * Detail pager backed by RoutePagerAdapter; its pages are RouteFragments.
     */
    private MyPager bigPager;
    private RoutePagerAdapter routeAdapter;
    private MyPager pager;
    private DiagramPagerAdapter diagramAdapter;
    /**
     * Static so the static fragment classes can size their rows to this view's width; it holds the
     * most recently set up instance.
     */
    static View slideView;
    private View handle;
    /**
     * Static for the same reason as slideView; RouteFragment uses it to resolve station display
     * and English names.
     */
    static private MyApplication app;
    /**
     * While true, both pagers' page listeners return early, so switching pages from code neither
     * changes selectedIndex nor posts an event.
     */
    public boolean ignoreChanges = false ;
    /**
     * Peek height in pixels, set in setup from 80dp; for example 160px at density 2.0.
     */
    private float collapsedHeight;
    /**
     * Its height is added to collapsedHeight to get the expanded target when a drag is released.
     */
    FrameLayout container;

    public SlideDownView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Animates over 500ms from the current height to collapsedHeight. The values pass through a
     * HeightEvaluator bound to this view, and an overshoot interpolator with tension 1 carries
     * them briefly past the target before settling.
     */
    void animateToPeek() {

        int initialHeight = this.getHeight();
        int finalHeight = (int) collapsedHeight;

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), initialHeight, finalHeight).setDuration(500);
        valueAnimator.setInterpolator(new OvershootInterpolator(1));
        valueAnimator.start();

    }
    /**
     * Makes both pagers reread mapLayers; since each adapter returns POSITION_NONE, every page is
     * destroyed and recreated.
     */
    void refreshAdapters()
    {
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();

    }
    /**
     * Refreshes both adapters and then shrinks the panel to 0 over 300ms at a constant rate, with
     * no overshoot.
     */
    void animateHide() {
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();
        int initialHeight = this.getHeight();
        int finalHeight = 0;

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), initialHeight, finalHeight).setDuration(300);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    public void setup(FrameLayout container,Fragment fragment,boolean isMap) {
        // Assigned first, because fragments that the adapters create read slideView.getWidth()
        // when they build their rows.
        slideView = this;
        handle = this.findViewById(R.id.handle);
        this.container=container;

        app = (MyApplication) getContext().getApplicationContext();

        // Both adapters use the fragment's child manager, so their pages are tied to that
        // fragment's lifecycle.
        routeAdapter = new RoutePagerAdapter(fragment.getChildFragmentManager(),isMap);

        bigPager = (MyPager) this.findViewById(R.id.bigpager);
        bigPager.setAdapter(routeAdapter);

        // Converts 80dp to pixels for the current screen density.
        collapsedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

        bigPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {

                // Skipped during selectPage, which sets ignoreChanges.
                if(ignoreChanges)return;
                // selectedIndex is static and shared by both pagers, so when they move to the same
                // position only the first listener to see the change posts the event.
                if (MyApplication.selectedIndex != position) {
                    MyApplication.selectedIndex=position;
                    // The event is posted 300ms after the page is selected, and it carries the
                    // position captured at selection time.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage." + position));
                        }
                    }, 300);

                }


            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Keeps every visible diagram in step with the detail pager's horizontal scroll.
        bigPager.setCustomScrollChangeListener(new MyPager.OnCustomScrollChangeListener() {
            @Override
            public void onCustomScrollChanged(View view, int x, int y, int oldX, int oldY) {
                for (int i = 0; i < bigPager.getChildCount(); i++) {
                    DiagramView dv = bigPager.getChildAt(i).findViewById(R.id.diagram);
                    // The offset is measured from the start of the current page. With width 1080,
                    // current item 1 and x 1300, each diagram is told it is scrolled by 220.
                    dv.setScrolledBy(x - bigPager.getCurrentItem() * bigPager.getWidth());
                }
            }
        });

        // The diagram pager's adapter, also backed by the child fragment manager.
        diagramAdapter = new DiagramPagerAdapter(fragment.getChildFragmentManager());


        pager = (MyPager) this.findViewById(R.id.pager);
        pager.setAdapter(diagramAdapter);


        // Same logic as the detail pager's listener, so a swipe on either pager selects the same
        // route.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {

                if(ignoreChanges)return;
                if (MyApplication.selectedIndex != position) {
                    MyApplication.selectedIndex=position;
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage." + position));
                        }
                    }, 300);

                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Same scroll sync as for bigPager, applied to this pager's own children.
        pager.setCustomScrollChangeListener(new MyPager.OnCustomScrollChangeListener() {

            @Override
            public void onCustomScrollChanged(View view, int x, int y, int oldX, int oldY) {
                Log.d("tsx", "onScrollChange: " + x);
                for (int i = 0; i < pager.getChildCount(); i++) {
                    DiagramView dv = pager.getChildAt(i).findViewById(R.id.diagram);
                    dv.setScrolledBy(x - pager.getCurrentItem() * pager.getWidth());
                }
            }
        });

        // Tells a vertical drag, which resizes the panel, from a horizontal swipe, which is left
        // to the pager. startHeight, the height at touch-down, is stored in the outer field.
        pager.setOnTouchListener(new View.OnTouchListener() {
            float startY = 0;
            float startX = 0;
            float lastY = 0;
            // Placeholder threshold; each ACTION_DOWN replaces it with 20dp in pixels.
            float touchSlop = 100;
            // 0 = undecided, 1 = vertical drag (resizes the view), 2 = horizontal swipe
            int touchState = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Measured from the previous gesture's startX; on ACTION_DOWN it is recomputed
                // after startX is reset.
                float dx = event.getRawX() - startX;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getRawY();
                        lastY = event.getRawY();
                        startX = event.getRawX();
                        dx = event.getRawX() - startX;
                        // Vertical drags resize relative to this height, not relative to the
                        // current one.
                        startHeight = getHeight();
                        touchState = 0;
                        // 20dp, for example 60px at density 3.0.
                        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());


                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dy = event.getRawY() - startY;
                        // The direction is decided once per gesture. If dx and dy both pass the
                        // slop on the same move, the horizontal check runs second and wins.
                        if (touchState == 0) {
                            if (Math.abs(dy) > touchSlop) {
                                touchState = 1;
                            }
                            if (Math.abs(dx) > touchSlop) {
                                touchState = 2;
                            }
                        }


                        // The height follows the finger: starting at 300px and dragging down 150px
                        // gives 450px. Upward drags shrink it, and nothing here clamps the value.
                        if (touchState == 1) {
                            ViewGroup.LayoutParams params = getLayoutParams();
                            params.height = (int) (startHeight + dy);
                            setLayoutParams(params);
                        }
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A vertical drag or a plain tap expands the panel to collapsedHeight plus
                        // the container height over 500ms and posts "slidedown". A horizontal
                        // swipe leaves the height unchanged.
                        if(touchState ==1 || touchState ==0)
                        {

                            int initialHeight = getHeight();
                            // For example 160px of peek plus a 1000px container gives a target of
                            // 1160px.
                            int finalHeight = (int) (collapsedHeight + container.getHeight());

                            ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this), initialHeight, finalHeight).setDuration(500);
                            valueAnimator.setInterpolator(new OvershootInterpolator(1));
                            valueAnimator.start();
                            EventBus.getDefault().post(new MessageEvent("slidedown"));
                        }
                        // Resets the state so the next gesture starts undecided.
                        touchState=0;



                }

                // Only a vertical drag consumes the event. Otherwise the pager keeps handling it
                // and can still swipe pages.
                if (touchState ==1)
                    return true;
                else return false;
            }


        });


    }

    /**
     * Returns both pagers to the first route when another route is selected; any exception from
     * setCurrentItem is printed and ignored.
     */
    public void resetPages()
    {
        // When selectedIndex is 0 or -1, the pagers are not moved.
        if (MyApplication.selectedIndex > 0) {
            try {
                pager.setCurrentItem(0);
                bigPager.setCurrentItem(0);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
    /**
     * Moves both pagers to pageIndex without triggering their listeners, so no "routePage" event
     * is posted. Each pager is moved only if it is on another page.
     */
    public void selectPage(int pageIndex, boolean animate) {
        ignoreChanges=true;
        if (bigPager.getCurrentItem() != pageIndex) {
            bigPager.setCurrentItem(pageIndex);
        }
        if (pager.getCurrentItem() != pageIndex) {
            pager.setCurrentItem(pageIndex);
        }
        ignoreChanges=false;
    }
    /**
     * The panel height at touch-down, written and read by the pager's touch listener.
     */
    float startHeight;


    /**
     * Rebuilds all pages, jumps to the first route and animates down to the peek height over 300ms
     * with overshoot.
     */
    void resetAndCollapse()
    {
        diagramAdapter.notifyDataSetChanged();
        routeAdapter.notifyDataSetChanged();

        // ignoreChanges is not set here, so if the pagers move and selectedIndex is not already 0,
        // their listeners set it to 0 and post "routePage.0".
        pager.setCurrentItem(0);
        bigPager.setCurrentItem(0);
        int initialHeight = this.getHeight();
        int finalHeight = (int) collapsedHeight;

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new HeightEvaluator(this), initialHeight, finalHeight).setDuration(300);
        valueAnimator.setInterpolator(new OvershootInterpolator(1));
        valueAnimator.start();
    }
    /**
     * Supplies one RouteFragment per entry in mapLayers and passes isMap into each page.
     */
    private static class RoutePagerAdapter extends FragmentPagerAdapter {

        boolean isMap=false;
        public RoutePagerAdapter(FragmentManager fm,boolean isMap) {
            super(fm);
            this.isMap=isMap;
        }

        /**
         * Returning POSITION_NONE marks every existing page as stale, so notifyDataSetChanged
         * recreates them all from current data.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
           return POSITION_NONE;
        }

        /**
         * The page count follows mapLayers.size(); an empty list gives no pages.
         */
        @Override
        public int getCount() {
            int count = MyApplication.mapLayers.size();
            return count < 1 ? 0 : count;
        }

        @Override
        public Fragment getItem(int position) {


            return RouteFragment.newInstance(position,isMap);
        }
    }

    /**
     * Supplies one DiagramFragment per entry in mapLayers; like RoutePagerAdapter, it recreates
     * all pages on every data change.
     */
    private static class DiagramPagerAdapter extends FragmentPagerAdapter {

        public DiagramPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {

            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            int count = MyApplication.mapLayers.size();
            return count < 0 ? 0 : count;
        }

        @Override
        public Fragment getItem(int position) {


            return DiagramFragment.newInstance(position);
        }
    }

    /**
     * A compact page: the route diagram, distance, travel time and fare for one route index, plus
     * an animated slide icon.
     */
    public static class DiagramFragment extends Fragment {


        /**
         * The route index travels in the arguments bundle, so it survives fragment recreation.
         */
        public static DiagramFragment newInstance(int sectionNumber) {
            DiagramFragment fragment = new DiagramFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);


            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The route index this page shows, as stored by newInstance.
            int i = getArguments().getInt("section_number");

            View rootView = inflater.inflate(R.layout.fragment_diagram, container, false);

            DiagramView dv = rootView.findViewById(R.id.diagram);
            dv.setN(i);

            TextView vDist = (TextView) rootView.findViewById(R.id.vDist);
            TextView vTime = (TextView) rootView.findViewById(R.id.vTime);
            TextView vPrice = (TextView) rootView.findViewById(R.id.vPrice);

            // The texts are filled only when index i exists in mapLayers; otherwise the layout's
            // defaults stay. Exceptions are logged along with the whole list.
            if (MyApplication.mapLayers.size() >= i + 1) {
                try {
                    // Uses the default locale, so 12.345 shows as "12.3 km" or, in some locales,
                    // "12,3 km".
                    vDist.setText(String.format("%.1f km", MyApplication.mapLayers.get(i).distanceKm));
                    vTime.setText(MyApplication.mapLayers.get(i).travelTime);
                    vPrice.setText(MyApplication.mapLayers.get(i).fare);
                } catch (Exception e) {
                    Log.d("a", "onCreateView: "+i);
                    Log.d("a", MyApplication.mapLayers.toString());
                    e.printStackTrace();
                }
            }

            ImageView slideIcon = (ImageView)rootView.findViewById(R.id.slideIcon);

            // Starts the slidedown animation resource on the icon each time the view is created.
            Animation slidedown = AnimationUtils.loadAnimation(getContext(), R.anim.slidedown);
            slideIcon.startAnimation(slidedown);

            return rootView;
        }
    }

    /**
     * A detail page for one route: an ad banner, a from/to header, route tabs, the station and
     * transfer list, stats and action buttons.
     */
    public static class RouteFragment extends Fragment {


        /**
         * Assigned near the end of onCreateView. The event handler scrolls it, so it must already
         * be set when an event arrives.
         */
        MyScrollView scrollView;
        public static RouteFragment newInstance(int sectionNumber,boolean isMap) {
            RouteFragment fragment = new RouteFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putBoolean("ismap",isMap);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Listens for events only while started; onStop unregisters.
         */
        @Override
        public void onStart() {
            super.onStart();
            EventBus.getDefault().register(this);
            Log.d("vvvv", "onStart: ");
        }

        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }

        /**
         * Runs on the main thread. Both "routeComplited" and "closeHandle" scroll the list back to
         * the top.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(final MessageEvent event){
            if(event.eventName.equals("routeComplited"))
            {


                scrollView.smoothScrollTo(0,0);
                return;
            }
            // After scrolling to the top at once, it scrolls again 300ms later on the UI thread.
            // The activity null check skips this if the fragment has been detached by then.
            if(event.eventName.equals("closeHandle"))
            {

                scrollView.smoothScrollTo(0,0);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null)
                        getActivity().runOnUiThread(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0,0);

                            }
                        });
                    }
                }, 300);

            }

        }


        /**
         * Builds the page in stages. Each group runs in its own try, so a failure in the route
         * list does not stop the stats and buttons from being set up.
         */
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            int i = getArguments().getInt("section_number");
            boolean isMap = getArguments().getBoolean("ismap");


            View rootView = inflater.inflate(R.layout.fragment_route, container, false);

            // The banner is created in code and added to the greklam container.
            AdView adView = new AdView(this.getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            // Uses the configured unit id when it is non-empty, and a fixed id otherwise.
            if(MyApplication.bannerId!=null && MyApplication.bannerId.length()>0) {
                adView.setAdUnitId(MyApplication.bannerId);
                Log.d("banner id",MyApplication.bannerId);
            }else {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            }
            LinearLayout greklam = rootView.findViewById(R.id.greklam);
            greklam.addView(adView);

            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest request=null;
            // When the "GDPR" preference is 999, the request carries the "npa"="1" extra, which
            // the AdMob adapter reads to request non-personalized ads. Any other value, including
            // the default of 1, gives a plain request.
            if(MyApplication.prefs.getInt("GDPR", 1 /* default value */) != 999)
            {
                 request = new AdRequest.Builder()
                        .build();
            }else {
                 request = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            adView.loadAd(request);

try {
    // The detail page also has a diagram, pointed at the same route index.
    DiagramView dv = rootView.findViewById(R.id.diagram);
    dv.setN(i);
    // h is the station row height (48dp) and mh the label row height (32dp).
    int h=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
    int mh=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
    try {

        // Header rows: a Departure label, the origin station, a Destination label, then the
        // destination station. A JSONException, such as a missing line_color, stops adding the
        // remaining rows.
        LinearLayout ll=rootView.findViewById(R.id.shortRoute);
        RouteView first =new RouteView(rootView.getContext(), 1, getString(R.string.Departure),"", "888888");
        // Every row is given the static panel's current width.
        first.setLayoutParams(new RelativeLayout.LayoutParams(slideView.getWidth(), mh));
        ll.addView(first);

        RouteView second =new RouteView(rootView.getContext(), 1, app.getDisplayString(MyApplication.fromStation, "station_name"),app.getEnglishString(MyApplication.fromStation, "station_name"), MyApplication.fromStation.getString("line_color"));
        second.setLayoutParams(new RelativeLayout.LayoutParams(slideView.getWidth(), h));
        ll.addView(second);

        RouteView third =new RouteView(rootView.getContext(), 1, getString(R.string.Destination),"", "888888");
        third.setLayoutParams(new RelativeLayout.LayoutParams(slideView.getWidth(), mh));
        ll.addView(third);

        RouteView finish =new RouteView(rootView.getContext(), 1, app.getDisplayString(MyApplication.toStation, "station_name"),app.getEnglishString(MyApplication.toStation, "station_name"), MyApplication.toStation.getString("line_color"));
        finish.setLayoutParams(new RelativeLayout.LayoutParams(slideView.getWidth(), h));
        ll.addView(finish);
    } catch (JSONException e1) {
        e1.printStackTrace();
    }


        // Station and transfer rows for this route are appended to this container.
        LinearLayout route = (LinearLayout) rootView.findViewById(R.id.route);


        // Up to four route tabs, with ids named b0 to b3 and found by resource name.
        for (int j = 0; j < 4; j++) {

            Button button = rootView.findViewById(getResources().getIdentifier("b" + j, "id", getContext().getPackageName()));


            // Tabs show only when there is more than one route, and only for indexes that exist.
            // With a single route all four are hidden.
            if (MyApplication.mapLayers.size() != 1 && j <= MyApplication.mapLayers.size() - 1) {
                button.setVisibility(View.VISIBLE);


                // With 3 routes and i = 1: b0 is gray-left and enabled, b1 is enabled-middle but
                // disabled as the current page, b2 is gray-right, and b3 is gone.
                if (j == i) {
                    button.setEnabled(false);
                    if (j == 0)
                        button.setBackgroundResource(R.drawable.button_enabled_left);
                    else if (j == MyApplication.mapLayers.size() - 1)
                        button.setBackgroundResource(R.drawable.button_enabled_right);
                    else
                        button.setBackgroundResource(R.drawable.button_enabled_middle);

                } else {
                    button.setEnabled(true);

                    if (j == 0)
                        button.setBackgroundResource(R.drawable.button_gray_left);
                    else if (j == MyApplication.mapLayers.size() - 1)
                        button.setBackgroundResource(R.drawable.button_gray_right);
                    else
                        button.setBackgroundResource(R.drawable.button_gray_middle);

                    }


                } else button.setVisibility(View.GONE);

            // The tag stores the tab index as a string, which the click handler parses back.
            button.setTag("" + j);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String tag = (String) view.getTag();
                    // Unlike the pager listeners, a tab click posts "routePage" immediately, not
                    // after a delay.
                    final int pageIndex=Integer.parseInt(tag);
                    if(MyApplication.selectedIndex!=pageIndex)
                    {
                        MyApplication.selectedIndex=pageIndex;
                        EventBus.getDefault().post(new MessageEvent("routePage." + pageIndex));
                    }
                }
            });
        }

        // Station rows in the route list are 45dp tall, slightly shorter than the 48dp header
        // rows.
        h=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

            // the station list is only built when the route exists; the rest of the view is set up either way
            if (MyApplication.mapLayers.size() >= i+1) {

            // routeItems mixes station entries, which have station_id, with transfer and direction
            // entries, which do not.
            ArrayList<JSONObject> ts = MyApplication.mapLayers.get(i).routeItems;
            if (ts != null) {
                String linecolor = "";

                View tt = null;
                RouteView lineView = null;
                LinearLayout transferLayout=null;
                LinearLayout timeLayout=null;
                LinearLayout towardLayout=null;
                View divider=null;
                TextView towardName = null;
                TextView lineName = null;
                TextView timeText = null;
                RouteView towardMark=null;

                // linecolor carries the previous entry's line colour, which a following transfer
                // uses as its secondary colour.
                for (int jx = 0; jx < MyApplication.mapLayers.get(i).routeItems.size(); jx++) {
                    JSONObject o = MyApplication.mapLayers.get(i).routeItems.get(jx);

                    // Style 3 for the first entry, 2 for the last and 4 for the rest. A one-entry
                    // list gets 2, because the last check overwrites the first.
                    int style = 4;
                    if (jx == 0) style = 3;
                    if (jx == MyApplication.mapLayers.get(i).routeItems.size() - 1) style = 2;
                    try {



                        // Consecutive non-station entries fill one shared transfer block: tt is
                        // created on the first of them and reused until a station entry clears it.
                        if(!o.has("station_id")) {
                            //if not station then line transfer
                            if (tt == null) {
                                // A new block starts with its transfer, time and divider sections
                                // hidden; the entries below reveal them.
                                tt = inflater.inflate(R.layout.transfer,null);
                                lineView = tt.findViewById(R.id.line);
                                lineView.type = 5;
                                transferLayout=tt.findViewById(R.id.transferLayout);
                                transferLayout.setVisibility(View.GONE);
                                lineName = tt.findViewById(R.id.transferName);
                                timeText = tt.findViewById(R.id.transferTime);
                                timeLayout=tt.findViewById(R.id.timeLayout);
                                timeLayout.setVisibility(View.GONE);
                                divider =tt.findViewById(R.id.divider);
                                divider.setVisibility(View.GONE);
                                towardLayout=tt.findViewById(R.id.towardLayout);
                                towardName = tt.findViewById(R.id.towardName);
                                towardMark = tt.findViewById(R.id.towardMark);
                                towardMark.type=1;
                                // Transfer blocks span the panel width, with a height that wraps
                                // their content.
                                tt.setLayoutParams(new RelativeLayout.LayoutParams(slideView.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
                                route.addView(tt);

                            }

                            // An entry without line_name sets the travel direction. Its station
                            // name and colour go into the toward section.
                            if (!o.has("line_name")) {
                                // The line colour is taken from the direction entry only while no
                                // transfer line is shown in this block, so a transfer's colours
                                // are never overwritten.
                                if(transferLayout.getVisibility()==View.GONE) {
                                    lineView.color = o.getString("line_color");
                                    lineView.secondaryColor = o.getString("line_color");
                                }
                                towardLayout.setVisibility(View.VISIBLE);
                                towardName.setText(app.getDisplayString(o,"station_name"));
                                towardName.setTextColor(Color.parseColor("#"+o.getString("line_color")));
                                towardMark.color=o.getString("line_color");
                            } else
                            {
                                // A transfer entry shows the new line name and colour, and the
                                // transfer time only if the entry has one.
                                transferLayout.setVisibility(View.VISIBLE);
                                lineName.setTextColor(Color.parseColor("#"+o.getString("line_color")));
                                lineView.color = o.getString("line_color");
                                // The secondary colour is the line the route arrives on, from the
                                // previous entry.
                                lineView.secondaryColor = linecolor;
                                lineName.setText(o.getString("line_name"));
                                if(o.has("transfer_time")) {
                                    timeLayout.setVisibility(View.VISIBLE);
                                    timeText.setText(o.getString("transfer_time"));
                                }
                            }
                            // The divider appears only when the block shows both a transfer and a
                            // direction.
                            if(transferLayout.getVisibility()==View.VISIBLE && towardLayout.getVisibility()==View.VISIBLE)
                            {
                                divider.setVisibility(View.VISIBLE);
                            }
                            // Records this entry's colour, then skips the station-row code below.
                            linecolor = o.getString("line_color");
                            continue;
                        }

                        // A station ends the current transfer block, so the next non-station entry
                        // starts a new one.
                        tt = null;
                        String name = app.getDisplayString(o, "station_name");
                        String nameEN=app.getEnglishString(o, "station_name");
                        RouteView r = new RouteView(rootView.getContext(), style, name, nameEN, o.getString("line_color"));
                        r.setLayoutParams(new RelativeLayout.LayoutParams(slideView.getWidth(), h));
                        route.addView(r);
                        linecolor = o.getString("line_color");



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Each stat is filled only when route index i exists; otherwise the layout's text
            // stays.
            TextView vDist = (TextView) rootView.findViewById(R.id.km);
            if (MyApplication.mapLayers.size() >= i+1)
                vDist.setText(String.format("%.1f km", MyApplication.mapLayers.get(i).distanceKm));

            TextView vTime = (TextView) rootView.findViewById(R.id.time);
            if (MyApplication.mapLayers.size() >= i+1)
                vTime.setText(MyApplication.mapLayers.get(i).travelTime);

            TextView vPrice = (TextView) rootView.findViewById(R.id.price);
            if (MyApplication.mapLayers.size() >= i+1)
                vPrice.setText(MyApplication.mapLayers.get(i).fare);

            // The price area opens a store listing through a market URI and falls back to a web
            // URL if no app handles it.
            LinearLayout l = (LinearLayout) rootView.findViewById(R.id.pricebtn);
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.example.currencyconverter")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.example.currencyconverter")));
                    }
                }
            });





            //Fav
            final Button showFavorites = rootView.findViewById(R.id.showFav);
            showFavorites.setText(R.string.favorites);

            // A favourite is keyed by origin id, destination id and route index, for example
            // "12-40-1".
            String key = String.format("%s-%s-%d", MyApplication.fromStationId, MyApplication.toStationId, i);
            // The tint is one colour when the key is already a favourite and another otherwise.
            int color = MyApplication.favorites.has(key) ? -15397459 : -12174608;
            ViewCompat.setBackgroundTintList(showFavorites, ColorStateList.valueOf(color));


            showFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Toggles the favourite. Adding stores the route's JSON with an "n" field
                    // holding the current time in milliseconds.
                    boolean fav = MyApplication.favorites.has(key);
                    try {
                        if (fav) {
                            MyApplication.favorites.remove(key);
                        } else
                            MyApplication.favorites.put(key, MyApplication.mapLayers.get(i).toJson().put("n", System.currentTimeMillis()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Presence is checked again after the change, so the tint matches the stored
                    // state even if put threw.
                    fav = MyApplication.favorites.has(key);
                    // The whole favourites object is saved as a string under "favs"; commit writes
                    // it synchronously.
                    MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                    MyApplication.prefsEditor.commit();

                    int color = fav ? -15397459 : -12174608;
                    ViewCompat.setBackgroundTintList(showFavorites, ColorStateList.valueOf(color));
                }
            });

            // Cancels the route. "resetRoute" is posted before the station ids and selectedIndex
            // are cleared, and "cancelRoute" after.
            Button btnRouteComplete = rootView.findViewById(R.id.cancel);
            btnRouteComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new MessageEvent("resetRoute"));

                    // selectedIndex -1 matches no page, so the next page selection of any index
                    // counts as a change.
                    MyApplication.fromStationId = "";
                    MyApplication.toStationId = "";
                    MyApplication.selectedIndex = -1;
                    EventBus.getDefault().post(new MessageEvent("cancelRoute"));

                }
            });

            final Button showMapBtn = rootView.findViewById(R.id.showMap);
            // The label and event name depend on isMap: on the map it offers the scheme, and
            // otherwise the map.
            showMapBtn.setText(isMap ?R.string.scheme: R.string.map);
            showMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new MessageEvent(isMap ? "showScheme" : "showMap"));
                }
            });


            // The route list scroll view that onMessageEvent scrolls back to the top.
            scrollView = rootView.findViewById(R.id.scrl);
            scrollView.setOnOverScrolledListener(new MyScrollView.OnOverScrolledListener() {
                @Override
                public void onOverScrollChanged(ScrollView view, int i, int y, boolean b, boolean b1) {

                    // An over-scroll reporting y above 10 posts "closeHandle", which scrolls every
                    // started RouteFragment back to the top.
                    if(y>10) {
                        EventBus.getDefault().post(new MessageEvent("closeHandle"));
                    }
                }

            });
            // Each new page starts scrolled to the top.
            scrollView.smoothScrollTo(0,0);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

            // The view is returned even if some setup steps failed and were only printed.
            return rootView;
        }



    }
}
