package com.valsano.perfectplayer.epg;

public class EpgChannel implements Comparable<EpgChannel> { // SKELETON: to be written (issue 5)
    public String getName() { return null; }
    public String getGroup() { return null; }
    @Override
    public int compareTo(EpgChannel other) { return 0; }
}
