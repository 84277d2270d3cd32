// Stand-in of the ad SDK's ad request (the real SDK is not served here): it carries no targeting.
package com.google.android.gms.ads;

public class c_2 {
    public Object a() {
        return this;
    }
}
