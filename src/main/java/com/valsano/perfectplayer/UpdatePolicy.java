package com.valsano.perfectplayer;

import android.text.TextUtils;

import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * The client of the IPTV data server set in pref_key_iptv_data_server. The server gives a
 * playlist at <server>/playlist.m3u and its EPG at <server>/epg.xml; the playlist's stream and
 * logo URLs may be given relative to the server.
 */
public class UpdatePolicy {

    /**
     * The path given to the last prepare, whether or not it was fetched; shouldProcessChannels
     * reads it.
     */
    private String playlistFile = null;
    private boolean playlistDownloaded = false;
    private boolean epgDownloaded = false;

    public UpdatePolicy(PlaylistUpdater updater) {
    }

    private static String getServer() {
        String server = MainActivity.preferences.getString("pref_key_iptv_data_server", null);
        if (server == null) return null;
        server = server.trim();
        // Only one trailing "/" is cut, so the paths appended below join with a single slash.
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /** A data server is set. */
    public static boolean isAvailable() {
        // Null, empty or only spaces (the value is trimmed) all mean there is no server.
        return !TextUtils.isEmpty(getServer());
    }

    /** On a reload, fetches the server's playlist and EPG into the files given (full paths). */
    public void prepare(boolean reload, String playlistFile, String epgFile) {
        // Set before the early return, so neither flag carries over from an earlier prepare.
        this.playlistFile = playlistFile;
        this.playlistDownloaded = false;
        this.epgDownloaded = false;

        if (!reload || !isAvailable()) return;

        String server = getServer();
        if (playlistFile != null) {
            // A failed fetch leaves the flag false. The EPG is still fetched whatever happened to
            // the playlist.
            this.playlistDownloaded = FileDownloader.download(playlistFile, server + "/playlist.m3u", 8000, 8000);
        }
        if (epgFile != null) {
            this.epgDownloaded = FileDownloader.download(epgFile, server + "/epg.xml", 8000, 8000);
        }
    }

    /** The server's playlist was fetched by the last prepare. */
    public boolean isPlaylistDownloaded() {
        return this.playlistDownloaded;
    }

    /** The server's EPG was fetched by the last prepare. */
    public boolean isEpgDownloaded() {
        return this.epgDownloaded;
    }

    /**
     * The server's playlist is there (fetched now or before), so its channels are the ones loaded;
     * the playlist is then active whatever its enabled setting.
     */
    public boolean isDbPlaylist(Account account) {
        if (account == null) return false;

        // Sets account.active as well as returning it, from whether the file is there now.
        account.active = new File(account.getFileName(true)).isFile();
        return account.active;
    }

    /** The channels come from the server's playlist. */
    public boolean shouldProcessChannels() {
        return isAvailable() && this.playlistFile != null && new File(this.playlistFile).isFile();
    }

    /** Makes the stream and logo URLs the server gave relative to itself absolute. */
    public void processChannels(ArrayList<Channel> channels) {
        String server = getServer();

        for (Channel channel : channels) {
            channel.url = absoluteUrl(server, channel.url);
            channel.logoUrl = absoluteUrl(server, channel.logoUrl);
        }
    }

    private static String absoluteUrl(String server, String url) {
        // A null URL, or one that already has a scheme, is left as it is.
        if (url == null || url.contains("://")) return url;
        // "logos/a.png" and "/logos/a.png" both become the server followed by "/logos/a.png".
        return server + (url.startsWith("/") ? "" : "/") + url;
    }
}
