/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAdLoadCallback, written for this app: the
 * outcome of RewardedAd.load (always onAdFailedToLoad with the stand-in).
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
