package com.valsano.perfectplayer;

import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;

import java.util.ArrayList;

public class UpdatePolicy { // SKELETON: to be written (issue 4)
    public UpdatePolicy(PlaylistUpdater updater) { }
    public static boolean isAvailable() { return false; }
    public void prepare(boolean reload, String playlistFile, String epgFile) { }
    public boolean downloadPlaylist() { return false; }
    public boolean downloadEpg() { return false; }
    public boolean isDbPlaylist(Account account) { return false; }
    public boolean shouldProcessChannels() { return false; }
    public void processChannels(ArrayList<Channel> channels) { }
}
