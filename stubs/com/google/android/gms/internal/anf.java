// Stand-in of the ad service behind the InterstitialAd (the real SDK is not served here):
// it loads nothing and shows nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class anf {
    public anf(Context context) {
    }

    public void a() {
    }

    public void a(AdListener listener) {
    }

    public void a(akm listener) {
    }

    public void a(Object request) {
    }

    public void a(RewardedVideoAdListener listener) {
    }

    public void a(String adUnitId) {
    }

    public void a(boolean value) {
    }

    public void b(boolean immersiveMode) {
    }
}
