/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem, written for this app: the reward passed to
 * OnUserEarnedRewardListener (never earned with the stand-in).
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
