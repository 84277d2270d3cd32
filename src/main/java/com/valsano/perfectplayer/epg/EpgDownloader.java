package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistUpdater;

public class EpgDownloader { // SKELETON: to be written (issue 5)
    public static void download(EpgSource source, PlaylistUpdater updater) { }
}
