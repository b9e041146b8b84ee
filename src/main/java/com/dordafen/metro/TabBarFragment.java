/*
 * Hosts five tab pages in a ViewPager switched by a bottom navigation bar, and tells each page
 * when it becomes visible or hidden. currentTab records the page last announced as shown. A page
 * change calls the hide hook for that page, updates the field, then calls the show hook for the
 * new page, and onPause and onResume repeat the hide and show for that same page. Pages are found
 * through FragmentPagerAdapter's tag scheme rather than through stored references, and EventBus
 * messages let other code switch to page 0 or page 1 while the fragment is started.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabBarFragment extends Fragment {
    public MyApplication app;
    private DeactivatedViewPager viewPager;
    private TabPagerAdapter adapter;
    private int currentTab = 0;

    // tag under which the pager adapter registers the fragment of a page
    private String fragmentTag(int viewId, int position) {
        // For example, a pager with id 42 gives "android:switcher:42:1" for position 1; the string
        // must match the format FragmentPagerAdapter uses, or every lookup below returns null.
        return "android:switcher:" + viewId + ":" + position;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hide here pairs with the show in onResume, so work started by a page's show hook,
        // such as page 3's startSensors, is matched by its hide call while the fragment is paused.
        notifyTabHidden(currentTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyTabShown(currentTab);
        app.downloadMetro(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so showMap and showScheme are acted on
        // only while the fragment is started; viewPager already exists by then because
        // onActivityCreated runs earlier.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each case casts to the concrete page type, so these positions must match
     * TabPagerAdapter.getItem (for example, 3 is ArRadarFragment); positions outside 0 to 4 do
     * nothing.
     */
    void notifyTabHidden(int position) {
        switch (position) {
            case 0:
                // Map tab — nothing needed for onHide
                break;
            case 1:
                // Page 1 clears its details both when it is hidden and when it is shown.
                StationMapFragment stationMap = (StationMapFragment) getChildFragmentManager()
                        .findFragmentByTag(fragmentTag(R.id.pager, 1));
                stationMap.clearDetails();
                break;
            case 2:
                MainInfoFragment infoFragment = (MainInfoFragment) getChildFragmentManager()
                        .findFragmentByTag(fragmentTag(R.id.pager, 2));
                infoFragment.onDataReady();
                break;
            case 3:
                ArRadarFragment ar = (ArRadarFragment) getChildFragmentManager()
                        .findFragmentByTag(fragmentTag(R.id.pager, 3));
                ar.stopSensors();
                break;
            case 4:
                FlightsTabFragment flights = (FlightsTabFragment) getChildFragmentManager()
                        .findFragmentByTag(fragmentTag(R.id.pager, 4));
                flights.onTabHidden();
                break;
        }
    }

    void notifyTabShown(int position) {
        switch (position) {
            case 0:
                MapFragment mapFrag = (MapFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 0));
                mapFrag.reloadBanner();
                break;
            case 1:
                StationMapFragment map = (StationMapFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 1));
                map.clearDetails();

                break;
            case 2:
                MainInfoFragment infoFragment = (MainInfoFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 2));
                infoFragment.refreshContent();
                break;
            case 3:
                ArRadarFragment ar = (ArRadarFragment) getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 3));
                ar.startSensors();
                break;
            case 4:
                FlightsTabFragment flights = (FlightsTabFragment) getChildFragmentManager()
                        .findFragmentByTag(fragmentTag(R.id.pager, 4));
                flights.onTabShown();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (MyApplication) getContext().getApplicationContext();

        View view = this.getView();
        BottomNavigationView navView = view.findViewById(R.id.navigation);

        adapter = new TabPagerAdapter((getChildFragmentManager()));
        viewPager = (DeactivatedViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // keep all tab fragments alive so ViewPager does not
        // destroy/recreate them when switching tabs
        viewPager.setOffscreenPageLimit(4);

        // A limit of 4 is the page count minus one, so all five pages stay alive and the tag
        // lookups in the notify methods can find each of them. The listener below is the only
        // place that changes currentTab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // Skips a repeat selection of the page already recorded, so the hooks don't fire
                // twice for one page.
                if (currentTab == i)
                {
                   return;
                }

                // The order matters: the old page is hidden while currentTab still names it, then
                // the field moves on and the new page is shown.
                notifyTabHidden(currentTab);

                currentTab = i;

                notifyTabShown(currentTab);
                // Entering page 1 also broadcasts a "location" MessageEvent; this fragment's own
                // subscriber ignores it, since it reacts only to showMap and showScheme.
                if (i == 1) {
                    EventBus.getDefault().post(new MessageEvent("location"));
                }
            }
        });

        // Reselecting the active item maps to the same pages as a first selection, 0 to 4 in
        // getItem order; passing false turns off the swipe animation so the page switches at once.
        navView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.setCurrentItem(0, false);
                        break;
                    case R.id.map:
                        viewPager.setCurrentItem(1, false);
                        break;
                    case R.id.navigation_dashboard:
                        viewPager.setCurrentItem(2, false);
                        break;
                    case R.id.navigation_notifications:
                        viewPager.setCurrentItem(3, false);
                        break;
                    case R.id.flights:
                        viewPager.setCurrentItem(4, false);
                        break;
                }
            }
        });

        navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.setCurrentItem(0, false);
                        break;
                    case R.id.map:
                        viewPager.setCurrentItem(1, false);
                        break;
                    case R.id.navigation_dashboard:
                        viewPager.setCurrentItem(2, false);
                        break;
                    case R.id.navigation_notifications:
                        viewPager.setCurrentItem(3, false);
                        break;
                    case R.id.flights:
                        viewPager.setCurrentItem(4, false);
                        break;
                }
                // Returning true lets the navigation bar mark the tapped item as selected.
                return true;
            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // The current-item check avoids a call when the pager is already on the target page.
        // setCurrentItem without a flag lets ViewPager smooth-scroll, and the change still runs
        // onPageSelected, so the hide and show hooks fire as they do for a tap.
        if (event.eventName.equals("showMap")) {
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            }
        }

        if (event.eventName.equals("showScheme")) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.activity_tab_bar, container, false);


        return view;
    }

    private static class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Create a new fragment based on the selected tab
            switch (position) {
                case 0:
                    return new MapFragment();
                case 1:
                    return new StationMapFragment();
                case 2:
                    return new MainInfoFragment();
                case 3:
                    return new ArRadarFragment();
                case 4:
                    return new FlightsTabFragment();
                default:
                    // Positions 0 to 4 are all handled above, so this branch only returns an empty
                    // fragment for any other index.
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

}
