/*
 * Stand-in for the Google Mobile Ads SDK's LoadAdError, written for this app: the error every
 * interstitial and rewarded load of the stand-in ends with.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
