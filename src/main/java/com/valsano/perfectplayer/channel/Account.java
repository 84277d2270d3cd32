package com.valsano.perfectplayer.channel;

import com.valsano.perfectplayer.MainActivity;

import java.io.File;

/** A playlist: its URL, its settings, and the file it is downloaded to. */
public class Account {

    public String id;
    public String altId;
    public int number;
    public String name;
    public String url;
    public int type; // 1 = M3U, 2 = XSPF
    public String encoding;
    public String cacheName;
    public boolean enabled;
    public boolean active;
    public boolean visible;
    public boolean secondary;
    public boolean autoUpdate;
    public boolean downloaded;

    /** The downloaded playlist's file name in the app's files, or its full path. */
    public String getFileName(boolean fullPath) {
        String fileName = cacheName + ".dat";
        return fullPath ? new File(MainActivity.appContext.getFilesDir(), fileName).getAbsolutePath() : fileName;
    }
}
