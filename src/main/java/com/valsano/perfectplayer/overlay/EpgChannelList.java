/*
 * A scrolling list of EPG channels taken from ChannelStore, with a pinned header showing the
 * chosen channel's name and group. loadChannels builds one item per stored channel in store order,
 * so an item index equals an index in the store list. selectChannel binary-searches that list to
 * pick an index, and getSelectedChannel maps the selected index back to a channel. draw turns taps
 * into selection and forwards the edge signals in result[4] to the overlay's down and up key
 * handlers.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.ChoiceItem;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgChannel;

import java.util.ArrayList;
import java.util.Collections;

public class EpgChannelList extends ScrollWheel {

    public EpgChannelList(PlayerOverlayView parent) {
        super(parent, 0, 0, 0, 0, 0, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
        setItemPadding(new float[]{0.003F, 0, 0.003F, 0.006F});
        setItemMargin(new float[]{0.003F, 0, 0.003F, 0.006F});
        setHeaderPinned(true);
        ChoiceItem headerItem = new ChoiceItem();
        headerItem.backgroundColor = ThemeLoader.windowTitleBg;
        headerItem.labelSize = ThemeLoader.windowTitle;
        headerItem.optionsStyle = ThemeLoader.windowTitle;
        headerItem.labelAlign = 1;
        headerItem.setWidthScale(0.85F);
        setHeader(headerItem);
    }

    private void showHeader(String title, String subtitle, int labelColor) {
        ChoiceItem headerItem = (ChoiceItem) header;
        headerItem.labelText = title;
        headerItem.labelSize = labelColor;
        // A null subtitle becomes an empty single option, so the header always has exactly one
        // option string.
        headerItem.options = new String[]{subtitle == null ? "" : subtitle};
        setHeader(headerItem);
    }

    /**
     * Collections.binarySearch needs the list sorted by EpgChannel's natural order. The method
     * returns {index, matchType}: matchType is 1 for an exact hit or for a name-and-group match at
     * the insertion point, and -1 otherwise.
     */
    private int[] locate(ArrayList<EpgChannel> list, EpgChannel channel) {

        int matchType = -1;
        int location = Collections.binarySearch(list, channel);
        if (location >= 0) {
            matchType = 1;
        } else {
            // Not found exactly: check the insertion point for a channel with the same name and group
            location = -++location;
            // A channel with a null group matches any group when the names are equal.
            if (location < list.size() && channel.getName().equals(list.get(location).getName()) && (channel.getGroup() == null || channel.getGroup().equals(list.get(location).getGroup()))) {
                matchType = 1;
            }
        }
        return new int[]{location, matchType};
    }

    public void selectChannel(EpgChannel channel) {
        ArrayList<EpgChannel> list = ChannelStore.getChannels();
        if (list == null || channel == null || channel.getName() == null || items == null || items.size() == 0) {
            showHeader("", null, 0);
            return;
        }
        int[] result = locate(list, channel);
        int channelIndex = result[0];
        // The insertion point can equal the list size, and the store may hold more channels than
        // there are items, so the index is clamped into the item range.
        if (channelIndex < 0) {
            channelIndex = 0;
        } else if (channelIndex >= items.size()) {
            channelIndex = items.size() - 1;
        }
        setSelectedIndex(channelIndex);
        // Underscores are shown as spaces. When no match is found, the header switches to the
        // warning style while the nearest position stays selected.
        showHeader(channel.getName().replace('_', ' '), channel.getGroup(), result[1] == 1 ? ThemeLoader.windowTitle : ThemeLoader.windowItemWarning);
    }

    @Override
    public int[] draw(Canvas canvas) {

        int[] result = super.draw(canvas);
        if (result != null) {
            if (result[0] >= 0) {
                // Auto-play is turned off only when selectItem reports true.
                if (selectItem(result[0])) {
                    overlayView.setAutoPlay(false);
                }
            }

            if (result[4] == 2) {
                overlayView.onDownKey(false, 1);
            } else if (result[4] == 1) {
                overlayView.onUpKey(false, 1);
            }
        }
        return result;
    }

    public void clearChannels() {
        setItems((ArrayList<TouchWidget>) null);
        showHeader("", null, 0);
    }

    public EpgChannel getSelectedChannel() {
        ArrayList<EpgChannel> list = ChannelStore.getChannels();

        int selected = getSelectedIndex();
        // This relies on the items having been built from this same store list by loadChannels.
        if (list != null && selected >= 0 && selected < list.size()) {
            return list.get(selected);
        }
        return null;
    }

    public void loadChannels() {
        ArrayList<EpgChannel> list = ChannelStore.getChannels();
        if (list == null) {
            clearChannels();
            return;
        }

        ArrayList<TouchWidget> channelItems = new ArrayList<>(list.size());
        for (EpgChannel channel : list) {
            ChoiceItem item = new ChoiceItem();
            item.labelSize = ThemeLoader.windowItem;
            item.labelText = channel.getName().replace('_', ' ');
            item.options = new String[]{channel.getGroup()};
            item.optionsStyle = ThemeLoader.windowItem;
            item.labelAlign = 1;
            item.setWidthScale(0.85F);
            channelItems.add(item);
        }

        setItems(channelItems);
        // The header stays empty until selectChannel fills it.
        showHeader("", null, 0);
    }
}
