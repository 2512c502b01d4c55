/*
 * Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, written for this app: the
 * events of a shown full-screen ad (never called by the stand-in, which serves no ad).
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
