package com.valsano.perfectplayer.logo;

import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Channel;

import java.util.ArrayList;

public class LogoDownloader { // SKELETON: to be written (issue 4)
    public LogoDownloader(PlaylistUpdater updater) { }
    public void downloadLogos(ArrayList<Channel> channels, boolean downloadSupposed, boolean rememberPrevious) { }
    public void downloadPendingLogos(ArrayList<Channel> channels, boolean rememberPrevious) { }
    public void release() { }
}
