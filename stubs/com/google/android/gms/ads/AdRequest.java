/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, written for this app: built by the app and
 * passed to the loads; the stand-in serves nothing, so it holds nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
