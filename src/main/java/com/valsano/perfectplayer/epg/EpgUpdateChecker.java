package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistUpdater;

public class EpgUpdateChecker { // SKELETON: to be written (issue 5)
    public EpgUpdateChecker(PlaylistUpdater updater) { }
    public boolean needsUpdate(EpgSource source, boolean force) { return false; }
}
