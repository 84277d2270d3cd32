package com.valsano.perfectplayer.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The hidden groups and EPG shifts of the channels, their favourite marks and locks and the order
 * they were last watched in, as the channel lists show them, and what the list's assign modes gave a
 * channel: its EPG channel, EPG shift and logo, kept by channel.
 */
public class ChannelHelper {

    // names of the groups hidden in groups management, kept in the preferences
    private static HashSet<String> hiddenGroups = new HashSet<>();
    // the favourite and the locked channels (by key), the locked groups (by name), and the channels
    // last watched, the latest first (by key), kept in the preferences
    private static HashSet<String> favorites = new HashSet<>(), lockedChannels = new HashSet<>(), lockedGroups = new HashSet<>();
    /**
     * Keys of the channels last watched, the latest first, each key once.
     */
    private static ArrayList<String> watched = new ArrayList<>();

    /** Reads the hidden groups, favourites, locks and the channels last watched from the preferences. */
    public static void init() {
        // Copies of the stored sets, so later changes to these sets do not touch the preferences'
        // own sets.
        hiddenGroups = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_hidden_groups", new HashSet<String>()));
        favorites = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_favorite_channels", new HashSet<String>()));
        lockedChannels = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_locked_channels", new HashSet<String>()));
        lockedGroups = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_locked_groups", new HashSet<String>()));
        String last = MainActivity.preferences.getString("pref_key_last_watched_channels", "");
        // Splitting an empty string would give one empty key, so an empty value becomes an empty
        // list.
        watched = new ArrayList<>(last.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(last.split("\n")));
    }

    /**
     * Hides the channels of hidden groups; in groups management mode none is hidden, so hidden
     * groups can be shown again. Marks the favourite and the locked channels. A full list, fresh
     * from the playlists, reads the hidden groups anew. The channels take what the assign modes gave them.
     */
    public static void prepare(ArrayList<Channel> channels, boolean groupsManagement, boolean full) {
        // Only a full list reads the preferences again. Otherwise the sets already in memory are
        // used.
        if (full) init();

        SharedPreferences assigned = assigned();
        for (Channel channel : channels) {
            channel.hidden = !groupsManagement && isGroupHidden(channel);
            String key = key(channel);
            channel.favorite = favorites.contains(key);
            channel.locked = lockedChannels.contains(key);
            // A limit of -1 keeps empty parts, so "\nname" (no EPG id) still splits in two. A
            // channel with nothing assigned gives one part and keeps its playlist EPG.
            String[] epg = assigned.getString("epg " + key, "").split("\n", -1);
            if (epg.length == 2) {
                // assignEpg stores a null id as "", so "" is read back as null.
                channel.epgId = epg[0].isEmpty() ? null : epg[0];
                channel.nameKey = epg[1];
            }
            // With no shift saved, the channel keeps the shift it already has.
            channel.timeShift = assigned.getInt("shift " + key, channel.timeShift);
            channel.logoFileName = assigned.getString("logo " + key, channel.logoFileName);
        }
    }

    public static boolean isHidden(Channel channel) {
        return channel.hidden;
    }

    /** The channel's group, or the group entry itself, is hidden. */
    public static boolean isGroupHidden(Channel channel) {
        // A group entry's own name is its group's name.
        return hiddenGroups.contains(channel.group ? channel.name : channel.groupName);
    }

    /** Hides the channel's group (or the group entry) from the normal list, or shows it again. */
    public static void setGroupHidden(Channel channel, boolean hidden) {
        String group = channel.group ? channel.name : channel.groupName;
        // A channel without a group has nothing to hide.
        if (group == null) return;
        keep(hiddenGroups, group, hidden, "pref_key_hidden_groups");
    }

    /** The channel's EPG shift in whole hours (its time shift is in minutes). */
    public static int getEpgShift(Channel channel) {
        // Integer division truncates toward zero: 90 minutes gives 1 hour, and -90 gives -1.
        return channel.timeShift / 60;
    }

    private static void keep(HashSet<String> set, String key, boolean add, String prefKey) {
        if (add) set.add(key);
        else set.remove(key);
        // A fresh copy is stored each time. apply writes in the background.
        MainActivity.preferences.edit().putStringSet(prefKey, new HashSet<>(set)).apply();
    }

    public static void setFavorite(Channel channel, boolean favorite) {
        channel.favorite = favorite;
        keep(favorites, key(channel), favorite, "pref_key_favorite_channels");
    }

    /** Locks or unlocks the channel, or the group of a group entry. */
    public static void setLocked(Channel channel, boolean locked) {
        channel.locked = locked;
        // A group entry locks its whole group by name; a channel locks only its own key.
        if (channel.group) keep(lockedGroups, channel.name, locked, "pref_key_locked_groups");
        else keep(lockedChannels, key(channel), locked, "pref_key_locked_channels");
    }

    /** A group entry of a locked group, or a channel locked itself or by its group. */
    public static boolean isLocked(Channel channel) {
        // A channel counts as locked by its own mark or by its group; a group entry only by its
        // group.
        return channel.group ? lockedGroups.contains(channel.name) : channel.locked || lockedGroups.contains(channel.groupName);
    }

    /** The channel played comes first among the channels last watched. */
    public static void setWatched(Channel channel) {
        // Removing first keeps each key once in the list.
        watched.remove(key(channel));
        watched.add(0, key(channel));
        MainActivity.preferences.edit().putString("pref_key_last_watched_channels", TextUtils.join("\n", watched)).apply();
    }

    /** The adaptive order: the channels last watched first, the latest first, then the others in their order. */
    public static ArrayList<Channel> sortByWatched(ArrayList<Channel> channels) {
        ArrayList<Channel> sorted = new ArrayList<>(channels);
        // Collections.sort is stable, so channels of equal rank keep their order. All the
        // unwatched ones rank equal.
        Collections.sort(sorted, (a, b) -> Integer.compare(rank(a), rank(b)));
        return sorted;
    }

    private static int rank(Channel channel) {
        int index = watched.indexOf(key(channel));
        // Unwatched channels rank after every watched one.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /** EPG assign: the channel's EPG shift in whole hours. */
    public static void setEpgShift(Channel channel, int hours) {
        // Stored in minutes: -2 hours is saved as -120.
        channel.timeShift = hours * 60;
        assigned().edit().putInt("shift " + key(channel), channel.timeShift).apply();
    }

    /** EPG assign: the channel is matched to the EPG channel of this EPG id (may be null) and name. */
    public static void assignEpg(Channel channel, String epgId, String epgName) {
        channel.epgId = epgId;
        channel.nameKey = epgName;
        // A null EPG id is stored as "", which prepare turns back into null.
        assigned().edit().putString("epg " + key(channel), (epgId == null ? "" : epgId) + "\n" + epgName).apply();
    }

    /**
     * Logos assign: the image file becomes the channel's logo; a file from outside the download
     * folder is copied into it first. False when it can't be.
     */
    public static boolean assignLogo(Channel channel, File file) {
        String dir = FileDownloader.getDownloadDir();
        if (dir == null) return false;
        String name = file.getName();
        // A file already directly in the download folder is used as it is, under its own name.
        if (!new File(dir).equals(file.getParentFile())) {
            // a name of its own, so a downloaded logo of the same name stays
            name = "local_" + name;
            // On a failed copy nothing is assigned, and the channel keeps its old logo.
            if (!FileDownloader.download(new File(dir, name).getPath(), file.getPath(), 4000, 4000)) return false;
        }
        channel.logoFileName = name;
        assigned().edit().putString("logo " + key(channel), name).apply();
        return true;
    }

    /** The logos to assign: the image files of the download folder, or of the local logos folder. */
    public static ArrayList<File> listLogos(boolean local) {
        String dir = local ? MainActivity.preferences.getString("pref_key_logos_dir", null) : FileDownloader.getDownloadDir();
        ArrayList<File> logos = new ArrayList<>();
        // A local folder that is not a local path gives an empty list.
        if (local && !FileDownloader.isLocalPath(dir)) return logos;
        // The local folder setting may be a URI, so only its path part is listed.
        File[] files = dir == null ? null : new File(local ? Uri.parse(dir.trim()).getPath() : dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // The name is lower-cased first, so extensions match in any case.
            if (files[i].isFile() && files[i].getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)")) logos.add(files[i]);
        }
        // Sorted by path, so the list has a stable order.
        Collections.sort(logos);
        return logos;
    }

    private static SharedPreferences assigned() {
        return MainActivity.appContext.getSharedPreferences("channel_assignments", Context.MODE_PRIVATE);
    }

    // a channel is known by its stream URL and name, as Channel.isSameChannel tells
    private static String key(Channel channel) {
        // Channels with the same URL and name share one key, and with it their favourite mark,
        // lock, place in the watched list and assignments. A rename gives a new key.
        return channel.url + " " + channel.name;
    }
}
