// Stand-in of the ad SDK's rewarded video listener type (the real SDK is not served here).
package com.google.android.gms.ads.reward;

public interface c {
}
