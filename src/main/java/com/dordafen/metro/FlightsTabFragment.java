package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.hamburg.R;

// Fifth tab: the airport's flight board in a WebView. TabBarFragment calls onTabShown() when the tab is entered
// (load the board) and onTabHidden() when it is left (stop loading).
public class FlightsTabFragment extends Fragment {
    private WebView web;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flights, container, false);
        web = (WebView) rootView.findViewById(R.id.flights_web);
        // The board needs JavaScript. A plain WebViewClient keeps followed links inside this
        // WebView instead of handing them to a browser.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        return rootView;
    }

    public void onTabShown() {
        // Reloads on every entry so the board is current. web exists only after onCreateView.
        web.loadUrl(getString(R.string.flights_url));
    }

    public void onTabHidden() {
        web.stopLoading();
    }
}
