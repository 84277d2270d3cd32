// Stand-in of the ad SDK's AdRequest (the real SDK is not served here): it carries no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    public Object a() {
        return this;
    }
}
