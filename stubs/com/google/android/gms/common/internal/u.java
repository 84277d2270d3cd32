// Stand-in of the ad SDK's precondition helper (the real SDK is not served here).
package com.google.android.gms.common.internal;

public final class u {
    public static <T> T a(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
