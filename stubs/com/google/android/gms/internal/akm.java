// Stand-in of the ad SDK's ad click listener type (the real SDK is not served here).
package com.google.android.gms.internal;

public interface akm {
}
