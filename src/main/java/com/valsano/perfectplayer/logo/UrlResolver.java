package com.valsano.perfectplayer.logo;

public class UrlResolver { // SKELETON: to be written (issue 4)
    public static String resolveLogo(String channelName) { return null; }
    public static String resolveIcon(String channelName) { return null; }
}
