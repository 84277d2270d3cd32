// Stand-in of the ad service behind the interstitial ad (the real SDK is not served here):
// it loads nothing and shows nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.reward.c;

public final class anf {
    public anf(Context context) {
    }

    public void a() {
    }

    public void a(a_2 listener) {
    }

    public void a(akm listener) {
    }

    public void a(Object request) {
    }

    public void a(c listener) {
    }

    public void a(String adUnitId) {
    }

    public void a(boolean value) {
    }

    public void b(boolean immersiveMode) {
    }
}
