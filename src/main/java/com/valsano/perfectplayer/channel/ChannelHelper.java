package com.valsano.perfectplayer.channel;

import java.util.ArrayList;

public class ChannelHelper { // SKELETON: to be written (issue 4)
    public static void init() { }
    public static void prepare(ArrayList<Channel> channels, boolean groupsManagement, boolean full) { }
    public static boolean isHidden(Channel channel) { return false; }
    public static boolean isGroupHidden(Channel channel) { return false; }
    public static int getEpgShift(Channel channel) { return 0; }
}
