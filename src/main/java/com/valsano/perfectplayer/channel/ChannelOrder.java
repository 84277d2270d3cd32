/*
 * Restores a user-saved channel order by reading an app-private text file of channel records,
 * matching each record against the current channel list and moving each matched channel to the end
 * in file order, so matched channels come first once the unmatched ones are rotated behind them.
 * After each successful read, saveChannelOrder rewrites the file in the version-2 format. A
 * sort-by-name preference can bypass the file entirely. Progress goes to the given
 * PlaylistUpdater: 0 to 50 while reading, then up to 100 while rotating.
 */
package com.valsano.perfectplayer.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 *  Loading/saving user saved channel order
 */
public class ChannelOrder {
    private static final String LOG_TAG = "c";

    /**
     * Returns the input list when it is sorted in place or when the file is missing, unreadable or
     * of an unsupported version. Otherwise it returns a new list of the same channels in saved
     * order. forceLoad ignores the sort-by-name preference.
     */
    public static ArrayList<Channel> loadChannelOrder(ArrayList<Channel> itvChannels, boolean forceLoad, PlaylistUpdater playlistUpdater) {
        if (itvChannels == null) return null;
        if (itvChannels.size() == 0) return itvChannels;

        if (!forceLoad && MainActivity.preferences.getBoolean("pref_key_channels_list_sort_by_name", false)) {
            Collections.sort(itvChannels, new Comparator<Channel>() {
                private int compareByName(Channel o1, Channel o2) {
                    // Null channels or names sort after the named ones.
                    if (o1 == null || o1.name == null) return (o2 == null || o2.name == null) ? 0 : 1;
                    if (o2 == null || o2.name == null) return -1;
                    return o1.name.compareToIgnoreCase(o2.name);
                }

                @Override
                public int compare(Channel o1, Channel o2) {
                    return compareByName(o1, o2);
                }
            });
            return itvChannels;
        }

        FileInputStream inputStream = null;
        BufferedReader br = null;
        ArrayList<Channel> orderedChannels = null;
        String line;

        try {
            inputStream = MainActivity.appContext.openFileInput("channelsOrder.txt");
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            br = new BufferedReader(reader);

            // tmpChannels and foundChannels are parallel lists. A flag of 0 means unplaced, 1 or 2
            // is the match level that placed the channel, and 3 marks a channel appended after
            // reading.
            ArrayList<Channel> tmpChannels = new ArrayList<>(itvChannels.size());
            ArrayList<Integer> foundChannels = new ArrayList<>(itvChannels.size());
            for (int i=0; i<itvChannels.size(); i++) {
                tmpChannels.add(itvChannels.get(i));
                foundChannels.add(0);
            }

            // The file size only scales the progress value and stays 0 if it cannot be read.
            long inputStreamLength = 0;
            try {
                inputStreamLength = inputStream.getChannel().size();
            } catch (Exception ignored){}

            FileDownloader.publishProgress(0, true, playlistUpdater);
            Channel c = null;
            int version = 0;
            boolean checkFirstPass = false;
            while ((line = br.readLine()) != null) {
                // The header is looked for only on the first line. A file without one is read as
                // version 1, and that first line becomes the first channel name. For example,
                // "#version:2" parses to 2.
                if (version <= 0) {
                    if (line.startsWith("#version:")) {
                        try {
                            version = Integer.parseInt(line.replace("#version:", ""));
                        } catch (NumberFormatException e) {
                            version = -1;
                        }
                        // Unsupported file version: keep the original order
                        if (version < 1 || version > 2) return itvChannels;
                        continue;
                    } else {
                        version = 1;
                    }
                }

                // Records are a name then a URL in version 1, or a name, URL and account id in
                // version 2. A trailing incomplete record is dropped because it is never placed.
                if (c == null) {
                    c = new Channel();
                    c.name = line;
                } else if (version > 1 && c.url == null) {
                    c.url = line;
                } else {
                    if (version == 1) {
                        c.url = line;
                    } else {
                        c.account = new Account();
                        c.account.id = line;
                    }

                    // A level-2 match on name plus account is tried only when level 1 fails and
                    // the file has account lines. After the first level-2 match, checkFirstPass
                    // lets later level-1 searches scan past placed channels, so an exact match can
                    // re-place a channel claimed earlier by name and account.
                    if (!placeChannel(tmpChannels, foundChannels, c, 1, checkFirstPass)
                            && version > 1
                            && placeChannel(tmpChannels, foundChannels, c, 2, checkFirstPass)
                            && !checkFirstPass) {
                        checkFirstPass = true;
                    }
                    c = null;
                }
                FileDownloader.publishProgress(inputStream, inputStreamLength, 50, playlistUpdater);
            }
            FileDownloader.publishProgress(50, true, playlistUpdater);
            // Placed channels sit at the end, so a nonzero last flag means at least one match.
            // Unplaced channels rotate from the front to the end with flag 3, keeping their
            // relative order. Example: list A,B,C with file order C,A gives B,C,A with flags
            // 0,1,1, then C,A,B.
            if (foundChannels.get(foundChannels.size() - 1) > 0) {
                int rounds = 0;
                while (foundChannels.get(0) == 0) {
                    tmpChannels.add(tmpChannels.remove(0));
                    foundChannels.remove(0);
                    foundChannels.add(3);
                    rounds++;
                    FileDownloader.publishProgress(50 + 50f*rounds/foundChannels.size(), false, playlistUpdater);
                }
            }

            orderedChannels = tmpChannels;

        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "File 'channelsOrder.txt' not found");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading 'channelsOrder.txt'");
        } finally {
            // Closing the reader also closes the stream, so the stream is closed directly only
            // when the reader was never built.
            try {
                if (br != null) br.close();
                else if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {}
            FileDownloader.publishProgress(100, true, playlistUpdater);
        }

        // Even an unchanged order is saved, which rewrites the file in the version-2 format.
        if (orderedChannels != null) {
            saveChannelOrder(orderedChannels);
            return orderedChannels;
        }

        return itvChannels;
    }

    private static boolean placeChannel(ArrayList<Channel> tmpChannels, ArrayList<Integer> foundChannels, Channel c, int matchLevel, boolean checkEnabled) {
        // Placed channels always sit after unplaced ones, so reaching a flagged entry ends the
        // search. Only a level-1 search with checkEnabled keeps scanning, which lets it reach
        // channels flagged 2.
        boolean checkAlreadyFound = (matchLevel == 2 || !checkEnabled);
        for (int i=0; i<tmpChannels.size(); i++) {
            int foundChannel = foundChannels.get(i);
            // A flag greater than matchLevel marks a weaker earlier match, which a level-1 match
            // may take over.
            if ((foundChannel == 0 || foundChannel > matchLevel) && matchChannel(c, tmpChannels.get(i), matchLevel)) {
                // Move the matched channel to the end and remember its match level
                tmpChannels.add(tmpChannels.remove(i));
                foundChannels.remove(i);
                foundChannels.add(matchLevel);
                return true;
            }
            if (checkAlreadyFound && foundChannel > 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Excluded channels never match at either level.
     */
    private static boolean matchChannel(Channel c1, Channel c2, int matchLevel) {
        if (c1 == null || c2 == null) {
            return false;
        }
        if (c1.excluded || c2.excluded) {
            return false;
        }

        // Level 1: channel equality, level 2: name + account id
        switch (matchLevel) {
            case 1:
                return c1.isSameChannel(c2);
            case 2:
                // The stored account id may equal either the list channel's id or its altId.
                return (c1.name != null
                        && c1.name.equals(c2.name)
                        && c1.account != null
                        && c2.account != null
                        && c1.account.id != null
                        && (c1.account.id.equals(c2.account.id)
                            || c1.account.id.equals(c2.account.altId)));
            default:
                return false;
        }
    }

    public static boolean saveChannelOrder(ArrayList<Channel> itvChannels) {
        if (itvChannels == null) return false;
        if (itvChannels.size() == 0) return false;

        PrintWriter w = null;
        try {
            // PrintWriter hides write errors, so success is read from checkError after close.
            w = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput("channelsOrder.txt", Context.MODE_PRIVATE), "UTF8"));
            w.println("#version:2");
            String accountId;
            for (Channel c : itvChannels) {
                w.println(c.name);
                w.println(c.url);
                if (c.account != null) {
                    // The id falls back to altId when empty, and to an empty line otherwise, so
                    // each channel always takes three lines.
                    if (!TextUtils.isEmpty(c.account.id)) {
                        accountId = c.account.id;
                    } else if (c.account.altId != null) {
                        accountId = c.account.altId;
                    } else {
                        accountId = "";
                    }
                } else {
                    accountId = "";
                }
                w.println(accountId);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error saving 'channelsOrder.txt'");
            return false;
        } finally {
            if (w != null) w.close();
        }

        return !w.checkError();
    }
}
