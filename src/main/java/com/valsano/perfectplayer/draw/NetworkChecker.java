/*
 * Asks the platform ConnectivityManager, through the app context MainActivity holds, whether the
 * active network is connected.
 */
package com.valsano.perfectplayer.draw;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valsano.perfectplayer.MainActivity;

public class NetworkChecker {

    /** A network connection is up. */
    public static boolean isConnected() {
        // With no app context set yet, it reports no network.
        if (MainActivity.appContext == null) return false;

        ConnectivityManager manager = (ConnectivityManager) MainActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
