package com.valsano.perfectplayer.epg;

/**
 * A channel of the EPG sources as the EPG assign mode lists it: its display name and its EPG id
 * (shown as its group), ordered by name, then by EPG id.
 */
public class EpgChannel implements Comparable<EpgChannel> {

    private final String name;
    private final String group;

    public EpgChannel(String name, String group) {
        this.name = name;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public int compareTo(EpgChannel other) {
        // assignEpg never makes a channel with a null name. The group (EPG id) may be null.
        int result = name.compareTo(other.name);
        if (result != 0) return result;
        // A null EPG id sorts before any id.
        if (group == null) return other.group == null ? 0 : -1;
        return other.group == null ? 1 : group.compareTo(other.group);
    }
}
