// Stand-in of the ad SDK's RewardedVideoAdListener (the real SDK is not served here).
package com.google.android.gms.ads.reward;

/**
 * The SDK's interface declares callbacks such as onRewarded, but this stub declares none.
 */
public interface RewardedVideoAdListener {
}
