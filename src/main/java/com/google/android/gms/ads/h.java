package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.internal.akm;
import com.google.android.gms.internal.anf;

public final class h {
    private final anf a;

    public h(Context context) {
        this.a = new anf(context);
        u.a(context, "Context cannot be null");
    }

    public final void a() {
        this.a.a();
    }

    public final void a(a_2 adListener) {
        this.a.a(adListener);
        if (adListener != null && (adListener instanceof akm)) {
            this.a.a((akm) adListener);
        } else if (adListener == null) {
            this.a.a((akm) null);
        }
    }

    public final void a(c_2 adTouchSource) {
        this.a.a(adTouchSource.a());
    }

    public final void a(c rewardedVideoAdListener) {
        this.a.a(rewardedVideoAdListener);
    }

    public final void a(String adUnitId) {
        this.a.a(adUnitId);
    }

    public final void a(boolean autoPlay) {
        this.a.a(autoPlay);
    }

    public final void b(boolean isImmersiveMode) {
        this.a.b(isImmersiveMode);
    }
}
