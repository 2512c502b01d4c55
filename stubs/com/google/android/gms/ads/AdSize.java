/*
 * Stand-in for the Google Mobile Ads SDK's AdSize, written for this app: the banner size the app
 * asks for (the stand-in banner stays empty, so it carries nothing).
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
