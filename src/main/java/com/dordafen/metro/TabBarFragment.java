package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.hamburg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabBarFragment extends Fragment {
    public MyApplication app;
    private DeactivatedViewPager viewPager;
    private TabPagerAdapter adapter;
    private int currentTab = 0;

    // tag under which the pager adapter registers the fragment of a page
    private String fragmentTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }

    @Override
    public void J0() {
        super.J0();
        notifyTabShown(currentTab);
    }

    @Override
    public void N0() {
        super.N0();
        notifyTabHidden(currentTab);
        app.downloadMetro(false);
    }

    @Override
    public void P0() {
        super.P0();
        e8.c_2.c().m(this);
    }

    @Override
    public void Q0() {
        super.Q0();
        e8.c_2.c().o(this);
    }

    void notifyTabShown(int position) {
        switch (position) {
            case 0:
                // Map tab — nothing needed for onShow
                break;
            case 1:
                StationMapFragment stationMap = (StationMapFragment) v()
                        .findFragmentByTag(fragmentTag(R.id.pager, 1));
                stationMap.clearDetails();
                break;
            case 2:
                MainInfoFragment infoFragment = (MainInfoFragment) v()
                        .findFragmentByTag(fragmentTag(R.id.pager, 2));
                infoFragment.onDataReady();
                break;
            case 3:
                ArRadarFragment ar = (ArRadarFragment) v()
                        .findFragmentByTag(fragmentTag(R.id.pager, 3));
                ar.stopSensors();
                break;
            case 4:
                FlightsTabFragment flights = (FlightsTabFragment) v()
                        .findFragmentByTag(fragmentTag(R.id.pager, 4));
                flights.onTabShown();
                break;
        }
    }

    void notifyTabHidden(int position) {
        switch (position) {
            case 0:
                MapFragment mapFrag = (MapFragment) v().findFragmentByTag(fragmentTag(R.id.pager, 0));
                mapFrag.reloadBanner();
                break;
            case 1:
                StationMapFragment map = (StationMapFragment) v().findFragmentByTag(fragmentTag(R.id.pager, 1));
                map.refreshStationsDelayed();

                break;
            case 2:
                MainInfoFragment infoFragment = (MainInfoFragment) v().findFragmentByTag(fragmentTag(R.id.pager, 2));
                infoFragment.refreshContent();
                break;
            case 3:
                ArRadarFragment ar = (ArRadarFragment) v().findFragmentByTag(fragmentTag(R.id.pager, 3));
                ar.startSensors();
                break;
            case 4:
                FlightsTabFragment flights = (FlightsTabFragment) v()
                        .findFragmentByTag(fragmentTag(R.id.pager, 4));
                flights.onTabHidden();
                break;
        }
    }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);
        app = (MyApplication) w().getApplicationContext();

        View view = this.Y();
        BottomNavigationView navView = view.findViewById(R.id.navigation);

        adapter = new TabPagerAdapter((v()));
        viewPager = (DeactivatedViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // keep all tab fragments alive so ViewPager does not
        // destroy/recreate them when switching tabs
        viewPager.setOffscreenPageLimit(4);

        viewPager.b(new ViewPager.j_2() {
            @Override
            public void a(int i, float v, int i1) {

            }

            @Override
            public void b(int i) {

            }

            @Override
            public void c(int i) {
                if (currentTab == i)
                {
                   return;
                }

                notifyTabShown(currentTab);

                currentTab = i;

                notifyTabHidden(currentTab);
                if (i == 1) {
                    e8.c_2.c().i(new MessageEvent("location"));
                }
            }
        });

        navView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.O(0, false);
                        break;
                    case R.id.map:
                        viewPager.O(1, false);
                        break;
                    case R.id.navigation_dashboard:
                        viewPager.O(2, false);
                        break;
                    case R.id.navigation_notifications:
                        viewPager.O(3, false);
                        break;
                    case R.id.flights:
                        viewPager.O(4, false);
                        break;
                }
            }
        });

        navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.O(0, false);
                        break;
                    case R.id.map:
                        viewPager.O(1, false);
                        break;
                    case R.id.navigation_dashboard:
                        viewPager.O(2, false);
                        break;
                    case R.id.navigation_notifications:
                        viewPager.O(3, false);
                        break;
                    case R.id.flights:
                        viewPager.O(4, false);
                        break;
                }
                return true;
            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        event.eventName.split("\\.");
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

    private static class TabPagerAdapter extends androidx.fragment.app.s_2 {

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
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

}
