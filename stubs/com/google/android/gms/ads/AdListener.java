// Stand-in of the ad SDK's AdListener (the real SDK is not served here): a plain class the app may extend.
package com.google.android.gms.ads;

/**
 * The SDK's AdListener has no-op callbacks such as onAdLoaded, but this stub has none.
 */
public class AdListener {
}
