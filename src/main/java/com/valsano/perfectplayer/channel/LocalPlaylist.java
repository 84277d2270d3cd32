package com.valsano.perfectplayer.channel;

import com.valsano.perfectplayer.PlaylistUpdater;

import java.util.ArrayList;

public class LocalPlaylist { // SKELETON: to be written (issue 4)
    public int load(Account account, ArrayList<Channel> list, boolean download, PlaylistUpdater updater) { return -1; }
    public ArrayList<String> getNames() { return null; }
}
