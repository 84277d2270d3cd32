package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;

/** Decides from its download case whether an EPG source is due, and fetches its file when it is. */
public class EpgUpdateChecker {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    public EpgUpdateChecker(PlaylistUpdater updater) {
    }

    /**
     * True when the source's file was fetched: the source is due by its download case (1 = if the
     * database has no current programme of it, 2 = at each update, 3 = once a day, 4 = once a week,
     * timed from the fetched file), changed, or forced.
     */
    public boolean downloadIfDue(EpgSource source, boolean force) {
        File file = new File(source.filePath());
        // lastModified is 0 for a missing file, so the age is huge. The isFile checks below cover
        // that case too.
        long age = System.currentTimeMillis() - file.lastModified();
        boolean due;
        switch (source.downloadCase) {
            case 2:
                due = true;
                break;
            case 3:
                // Example: a file 25 hours old is due.
                due = !file.isFile() || age > DAY;
                break;
            case 4:
                due = !file.isFile() || age > 7 * DAY;
                break;
            // Covers case 1 and any value not listed above.
            default:
                due = !PlaylistUpdater.epgDatabase.hasRecentProgramme(source);
        }
        // A changed or forced source is fetched even when it is not due.
        if (!due && !source.changed && !force) return false;

        return FileDownloader.download(file.getAbsolutePath(), source.url, 10000, 30000);
    }
}
