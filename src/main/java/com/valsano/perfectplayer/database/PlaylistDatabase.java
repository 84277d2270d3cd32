package com.valsano.perfectplayer.database;

import android.content.Context;

import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;

import java.util.ArrayList;

public class PlaylistDatabase { // SKELETON: to be written (issue 4)
    public PlaylistDatabase(Context context) { }
    public void open() { }
    public void init() { }
    public void close() { }
    public ArrayList<Account> getPlaylists(int sub) { return new ArrayList<>(); }
    public String addPlaylist(Account account) { return null; }
    public void updatePlaylist(Account account) { }
    public ArrayList<Channel> loadChannels(boolean dbMode, boolean secondary, PlaylistUpdater updater) { return null; }
    public void saveChannels(ArrayList<Channel> main, ArrayList<Channel> secondary) { }
}
