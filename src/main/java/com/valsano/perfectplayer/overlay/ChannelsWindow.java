package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.MenuItem;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The channel list: the published channels with their logos and the programme now on, their groups
 * as folders when that setting is on. Its mode is the list mode ChannelMenu2's plMode names: 1 the
 * normal list, 2 EPG assign, 3 logos assign (4 with local logos), 5 groups management, 6 channels
 * management; the management modes also list the hidden channels.
 */
public class ChannelsWindow extends ScrollWheel {

    private ArrayList<Channel> channels = new ArrayList<>();
    // The channels or group entries the rows show, row for row
    private final ArrayList<Channel> rows = new ArrayList<>();
    private String openGroup = null;
    private int mode = 1;
    // groups management: the list shows the groups; channels management: the channel picked up to move
    private boolean groupsShown = false;
    private Channel picked = null;

    public ChannelsWindow(PlayerOverlayView overlayView) {
        super(overlayView, PlayerOverlayView.leftInset, PlayerOverlayView.topInset, 0.4f, PlayerOverlayView.topPad,
                ThemeLoader.windowBg, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
        startAutoScroll(-1);
    }

    public static int modeFromPreferences() {
        if (MainActivity.preferences.getBoolean("pref_key_epgs_assign_mode", false)) return 2;
        if (MainActivity.preferences.getBoolean("pref_key_logos_assign_mode", false))
            return MainActivity.preferences.getBoolean("pref_key_local_logos_assign_mode", false) ? 4 : 3;
        if (MainActivity.preferences.getBoolean("pref_key_groups_management_mode", false)) return 5;
        if (MainActivity.preferences.getBoolean("pref_key_channels_management_mode", false)) return 6;
        return 1;
    }

    public int getMode() {
        return mode;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        mode = modeFromPreferences();
        groupsShown = groupsShown && mode == 5;
        picked = null;
        Channel selected = getSelectedChannel();
        rebuild();
        selectChannel(selected);
    }

    /** Selects the row of the channel, or of its group. */
    public void selectChannel(Channel channel) {
        for (int i = 0; channel != null && i < rows.size(); i++) {
            Channel row = rows.get(i);
            if (row.group ? row.name.equals(channel.groupName) && openGroup == null : row.isSameChannel(channel)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public void selectIndex(int index) {
        setSelectedIndex(index);
    }

    public Channel getSelectedChannel() {
        int index = getSelectedIndex();
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The channel after (or before) the given one in the list as it is shown, wrapping around. */
    public Channel getNeighbour(Channel channel, int step) {
        ArrayList<Channel> list = new ArrayList<>();
        for (Channel row : rows) {
            if (!row.group) list.add(row);
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSameChannel(channel)) return list.get((i + step + list.size()) % list.size());
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /** Opens the selected group, or returns the selected channel. */
    public Channel open() {
        Channel selected = getSelectedChannel();
        if (selected == null || !selected.group) return selected;
        openGroup = selected.name;
        rebuild();
        return null;
    }

    /** Leaves the open group; false when none is open. */
    public boolean leaveGroup() {
        if (openGroup == null) return false;
        Channel group = new Channel();
        group.groupName = openGroup;
        openGroup = null;
        rebuild();
        selectChannel(group);
        return true;
    }

    public boolean areGroupsShown() {
        return groupsShown;
    }

    /** Groups management: the list shows the groups, or the channels again. */
    public void showGroups(boolean shown) {
        groupsShown = shown;
        openGroup = null;
        rebuild();
    }

    /** Channels management: picks the selected channel up to move, or puts the picked one down; false on a group. */
    public boolean pick() {
        Channel selected = getSelectedChannel();
        if (picked == null && (selected == null || selected.group)) return false;
        picked = picked == null ? selected : null;
        int index = getSelectedIndex();
        rebuild();
        setSelectedIndex(index);
        return true;
    }

    /**
     * Channels management: the picked channel takes the place of the channel a step up or down the
     * list, which takes its place. False with none picked.
     */
    public boolean movePicked(int step) {
        if (picked == null) return false;
        int index = getSelectedIndex() + step;
        if (index >= 0 && index < rows.size() && !rows.get(index).group) {
            Collections.swap(channels, channels.indexOf(picked), channels.indexOf(rows.get(index)));
            rebuild();
            setSelectedIndex(index);
        }
        return true;
    }

    private void rebuild() {
        boolean folders = groupsShown || MainActivity.preferences.getBoolean("pref_key_show_channels_groups_as_folders", false);
        String logoDir = FileDownloader.getDownloadDir();
        rows.clear();
        ArrayList<TouchWidget> items = new ArrayList<>();
        ArrayList<String> groups = new ArrayList<>();
        for (Channel channel : channels) {
            if (mode == 1 && ChannelHelper.isHidden(channel)) continue;
            Channel row = channel;
            if (folders && openGroup == null && channel.groupName != null) {
                if (groups.contains(channel.groupName)) continue;
                groups.add(channel.groupName);
                row = new Channel();
                row.group = true;
                row.name = channel.groupName;
            } else if (folders && openGroup != null && !openGroup.equals(channel.groupName)) {
                continue;
            }
            MenuItem item = new MenuItem();
            item.labelText = row.name;
            item.labelSize = row == picked ? ThemeLoader.windowItemWarning : mode == 5 && ChannelHelper.isGroupHidden(row) ? ThemeLoader.windowItemDisabled : ThemeLoader.windowItem;
            if (row.group) {
                item.icon = ThemeLoader.getIcon(2004);
            } else {
                if (row.logoFileName != null && logoDir != null) {
                    item.iconPath = logoDir + File.separator + row.logoFileName;
                    item.font = row;
                }
                // the programme now on, and how far it has run
                if (row.currentProgram != null) {
                    item.labelText = row.name + " - " + row.currentProgram.title;
                    if (row.programEnd > row.programStart)
                        item.progress = (float) (System.currentTimeMillis() - row.programStart) / (row.programEnd - row.programStart);
                }
            }
            rows.add(row);
            items.add(item);
        }
        setItems(items);
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] result = super.draw(canvas);
        if (result != null && result[0] >= 0) {
            selectItem(result[0]);
            overlayView.onKeyAction(1);
        }
        return result;
    }
}
