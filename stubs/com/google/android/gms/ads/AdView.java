// Stand-in for Google Mobile Ads' AdView: an empty view that never loads or shows an ad;
// it remembers the last AdRequest so a test can check it (getLastAdRequestForTest).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        lastAdRequest = request;
    }

    public AdRequest getLastAdRequestForTest() {
        return lastAdRequest;
    }
}
