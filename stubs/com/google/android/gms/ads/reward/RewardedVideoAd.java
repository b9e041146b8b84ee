// Stand-in for Google Mobile Ads' RewardedVideoAd: loadAd never loads and nothing is ever paid by itself.
// Only a test can mark it loaded (setLoadedForTest) or give the reward (giveRewardForTest).
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void loadAd(String adUnitId, AdRequest request) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
    }

    public void setLoadedForTest() {
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public void giveRewardForTest() {
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem("reward", 1));
        listener.onRewardedVideoAdClosed();
    }
}
