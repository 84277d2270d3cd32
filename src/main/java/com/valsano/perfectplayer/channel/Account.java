package com.valsano.perfectplayer.channel;

import android.net.Uri;
import android.text.TextUtils;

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
    // The provider account an Xtream-style playlist URL names (server/get.php?username=..&password=..),
    // read by load(); key tells two accounts apart
    public String serverUrl;
    public String username;
    public String password;
    public String key;

    /** The downloaded playlist's file name in the app's files, or its full path. */
    public String getFileName(boolean fullPath) {
        // The same cacheName always gives the same file name, so a playlist that is downloaded
        // again replaces its old file.
        String fileName = cacheName + ".dat";
        return fullPath ? new File(MainActivity.appContext.getFilesDir(), fileName).getAbsolutePath() : fileName;
    }

    /** Reads the account's server and login from its URL; all stay null when it names none. */
    public void load() {
        // Cleared first, so a URL that no longer names an account keeps nothing from before.
        serverUrl = username = password = key = null;
        int api = url != null ? url.indexOf("/get.php?") : -1;
        if (api < 0) return;
        String user = null, pass = null;
        // the query, up to the options after a '|'
        for (String param : url.substring(api + 9).split("\\|")[0].split("&")) {
            // 9 is the length of both "username=" and "password=".
            if (param.startsWith("username=")) user = Uri.decode(param.substring(9));
            else if (param.startsWith("password=")) pass = Uri.decode(param.substring(9));
        }
        // Both are needed; a URL with only one of them leaves all four fields null.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) return;
        serverUrl = url.substring(0, api);
        username = user;
        password = pass;
        key = serverUrl + "/" + username;
    }
}
