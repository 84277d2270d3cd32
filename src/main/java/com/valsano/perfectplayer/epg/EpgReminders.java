package com.valsano.perfectplayer.epg;

import com.valsano.perfectplayer.channel.Channel;

public class EpgReminders { // SKELETON: to be written (issue 5)
    public static boolean isScheduled(EpgEntry entry, Channel channel) { return false; }
}
