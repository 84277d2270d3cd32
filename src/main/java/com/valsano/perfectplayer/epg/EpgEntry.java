package com.valsano.perfectplayer.epg;

/** One programme of the EPG. */
public class EpgEntry {

    public String title;
    public String category;
    public String description;
    /**
     * Times are in epoch ms and already shifted by the channel's and the source's shift. The stop
     * time is exclusive.
     */
    public long startTime;
    public long stop;
}
