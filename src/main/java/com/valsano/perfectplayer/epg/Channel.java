package com.valsano.perfectplayer.epg;

/** A channel of an EPG source, as its XMLTV file names it. */
public class Channel {

    /**
     * The id of the row that insertChannel made for this channel.
     */
    public long id;
    public String xmltvId;
    public String displayName;
}
