package com.valsano.perfectplayer.channel;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The hidden groups and EPG shifts of the channels, their favourite marks and locks and the order
 * they were last watched in, as the channel lists show them.
 */
public class ChannelHelper {

    // names of the groups hidden in groups management, kept in the preferences
    private static HashSet<String> hiddenGroups = new HashSet<>();
    // the favourite and the locked channels (by key), the locked groups (by name), and the channels
    // last watched, the latest first (by key), kept in the preferences
    private static HashSet<String> favorites = new HashSet<>(), lockedChannels = new HashSet<>(), lockedGroups = new HashSet<>();
    private static ArrayList<String> watched = new ArrayList<>();

    /** Reads the hidden groups, favourites, locks and the channels last watched from the preferences. */
    public static void init() {
        hiddenGroups = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_hidden_groups", new HashSet<String>()));
        favorites = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_favorite_channels", new HashSet<String>()));
        lockedChannels = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_locked_channels", new HashSet<String>()));
        lockedGroups = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_locked_groups", new HashSet<String>()));
        String last = MainActivity.preferences.getString("pref_key_last_watched_channels", "");
        watched = new ArrayList<>(last.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(last.split("\n")));
    }

    /**
     * Hides the channels of hidden groups; in groups management mode none is hidden, so hidden
     * groups can be shown again. Marks the favourite and the locked channels. A full list, fresh
     * from the playlists, reads the hidden groups anew.
     */
    public static void prepare(ArrayList<Channel> channels, boolean groupsManagement, boolean full) {
        if (full) init();

        for (Channel channel : channels) {
            channel.hidden = !groupsManagement && isGroupHidden(channel);
            channel.favorite = favorites.contains(key(channel));
            channel.locked = lockedChannels.contains(key(channel));
        }
    }

    public static boolean isHidden(Channel channel) {
        return channel.hidden;
    }

    /** The channel's group, or the group entry itself, is hidden. */
    public static boolean isGroupHidden(Channel channel) {
        return hiddenGroups.contains(channel.group ? channel.name : channel.groupName);
    }

    /** The channel's EPG shift in whole hours (its time shift is in minutes). */
    public static int getEpgShift(Channel channel) {
        return channel.timeShift / 60;
    }

    private static String key(Channel channel) {
        return channel.name + "\t" + channel.url;
    }

    private static void keep(HashSet<String> set, String key, boolean add, String prefKey) {
        if (add) set.add(key);
        else set.remove(key);
        MainActivity.preferences.edit().putStringSet(prefKey, new HashSet<>(set)).apply();
    }

    public static void setFavorite(Channel channel, boolean favorite) {
        channel.favorite = favorite;
        keep(favorites, key(channel), favorite, "pref_key_favorite_channels");
    }

    /** Locks or unlocks the channel, or the group of a group entry. */
    public static void setLocked(Channel channel, boolean locked) {
        channel.locked = locked;
        if (channel.group) keep(lockedGroups, channel.name, locked, "pref_key_locked_groups");
        else keep(lockedChannels, key(channel), locked, "pref_key_locked_channels");
    }

    /** A group entry of a locked group, or a channel locked itself or by its group. */
    public static boolean isLocked(Channel channel) {
        return channel.group ? lockedGroups.contains(channel.name) : channel.locked || lockedGroups.contains(channel.groupName);
    }

    /** The channel played comes first among the channels last watched. */
    public static void setWatched(Channel channel) {
        watched.remove(key(channel));
        watched.add(0, key(channel));
        MainActivity.preferences.edit().putString("pref_key_last_watched_channels", TextUtils.join("\n", watched)).apply();
    }

    /** The adaptive order: the channels last watched first, the latest first, then the others in their order. */
    public static ArrayList<Channel> sortByWatched(ArrayList<Channel> channels) {
        ArrayList<Channel> sorted = new ArrayList<>(channels);
        Collections.sort(sorted, (a, b) -> Integer.compare(rank(a), rank(b)));
        return sorted;
    }

    private static int rank(Channel channel) {
        int index = watched.indexOf(key(channel));
        return index < 0 ? Integer.MAX_VALUE : index;
    }
}
