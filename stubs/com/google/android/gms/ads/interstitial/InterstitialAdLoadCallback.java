/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback, written for this app: the
 * outcome of InterstitialAd.load (always onAdFailedToLoad with the stand-in).
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
