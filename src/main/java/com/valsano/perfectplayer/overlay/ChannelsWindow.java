package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.text.format.DateFormat;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.ItemGroup;
import com.valsano.perfectplayer.ui.widget.LabelItem;
import com.valsano.perfectplayer.ui.widget.MenuItem;
import com.valsano.perfectplayer.ui.widget.TableItem;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The channel list: the published channels with their logos and the programme now on, their groups
 * as folders when that setting is on. Its mode is the list mode ListMenu's plMode names: 1 the
 * normal list, 2 EPG assign, 3 logos assign (4 with local logos), 5 groups management, 6 channels
 * management; the management modes also list the hidden channels. In the normal list it shows
 * the channels of the checked playlists, the favourites only when so chosen, and the channels last
 * watched first with adaptive sorting; its view (list, details or table) is kept in the preferences.
 */
public class ChannelsWindow extends ScrollWheel {

    /**
     * Never null. setChannels replaces it, and movePicked reorders it in place.
     */
    private ArrayList<Channel> channels = new ArrayList<>();
    // The channels or group entries the rows show, row for row
    private final ArrayList<Channel> rows = new ArrayList<>();
    /**
     * The name of the group open in folder view. Null shows the top level.
     */
    private String openGroup = null;
    private int mode = 1;
    // the view's values of pref_key_channels_list_view, viewType 1 to 3 as ListMenu names them
    private static final String[] VIEWS = {"list", "details", "table"};
    /**
     * 1 is the list, 2 the details, 3 the table.
     */
    private int viewType;
    private boolean favoritesOnly = false;
    // ids of the playlists left unchecked
    private final HashSet<String> hiddenPlaylists = new HashSet<>();
    // groups management: the list shows the groups; channels management: the channel picked up to move
    private boolean groupsShown = false;
    private Channel picked = null;

    public ChannelsWindow(PlayerOverlayView overlayView) {
        super(overlayView, PlayerOverlayView.leftInset, PlayerOverlayView.topInset, 0.4f, PlayerOverlayView.topPad,
                ThemeLoader.windowBg, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
        startAutoScroll(-1);
        // indexOf gives -1 for an unknown stored value, so Math.max falls back to the list view.
        viewType = Math.max(0, Arrays.asList(VIEWS).indexOf(MainActivity.preferences.getString("pref_key_channels_list_view", VIEWS[0]))) + 1;
    }

    public static int modeFromPreferences() {
        // The first preference that is set wins, in this order.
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

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        // Read before rebuild replaces the items, so the same channel stays selected in the new
        // view.
        Channel selected = getSelectedChannel();
        this.viewType = viewType;
        // viewType must be 1 to 3.
        MainActivity.preferences.edit().putString("pref_key_channels_list_view", VIEWS[viewType - 1]).apply();
        rebuild();
        selectChannel(selected);
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
        rebuild();
    }

    /** The favourites can be shown alone: some channel is a favourite, or they are shown alone. */
    public boolean isFiltered() {
        for (Channel channel : channels) {
            if (channel.favorite) return true;
        }
        return favoritesOnly;
    }

    /** The groups are listed as folders, none open. */
    public boolean isShowingGroups() {
        return openGroup == null && MainActivity.preferences.getBoolean("pref_key_show_channels_groups_as_folders", false);
    }

    /** The playlists whose channels the list shows: those left visible. */
    public void setPlaylists(ArrayList<Account> playlists) {
        hiddenPlaylists.clear();
        for (int i = 0; playlists != null && i < playlists.size(); i++) {
            if (!playlists.get(i).visible) hiddenPlaylists.add(playlists.get(i).id);
        }
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        mode = modeFromPreferences();
        // The groups view is kept only while the mode is still groups management.
        groupsShown = groupsShown && mode == 5;
        picked = null;
        // Read before rebuild drops the old items.
        Channel selected = getSelectedChannel();
        rebuild();
        selectChannel(selected);
    }

    /** Selects the row of the channel, or of its group. */
    public void selectChannel(Channel channel) {
        for (int i = 0; channel != null && i < rows.size(); i++) {
            Channel row = rows.get(i);
            // A group row matches the channel's group only at the top level. Channel rows compare
            // with isSameChannel.
            if (row.group ? row.name.equals(channel.groupName) && openGroup == null : row.isSameChannel(channel)) {
                selectRow(i);
                return;
            }
        }
    }

    /** The row's item, or in the table its tile: three tiles in each item. */
    private void selectRow(int row) {
        // In the table, row 7 is item 2, tile 1.
        setSelectedIndex(viewType == 3 ? row / 3 : row);
        if (getSelectedItem() instanceof ItemGroup) ((ItemGroup) getSelectedItem()).selectChild(row % 3);
    }

    private int selectedRow() {
        TouchWidget item = getSelectedItem();
        // The inverse of selectRow: item 2, tile 1 gives row 7. With nothing selected the index
        // stays negative.
        return item instanceof ItemGroup ? getSelectedIndex() * 3 + ((ItemGroup) item).getSelectedIndex() : getSelectedIndex();
    }

    /** Left or right in the table: the tile before or after; false in the other views. */
    public boolean selectColumn(boolean next) {
        if (!(getSelectedItem() instanceof ItemGroup)) return false;
        if (next) ((ItemGroup) getSelectedItem()).selectNext();
        else ((ItemGroup) getSelectedItem()).selectPrevious();
        return true;
    }

    /** Up and down keep the table's column. */
    @Override
    public void selectNext() {
        int row = selectedRow();
        super.selectNext();
        // The tile is taken from the column held before the move, so the column stays the same.
        // Math.max keeps a negative row from giving a negative tile.
        if (getSelectedItem() instanceof ItemGroup) ((ItemGroup) getSelectedItem()).selectChild(Math.max(0, row) % 3);
    }

    @Override
    public void selectPrevious() {
        int row = selectedRow();
        super.selectPrevious();
        if (getSelectedItem() instanceof ItemGroup) ((ItemGroup) getSelectedItem()).selectChild(Math.max(0, row) % 3);
    }

    public void selectIndex(int index) {
        setSelectedIndex(index);
    }

    /** The channels or group entries the rows show, row for row. */
    public ArrayList<Channel> getRows() {
        return rows;
    }

    public Channel getSelectedChannel() {
        int index = selectedRow();
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** The channel after (or before) the given one in the list as it is shown, wrapping around. */
    public Channel getNeighbour(Channel channel, int step) {
        ArrayList<Channel> list = new ArrayList<>();
        for (Channel row : rows) {
            if (!row.group) list.add(row);
        }
        for (int i = 0; i < list.size(); i++) {
            // Example: with five channels, the first with step -1 gives (0 - 1 + 5) % 5 = 4, the
            // last. A step below -size would give a negative index. A channel not in the list
            // gives the first channel.
            if (list.get(i).isSameChannel(channel)) return list.get((i + step + list.size()) % list.size());
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /** Opens the selected group, or returns the selected channel. */
    public Channel open() {
        Channel selected = getSelectedChannel();
        if (selected == null || !selected.group) return selected;
        // Groups are known by name. The rebuild then lists only this group's channels.
        openGroup = selected.name;
        rebuild();
        return null;
    }

    /** Leaves the open group; false when none is open. */
    public boolean leaveGroup() {
        if (openGroup == null) return false;
        // A channel carrying only the group name, so selectChannel finds the group's row once the
        // top level is rebuilt.
        Channel group = new Channel();
        group.groupName = openGroup;
        // Cleared before rebuild, because selectChannel matches group rows only while no group is
        // open.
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
        // Picking up needs a channel. Putting down works on any row.
        if (picked == null && (selected == null || selected.group)) return false;
        picked = picked == null ? selected : null;
        int index = getSelectedIndex();
        rebuild();
        // The index is kept, since the rebuild changes only the picked row's label size.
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
            // The swap is made in channels, so the new order survives later rebuilds. The rows
            // hold the same channel objects, so indexOf finds them.
            Collections.swap(channels, channels.indexOf(picked), channels.indexOf(rows.get(index)));
            rebuild();
            setSelectedIndex(index);
        }
        // Returns true even at either end or against a group row, so the key counts as handled
        // while a channel is picked.
        return true;
    }

    private void rebuild() {
        // Groups management always shows folders.
        boolean folders = groupsShown || MainActivity.preferences.getBoolean("pref_key_show_channels_groups_as_folders", false);
        String logoDir = FileDownloader.getDownloadDir();
        rows.clear();
        ArrayList<TouchWidget> items = new ArrayList<>();
        ArrayList<String> groups = new ArrayList<>();
        // Sorting by watched applies only in the normal list. The management modes keep the stored
        // order, so movePicked's swaps show.
        boolean adaptive = mode == 1 && MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false);
        for (Channel channel : adaptive ? ChannelHelper.sortByWatched(channels) : channels) {
            if (mode == 1 && ChannelHelper.isHidden(channel)) continue;
            // The normal list drops non-favourites when favourites only is on, and channels of
            // unchecked playlists. The management modes show them all.
            if (mode == 1 && (favoritesOnly && !channel.favorite || channel.account != null && hiddenPlaylists.contains(channel.account.id))) continue;
            Channel row = channel;
            // One folder row per group name, in the order of each group's first channel. That
            // group's channels are skipped at the top level.
            if (folders && openGroup == null && channel.groupName != null) {
                if (groups.contains(channel.groupName)) continue;
                groups.add(channel.groupName);
                row = new Channel();
                row.group = true;
                row.name = channel.groupName;
                row.locked = ChannelHelper.isLocked(row);
            } else if (folders && openGroup != null && !openGroup.equals(channel.groupName)) {
                continue;
            }
            MenuItem item = viewType == 2 ? new LabelItem(true) : viewType == 3 ? new TableItem() : new MenuItem();
            item.labelText = row.name;
            // The picked channel uses the warning size. In groups management, hidden groups use
            // the disabled size.
            item.labelSize = row == picked ? ThemeLoader.windowItemWarning : mode == 5 && ChannelHelper.isGroupHidden(row) ? ThemeLoader.windowItemDisabled : ThemeLoader.windowItem;
            if (row.group) {
                item.icon = ThemeLoader.getIcon(2004);
            } else {
                if (row.logoFileName != null && logoDir != null) {
                    item.iconPath = logoDir + File.separator + row.logoFileName;
                    item.channel = row;
                }
                // the programme now on, and how far it has run
                if (row.currentProgram != null) {
                    item.labelText = row.name + " - " + row.currentProgram.title;
                    // The guard avoids dividing by zero. The progress is the fraction run: 15
                    // minutes into 60 gives 0.25. It goes past 1 once the end passes without a new
                    // match.
                    if (row.programEnd > row.programStart)
                        item.progress = (float) (System.currentTimeMillis() - row.programStart) / (row.programEnd - row.programStart);
                }
            }
            if (item instanceof LabelItem) {
                // details: the name over the programme's times and title
                LabelItem details = (LabelItem) item;
                // The label is cleared so that only the details fields carry text.
                details.labelText = null;
                details.heightRatio = 0;
                details.primaryText = row.name;
                details.primaryTextSize = ThemeLoader.windowItem;
                if (row.currentProgram != null) {
                    String format = PlayerOverlayView.is24HourClock ? "HH:mm" : "h:mm a";
                    details.tertiaryText = DateFormat.format(format, row.programStart) + " - " + DateFormat.format(format, row.programEnd);
                    details.tertiaryTextSize = ThemeLoader.windowItemDisabled;
                    details.secondaryText = row.currentProgram.title;
                    details.secondaryTextSize = ThemeLoader.windowItem;
                }
            } else if (item instanceof TableItem) {
                // table: a tile with the name over the programme
                item.labelText = row.name;
                // The tile's label drops the programme title added above. The title goes to the
                // detail instead.
                item.backgroundColor = ThemeLoader.windowItemBg;
                if (row.currentProgram != null) ((TableItem) item).setDetail(row.currentProgram.title);
            }
            rows.add(row);
            items.add(item);
        }
        if (viewType == 3) {
            // three tiles a row, the last row filled up with empty cells
            ArrayList<TouchWidget> tiles = items;
            items = new ArrayList<>();
            for (int i = 0; i < tiles.size(); i += 3) {
                ArrayList<TouchWidget> row = new ArrayList<>(tiles.subList(i, Math.min(i + 3, tiles.size())));
                while (row.size() < 3) row.add(null);
                items.add(new ItemGroup(row));
            }
        }
        // Table rows are four units high, details rows two, list rows one.
        setItemHeight(PlayerOverlayView.rowUnit * (viewType == 3 ? 4 : viewType == 2 ? 2 : 1));
        setItems(items);
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] result = super.draw(canvas);
        // When the wheel reports an item, it is selected, along with its tile from result[2], and
        // handled as the OK key.
        if (result != null && result[0] >= 0) {
            selectItem(result[0]);
            if (result[2] >= 0 && getSelectedItem() instanceof ItemGroup) ((ItemGroup) getSelectedItem()).selectChild(result[2]);
            overlayView.onOkKey(1);
        }
        return result;
    }
}
