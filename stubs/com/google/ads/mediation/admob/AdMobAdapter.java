/*
 * Stand-in for the Google Mobile Ads SDK's AdMobAdapter (com.google.ads.mediation.admob), written
 * for this app: only its class is used, as the key of AdRequest.Builder.addNetworkExtrasBundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
