/*
 * Turns a downloaded M3U file into Channel objects and appends them to the caller's list, reading
 * one line at a time. load clears the EPG link list and takes a playlist-wide catchup mode from
 * the account URL. It then reads the file: header lines feed readEpgUrls, each #EXTINF line is
 * parsed by readInfo into a pending channel, and the next line that is neither empty nor a comment
 * gives that channel its URL and adds it. getEpgUrls reports the header links of the most recent
 * load, so it means something only after load has run.
 */
package com.valsano.perfectplayer.channel;

import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.catchup.CatchupSettings;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an M3U playlist from the app's files: the EPG links of the #EXTM3U header, each channel's
 * #EXTINF name and attributes and its URL, and the catchup option after '|' on the playlist's URL.
 */
public class LocalPlaylist {

    private static final String TAG = "e";

    /**
     * Matches key="value" pairs whose key is letters, digits, underscores or hyphens and whose
     * value holds no quote; group 1 is the key and group 2 the value, e.g. tvg-id="bbc1.uk" gives
     * tvg-id and bbc1.uk.
     */
    private static final Pattern attributePattern = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");
    /**
     * Used only on the part of the account URL from the first '|' on; case is ignored, and the
     * value runs until a quote, space, comma, '|' or '&'.
     */
    private static final Pattern catchupPattern = Pattern.compile("catchup\\s*=\\s*[^\"\\s,|&]+", Pattern.CASE_INSENSITIVE);

    /**
     * Null until a header names an EPG link; shared by load and readEpgUrls.
     */
    private ArrayList<String> epgUrls = null;

    /** Returns 0 when channels were read, -1 when the file is missing, -2 when it can't be read or holds none. */
    public int load(Account account, ArrayList<Channel> list, boolean download, PlaylistUpdater updater) {
        // Cleared first so links from an earlier load do not carry into this one.
        epgUrls = null;

        // catchup mode of the whole playlist, as in "http://host/get.php?...|catchup=xc"
        String catchupMode = null;
        if (account.url != null && account.url.contains("|")) {
            catchupMode = FileDownloader.findMatch(account.url.substring(account.url.indexOf('|')), catchupPattern);
        }

        int count = 0;
        BufferedReader reader = null;
        try {
            FileInputStream stream = MainActivity.appContext.openFileInput(account.getFileName(false));
            // File size, used with the stream's position to report read progress.
            long length = stream.getChannel().size();
            reader = new BufferedReader(new InputStreamReader(stream, "UTF8"));

            Channel channel = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                // Each header line adds its links, so several headers accumulate, with duplicates
                // skipped.
                if (line.startsWith("#EXTM3U")) {
                    readEpgUrls(line);
                } else if (line.startsWith("#EXTINF:")) {
                    // The text after the 8-character "#EXTINF:" prefix; a second #EXTINF before
                    // any URL replaces the pending channel, so the first one is never added.
                    channel = readInfo(line.substring(8));
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // a URL: the channel of the #EXTINF before it, or a bare one named by its URL
                    if (channel == null) {
                        // A bare URL gets no attributes, so its epgId and nameKey stay unset.
                        channel = new Channel();
                        channel.name = line;
                    }
                    channel.url = line;
                    channel.account = account;
                    // A catchup set by the channel's own #EXTINF wins; the playlist-wide mode
                    // fills in only where the channel has none.
                    if (channel.catchup == null && catchupMode != null) {
                        channel.catchup = new CatchupSettings(catchupMode).validate();
                    }
                    list.add(channel);
                    count++;
                    // Cleared so that a later URL without its own #EXTINF becomes a bare channel
                    // instead of reusing this one.
                    channel = null;
                }

                FileDownloader.publishProgress(stream, length, 100, updater);
            }
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            // Channels added to list before the error stay there even though -2 is returned.
            Log.e(TAG, "Error reading playlist: " + e.getMessage());
            return -2;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) {}
        }

        // A file read without error but holding no URL lines also gives -2.
        return count > 0 ? 0 : -2;
    }

    /** The EPG URLs the last playlist's header named (url-tvg, x-tvg-url), or null. */
    public ArrayList<String> getEpgUrls() {
        return epgUrls;
    }

    private void readEpgUrls(String header) {
        Matcher matcher = attributePattern.matcher(header);
        while (matcher.find()) {
            // Keys are compared in lower case, so URL-TVG counts as well.
            String key = matcher.group(1).toLowerCase();
            if (!key.equals("url-tvg") && !key.equals("x-tvg-url")) continue;

            // One attribute may list several links separated by commas, e.g. url-tvg="a.xml,
            // b.xml" adds a.xml and b.xml; empty pieces are skipped.
            for (String url : matcher.group(2).split(",")) {
                url = url.trim();
                if (url.length() == 0) continue;
                if (epgUrls == null) epgUrls = new ArrayList<>();
                if (!epgUrls.contains(url)) epgUrls.add(url);
            }
        }
    }

    // "-1 tvg-id="..." group-title="...",Name": attributes, then the name after the first comma outside quotes
    private Channel readInfo(String info) {
        // Commas inside quotes are passed over, e.g. -1 tvg-name="A, B",News gives the name News.
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                comma = i;
                break;
            }
        }

        Channel channel = new Channel();
        // Without an unquoted comma the name is empty and the whole text is searched for
        // attributes.
        channel.name = comma >= 0 ? info.substring(comma + 1).trim() : "";

        String tvgName = null, catchupMode = null, catchupSource = null, catchupDays = null;
        Matcher matcher = attributePattern.matcher(comma >= 0 ? info.substring(0, comma) : info);
        while (matcher.find()) {
            String value = matcher.group(2).trim();
            // Empty values are skipped so they never clear a field; for a repeated key the last
            // non-empty value wins.
            if (value.length() == 0) continue;

            switch (matcher.group(1).toLowerCase()) {
                case "tvg-id":
                    channel.epgId = value;
                    break;
                case "tvg-name":
                    tvgName = value;
                    break;
                case "tvg-logo":
                    channel.setLogoUrl(value);
                    break;
                case "tvg-shift":
                    // hours in the playlist, minutes in the channel
                    try {
                        // E.g. "1.5" gives 90 and "-2" gives -120; a value that is not a number
                        // leaves timeShift as it was.
                        channel.timeShift = Math.round(Float.parseFloat(value) * 60);
                    } catch (NumberFormatException ignored) {}
                    break;
                case "group-title":
                    channel.groupName = value;
                    break;
                case "catchup":
                    catchupMode = value;
                    break;
                case "catchup-source":
                    catchupSource = value;
                    break;
                case "catchup-days":
                    catchupDays = value;
                    break;
            }
        }

        // tvg-name outranks the shown name, e.g. tvg-name="BBC One" gives the nameKey BBC_ONE; an
        // empty key leaves nameKey unset.
        String key = tvgName != null ? tvgName : channel.name;
        if (key.length() > 0) {
            channel.nameKey = key.replace(' ', '_').toUpperCase();
        }

        // catchup-source and catchup-days count only when a catchup attribute is present.
        if (catchupMode != null) {
            CatchupSettings catchup = new CatchupSettings(catchupMode);
            catchup.urlTemplate = catchupSource;
            if (catchupDays != null) {
                try {
                    // The 24L keeps the product in long, e.g. 7 days gives 604800000 ms; a value
                    // that is not a number leaves the window as the constructor set it.
                    catchup.windowMillis = Integer.parseInt(catchupDays) * 24L * 60 * 60 * 1000;
                } catch (NumberFormatException ignored) {}
            }
            channel.catchup = catchup.validate();
        }

        return channel;
    }
}
