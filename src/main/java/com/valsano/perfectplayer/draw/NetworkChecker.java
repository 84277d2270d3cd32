package com.valsano.perfectplayer.draw;

public class NetworkChecker { // SKELETON: to be written (issue 4)
    public static boolean isConnected() { return false; }
}
