/*
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus, written for this app: the value
 * handed to OnInitializationCompleteListener; it carries nothing.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
