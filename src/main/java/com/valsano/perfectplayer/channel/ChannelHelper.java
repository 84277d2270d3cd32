package com.valsano.perfectplayer.channel;

import com.valsano.perfectplayer.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The hidden groups and EPG shifts of the channels, as the channel lists show them.
 */
public class ChannelHelper {

    // names of the groups hidden in groups management, kept in the preferences
    private static HashSet<String> hiddenGroups = new HashSet<>();

    /** Reads the hidden groups from the preferences. */
    public static void init() {
        hiddenGroups = new HashSet<>(MainActivity.preferences.getStringSet("pref_key_hidden_groups", new HashSet<String>()));
    }

    /**
     * Hides the channels of hidden groups; in groups management mode none is hidden, so hidden
     * groups can be shown again. A full list, fresh from the playlists, reads the hidden groups anew.
     */
    public static void prepare(ArrayList<Channel> channels, boolean groupsManagement, boolean full) {
        if (full) init();

        for (Channel channel : channels) {
            channel.hidden = !groupsManagement && isGroupHidden(channel);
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
}
