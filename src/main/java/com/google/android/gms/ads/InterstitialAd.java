/*
 * Wraps one delegate built from the context and passes every public call on to it, so all ad state
 * lives in that delegate; loadAd hands over the request's converted form.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.akm;
import com.google.android.gms.internal.anf;

public final class InterstitialAd {
    private final anf a;

    public InterstitialAd(Context context) {
        this.a = new anf(context);
        Preconditions.checkNotNull(context, "Context cannot be null");
    }

    public final void show() {
        this.a.a();
    }

    public final void setAdListener(AdListener adListener) {
        this.a.a(adListener);
        // A listener that is also an akm is registered a second time as one. A null listener
        // clears that slot. Any other listener leaves an earlier akm registered.
        if (adListener != null && (adListener instanceof akm)) {
            this.a.a((akm) adListener);
        } else if (adListener == null) {
            this.a.a((akm) null);
        }
    }

    public final void loadAd(AdRequest adRequest) {
        this.a.a(adRequest.a());
    }

    public final void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
        this.a.a(rewardedVideoAdListener);
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }

    public final void setAutoPlay(boolean autoPlay) {
        this.a.a(autoPlay);
    }

    public final void setImmersiveMode(boolean isImmersiveMode) {
        this.a.b(isImmersiveMode);
    }
}
