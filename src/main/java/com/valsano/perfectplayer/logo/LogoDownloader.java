package com.valsano.perfectplayer.logo;

import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fetches the channels' logos into the download folder: the supposed logo of the logos folder
 * where there is one, else the logo URL the playlist gave.
 */
public class LogoDownloader {

    private PlaylistUpdater updater = null;
    // logos that could not be fetched; not tried again until release
    private HashSet<String> failed = new HashSet<>();

    public LogoDownloader(PlaylistUpdater updater) {
        this.updater = updater;
    }

    /** Fetches the missing logos of the channels; supposed logos only when downloadSupposed is set. */
    public void downloadLogos(ArrayList<Channel> channels, boolean downloadSupposed, boolean rememberPrevious) {
        // Without a download folder nothing is fetched.
        String dir = FileDownloader.getDownloadDir();
        if (dir == null) return;

        int done = 0;
        for (Channel channel : channels) {
            // Supposed logos are tried only with downloadSupposed set. A channel that already has
            // a logo file keeps it.
            if (channel.logoFileName == null && downloadSupposed) {
                // a channel without a logo (or whose logo gave way to a supposed one): the supposed logo
                String icon = UrlResolver.resolveIcon(channel.name);
                // An icon that failed before is not tried again.
                if (icon != null && !failed.contains(icon)) {
                    String fileName = UrlResolver.logoFileName(channel.name);
                    if (FileDownloader.download(new File(dir, fileName).getPath(), icon, 4000, 4000)) {
                        channel.logoFileName = fileName;
                    } else {
                        failed.add(icon);
                    }
                }
                // none: back to the playlist's logo
                if (channel.logoFileName == null) {
                    channel.setLogoUrl(channel.logoUrl);
                }
            }

            // The playlist's logo is fetched only when its file is missing. A URL that fails is
            // skipped from then on until release.
            if (channel.logoFileName != null && channel.logoUrl != null && !failed.contains(channel.logoUrl)) {
                File file = new File(dir, channel.logoFileName);
                if (!file.isFile() && !FileDownloader.download(file.getPath(), channel.logoUrl, 4000, 4000)) {
                    failed.add(channel.logoUrl);
                }
            }

            // The channel count is at least one inside the loop, so the division is defined.
            FileDownloader.publishProgress(100f * ++done / channels.size(), true, updater);
        }
    }

    /** Fetches the logos of the channels the view asked for. */
    public void downloadPendingLogos(ArrayList<Channel> channels, boolean rememberPrevious) {
        downloadLogos(channels, true, rememberPrevious);
    }

    public void release() {
        failed.clear();
    }
}
