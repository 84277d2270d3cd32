package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Channel;

import java.util.ArrayList;

public class ChannelStore { // SKELETON: to be written (issue 5)
    public ChannelStore(PlaylistUpdater updater) { }
    public static ArrayList<EpgChannel> getChannels() { return null; }
    public int matchEpg(ArrayList<Channel> channels, Boolean dbMode, boolean cacheOnly, boolean single) { return 0; }
    public int assignEpg(ArrayList<Channel> channels, Boolean dbMode) { return 0; }
}
