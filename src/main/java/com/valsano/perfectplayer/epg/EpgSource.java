package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.MainActivity;

import java.io.File;

/** An EPG source: its URL, format, download case and shift, and the file it is fetched to. */
public class EpgSource {

    public long id;
    public String userId;
    public int number;
    public String url;
    public int format; // 1 = XMLTV, 2 = JTV
    public int downloadCase; // 1 = if no data, 2 = at each update, 3 = once a day, 4 = once a week
    /**
     * Applied as timeShift * 3,600,000 ms, so 2 hours gives 7,200,000.
     */
    public int timeShift; // hours
    public String cacheName;
    public boolean changed;

    /** The fetched file's name in the app's files. */
    public String fileName() {
        // JtvLoader opens the same name with openFileInput, inside getFilesDir.
        return cacheName + ".dat";
    }

    /** The fetched file's full path. */
    public String filePath() {
        return new File(MainActivity.appContext.getFilesDir(), fileName()).getAbsolutePath();
    }
}
