/*
 * Builds the overlay menus shown over the channel list, the VOD list and the media list, and dims
 * the screen behind them. Each show method sets the header, counts its items, adds them in display
 * order, hands them to setItems and stamps shownAt, which draw uses to fade in the background. The
 * show methods also store the channel, EPG entry or decoder key the menu was built for, and the
 * matcher and getter methods read this state after a choice is made. Items are told apart by their
 * numeric id, which getSelectedId returns, so an id must stay the same across the menus that reuse
 * it.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.decoder.MediaInfoCache;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgReminders;
import com.valsano.perfectplayer.catchup.StreamResolver;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.draw.AnchoredLayer;
import com.valsano.perfectplayer.ui.widget.CheckboxItem;
import com.valsano.perfectplayer.ui.widget.ChoiceItem;
import com.valsano.perfectplayer.ui.widget.MenuItem;

import java.util.ArrayList;

/**
 * Overlay menu for the channel list, the VOD list and the media list. It remembers the channel,
 * reminder or decoder key it was last built for so that later calls can act on the chosen item.
 */
public class ListMenu extends AnchoredLayer
{

    /**
     * Channel of the last channel menu. The VOD and media list menus reset it to null, so
     * isCurrentChannel is false after them.
     */
    private Channel channel = null;
    /**
     * EPG entry passed to the last channel menu. matchesReminder compares against it, and the
     * other menus clear it.
     */
    private EpgEntry reminder = null;
    /**
     * Time in milliseconds of the last show call, which starts the background fade in draw. draw
     * resets it to 0 once 400 ms have passed, and 0 (also the value before any menu is shown)
     * means full dimming with no fade.
     */
    private long shownAt = 0;

    /**
     * Key under which MediaInfoCache holds the decoder choice for the current VOD or media item.
     * Callers read it back through getDecoderKey.
     */
    private String decoderKey = null;

    /**
     * Position and size go unchanged to AnchoredLayer. The menu has no items until one of the show
     * methods is called.
     */
    public ListMenu(PlayerOverlayView overlayView, float x, float y, float width, float height)
    {
        super(overlayView, x, y, width, height);
    }

    /**
     * Builds the channel list menu and returns the number of items it counted. Which items appear
     * depends on viewType and plMode, on whether a channel is selected and whether it is a group,
     * and on the filter, playlist and reminder flags.
     */
    public int showChannelMenu(final Channel selectedChannel, final boolean isFiltered, final boolean favoritesOnly, final boolean isGroup, final int viewType, final int plMode, final boolean showEpg, final boolean hasPlaylists, final EpgEntry reminder, final boolean orderChanged)
    {
        channel = selectedChannel;
        this.reminder = reminder;

        // The channel menu has no decoder key, so getDecoderKey returns null until another menu
        // sets one.
        decoderKey = null;

        final MenuItem menuTitle = new MenuItem();
        menuTitle.labelSize = ThemeLoader.windowTitle;
        menuTitle.textDirection = 1;
        menuTitle.backgroundColor = ThemeLoader.windowTitleBg;

        // A missing channel or a channel with an empty name gets the generic title, so the header
        // never shows an empty label.
        if (selectedChannel == null || TextUtils.isEmpty(selectedChannel.name))
            menuTitle.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        else
            menuTitle.labelText = selectedChannel.name;

        menuTitle.setScrolling(true, 2000, 2000);

        setHeader(menuTitle);

        // The base count of 2 covers the main menu item and the sort checkbox, which are added in
        // every case. Each increment below pairs with an item added further down, so adding or
        // removing an item there needs a matching change here.
        int itemCount = 2;

        final boolean offerReminder;

        // The show/hide, save, EPG shift, logos and reminder items only exist for viewType 1 and
        // 2, so no reminder is offered for other view types.
        if (viewType != 1 && viewType != 2)
        {
            offerReminder = false;
        }
        else
        {
            // Outside plMode 6 this counts the show/hide item. In plMode 6 it counts the save
            // item, which is only added when the order was changed.
            if (plMode != 6 || orderChanged)
                itemCount ++;

            // A reminder is offered only in plMode 1 with EPG shown and only for a programme that
            // has not started yet. For example, an entry whose startTime is already in the past
            // gets no reminder item.
            if (plMode == 1 && showEpg && reminder != null && reminder.startTime > System.currentTimeMillis())
            {
                offerReminder = true;

                itemCount ++;
            }
            else
            {
                offerReminder = false;

                // The plMode 2 increment counts the EPG shift choice. Because offerReminder needs
                // plMode 1, the two branches never count both items.
                if (plMode == 2)
                    itemCount ++;
            }
        }

        // plMode 1 counts the view and preview items, plMode 3 and 4 the logos folder item.
        if (plMode == 1)
            itemCount += 2;
        else if ((plMode == 3 || plMode == 4) && (viewType == 1 || viewType == 2))
            itemCount ++;

        if (hasPlaylists)
            itemCount++;

        boolean hasArchive = false;

        if (selectedChannel != null)
        {
            // plMode 6 never offers the archive item. Otherwise it appears only when
            // StreamResolver finds a non-zero archive type for the channel.
            hasArchive = plMode != 6 && StreamResolver.resolveType(selectedChannel) != 0;

            if (hasArchive)
                itemCount++;

            // This counts the search item, which is added for any selected channel.
            itemCount++;

            if (!selectedChannel.group)
            {
                // A plain channel gets the decoder, favorite and lock items. With plMode 5 and a
                // list that is not a group it also gets the show/hide group item.
                itemCount += 3;

                if (!isGroup && plMode == 5)
                {
                    itemCount++;
                }
            }
            else if (selectedChannel.name != null)
            {
                // A named group gets only the lock item, plus the show/hide group item in plMode
                // 5. A group with a null name gets neither.
                itemCount ++;

                if (plMode == 5)
                {
                    itemCount ++;
                }
            }
        }

        if (isFiltered)
            itemCount++;

        // The count is used as the list's initial capacity and as the return value.
        final ArrayList<TouchWidget> list = new ArrayList<>(itemCount);

        final MenuItem mainMenuItem = new MenuItem();
        mainMenuItem.icon = ThemeLoader.getIcon(2001);
        mainMenuItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        mainMenuItem.labelSize = ThemeLoader.windowItem;
        mainMenuItem.id = 1;

        list.add(mainMenuItem);

        // Items in this block depend on viewType, and their order here is the order shown on
        // screen.
        if (viewType == 1 || viewType == 2)
        {
            CheckboxItem showLocalLogosItem = null;

            // In plMode 6 the show/hide item is replaced by a save item, and that item appears
            // only after the order has changed.
            if (plMode == 6)
            {
                if (orderChanged)
                {
                    final MenuItem saveItem = new MenuItem();
                    saveItem.id = 25;
                    saveItem.labelText = MainActivity.appContext.getString(R.string.text_save);
                    saveItem.labelSize = ThemeLoader.windowItem;
                    saveItem.icon = ThemeLoader.getIcon(2027);

                    list.add(saveItem);
                }
            }
            else
            {
                // The item id encodes the action: 3 hides the panel that is currently shown, 2
                // shows it. The suffix and icon then depend on plMode.
                final MenuItem showHideEpgItem = new MenuItem();

                final StringBuilder title = new StringBuilder();

                if (showEpg)
                {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide)).append(' ');

                    showHideEpgItem.id = 3;
                }
                else
                {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');

                    showHideEpgItem.id = 2;
                }

                if (plMode == 1)
                {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg));
                    showHideEpgItem.icon = ThemeLoader.getIcon(2002);
                }
                else if (plMode == 2)
                {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_epg_list));
                    showHideEpgItem.icon = ThemeLoader.getIcon(2002);
                }
                else if (plMode == 3 || plMode == 4)
                {
                    title.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_logos_list));
                    showHideEpgItem.icon = ThemeLoader.getIcon(2003);

                    // The logos folder checkbox is built here but added after the EPG shift slot,
                    // and it reflects the current local logos preference.
                    showLocalLogosItem = new CheckboxItem();
                    showLocalLogosItem.labelText = MainActivity.appContext.getString(R.string.pref_general_title_logos_dir);
                    showLocalLogosItem.labelSize = ThemeLoader.windowItem;
                    showLocalLogosItem.id = 18;
                    showLocalLogosItem.setChecked(MainActivity.preferences.getBoolean("pref_key_local_logos_assign_mode", false), false);
                }
                else if (plMode == 5)
                {
                    title.append(MainActivity.appContext.getString(R.string.osd_channels_window_groups).toLowerCase());
                    showHideEpgItem.icon = ThemeLoader.getIcon(2004);
                }

                showHideEpgItem.labelText = title.toString();
                showHideEpgItem.labelSize = ThemeLoader.windowItem;

                list.add(showHideEpgItem);
            }

            if (plMode == 2)
            {
                final ChoiceItem epgShiftItem = new ChoiceItem();
                epgShiftItem.labelText = MainActivity.appContext.getString(R.string.text_epg_shift).replace(":", "");
                epgShiftItem.labelSize = ThemeLoader.windowItem;
                epgShiftItem.icon = ThemeLoader.getIcon(2005);

                // Entry i + 10 holds the shift i. Positive values get a leading plus sign, so
                // index 13 reads "+3" and index 7 reads "-3".
                final String[] epgShiftValues = new String[21]; // -10..+10

                for (int i = -10; i < 11; i++)
                    epgShiftValues[i + 10] = i > 0 ? ('+' + Integer.toString(i)) : Integer.toString(i);

                epgShiftItem.options = epgShiftValues;
                epgShiftItem.optionsStyle = ThemeLoader.windowItem;

                int epgShift = ChannelHelper.getEpgShift(selectedChannel);

                // A stored shift outside the listed range is shown as 0, which keeps selectedIndex
                // inside the 21 options. A shift of 15, for example, selects index 10.
                if (epgShift < -10 || epgShift > 10)
                    epgShift = 0;

                epgShiftItem.selectedIndex = 10 + epgShift;
                epgShiftItem.setOptionsWidthRatio(0.7f);
                epgShiftItem.id = 21;

                list.add(epgShiftItem);
            }

            if (showLocalLogosItem != null)
                list.add(showLocalLogosItem);

            if (offerReminder)
            {
                final MenuItem reminderItem = new MenuItem();
                reminderItem.icon = ThemeLoader.getIcon(2006);
                // The label toggles between cancel and set, depending on whether EpgReminders
                // already holds a reminder for this entry on this channel.
                reminderItem.labelText = MainActivity.appContext.getString(EpgReminders.isScheduled(reminder, selectedChannel) ? R.string.osd_media_list_menu_window_cancel_notify_of_a_programme : R.string.osd_media_list_menu_window_set_notify_of_a_programme);
                reminderItem.labelSize = ThemeLoader.windowItem;
                reminderItem.id = 16;

                list.add(reminderItem);
            }
        }

        if (selectedChannel != null)
        {
            if (hasArchive)
            {
                final MenuItem archiveItem = new MenuItem();
                archiveItem.icon = ThemeLoader.getIcon(2007);
                archiveItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_archive);
                archiveItem.labelSize = ThemeLoader.windowItem;
                archiveItem.id = 24;

                list.add(archiveItem);
            }

            final MenuItem searchItem = new MenuItem();
            searchItem.icon = ThemeLoader.getIcon(2008);
            searchItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_search_channel);
            searchItem.labelSize = ThemeLoader.windowItem;
            searchItem.id = 17;

            list.add(searchItem);
        }

        if (selectedChannel != null && !selectedChannel.group)
        {
            // The decoder choice here is looked up under PlaybackController's item key for the
            // channel. The decoderKey field stays null, so the caller must rebuild that key for id
            // 19.
            final ChoiceItem decoderTypeItem = createDecoderItem(PlaybackController.getItemKey(selectedChannel));
            decoderTypeItem.id = 19;

            list.add(decoderTypeItem);
        }

        if (plMode == 1)
        {
            final ChoiceItem view = new ChoiceItem();
            view.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
            view.labelSize = ThemeLoader.windowItem;
            view.icon = ThemeLoader.getIcon(2009);
            view.options = new String[]{MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list), MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_details), MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)};
            view.optionsStyle = ThemeLoader.windowItem;

            // The options are list, details and table. viewType 3 selects table and viewType 2
            // selects details, and other values keep the item's default index.
            if (viewType == 3)
                view.selectedIndex = 2;
            if (viewType == 2)
                view.selectedIndex = 1;

            view.id = 13;

            list.add(view);
        }

        if (plMode == 1)
        {
            // On a device that is not premium, the preview checkbox uses the disabled style and
            // stays unchecked whatever the preference holds.
            final boolean isPremium = MainActivity.isPremiumDevice();

            final CheckboxItem previewMenuItem = new CheckboxItem();
            previewMenuItem.labelText = MainActivity.appContext.getString(R.string.text_preview);
            previewMenuItem.labelSize = isPremium ? ThemeLoader.windowItem : ThemeLoader.windowItemDisabled;
            previewMenuItem.id = 27;
            previewMenuItem.setChecked(isPremium && MainActivity.preferences.getBoolean("pref_key_preview", false), false);

            list.add(previewMenuItem);
        }

        // The same checkbox serves two settings. plMode 6 gets sort by name (id 26), every other
        // mode gets adaptive sorting (id 15), and each one reads its own preference key.
        final CheckboxItem sortByNameMenuItem = new CheckboxItem();
        if (plMode != 6)
        {
            sortByNameMenuItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_adaptive_sorting);
            sortByNameMenuItem.labelSize = ThemeLoader.windowItem;
            sortByNameMenuItem.id = 15;
            sortByNameMenuItem.setChecked(MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false), false);
        }
        else
        {
            sortByNameMenuItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_sort_by_name);
            sortByNameMenuItem.labelSize = ThemeLoader.windowItem;
            sortByNameMenuItem.id = 26;
            sortByNameMenuItem.setChecked(MainActivity.preferences.getBoolean("pref_key_channels_list_sort_by_name", false), false);
        }

        list.add(sortByNameMenuItem);

        if (selectedChannel != null)
        {
            if (!selectedChannel.group)
            {
                final MenuItem favItem = new MenuItem();
                favItem.icon = ThemeLoader.getIcon(2010);
                favItem.labelText = MainActivity.appContext.getString(selectedChannel.favorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
                favItem.labelSize = ThemeLoader.windowItem;
                favItem.id = 4;

                list.add(favItem);
            }

            // Every channel and every named group gets a lock or unlock item. Only a group with a
            // null name is skipped.
            if (!(selectedChannel.group && selectedChannel.name == null))
            {
                final MenuItem lockItem = new MenuItem();
                lockItem.icon = ThemeLoader.getIcon(2011);
                lockItem.labelText = MainActivity.appContext.getString(selectedChannel.group ? (selectedChannel.locked ? R.string.osd_media_list_menu_window_unlock_group : R.string.osd_media_list_menu_window_lock_group) : (selectedChannel.locked ? R.string.osd_media_list_menu_window_unlock_channel : R.string.osd_media_list_menu_window_lock_channel));
                lockItem.labelSize = ThemeLoader.windowItem;
                lockItem.id = 5;

                list.add(lockItem);
            }

            // The conditions mirror the plMode 5 counts above. ChannelHelper.isGroupHidden picks
            // whether the label offers to show the group or to hide it.
            if (((!selectedChannel.group && !isGroup) || (selectedChannel.group && selectedChannel.name != null)) && plMode == 5)
            {
                final MenuItem showChannelOrGroupItem = new MenuItem();
                showChannelOrGroupItem.icon = ThemeLoader.getIcon(2032);

                final StringBuilder showChannelOrGroupBuilder = new StringBuilder();

                if (ChannelHelper.isGroupHidden(selectedChannel))
                    showChannelOrGroupBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
                else
                    showChannelOrGroupBuilder.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));

                showChannelOrGroupItem.labelText = showChannelOrGroupBuilder.append(' ').append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_group)).toString();
                showChannelOrGroupItem.labelSize = ThemeLoader.windowItem;
                showChannelOrGroupItem.id = 6;

                list.add(showChannelOrGroupItem);
            }
        }

        // The filter item offers the other set. When the list shows only favorites, the label
        // offers all items, and otherwise it offers favorites.
        if (isFiltered)
        {
            final MenuItem filterBySetItem = new MenuItem();
            filterBySetItem.icon = ThemeLoader.getIcon(2012);

            final StringBuilder filterBySetBuilder = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');

            if (favoritesOnly)
                filterBySetBuilder.append(MainActivity.appContext.getString(R.string.text_all));
            else
                filterBySetBuilder.append(MainActivity.appContext.getString(R.string.text_favorites));

            filterBySetItem.labelText = filterBySetBuilder.toString();

            filterBySetItem.labelSize = ThemeLoader.windowItem;
            filterBySetItem.id = 11;

            list.add(filterBySetItem);
        }

        if (hasPlaylists)
        {
            final MenuItem playlistsItem = new MenuItem();
            playlistsItem.icon = ThemeLoader.getIcon(2013);
            playlistsItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_select_playlists);
            playlistsItem.labelSize = ThemeLoader.windowItem;
            playlistsItem.id = 7;

            list.add(playlistsItem);
        }

        // setItems receives the finished list. The header must already be set before this call.
        setItems(list);

        // The new time starts the 400 ms background fade in draw again.
        shownAt = System.currentTimeMillis();

        return itemCount;
    }

    /**
     * Builds the two-item menu of a VOD list item. It returns 0 and leaves the previous state
     * untouched if either string is empty.
     */
    public int showVodMenu(final String itemKey, final String name)
    {
        // If either string is empty, the method returns 0 and leaves the header, items, channel,
        // reminder and decoder key from the previous menu in place.
        if (TextUtils.isEmpty(itemKey) || TextUtils.isEmpty(name))
            return 0;

        channel = null;
        this.reminder = null;

        // The concatenation is the MediaInfoCache key for the decoder choice, and getDecoderKey
        // returns this same value.
        decoderKey = itemKey + name;

        final MenuItem menuTitle = new MenuItem();
        menuTitle.labelSize = ThemeLoader.windowTitle;
        menuTitle.textDirection = 1;
        menuTitle.backgroundColor = ThemeLoader.windowTitleBg;

        menuTitle.labelText = name;

        menuTitle.setScrolling(true, 2000, 2000);

        setHeader(menuTitle);

        // The two items are the main menu entry and the decoder choice.
        final int itemCount = 2;

        final ArrayList<TouchWidget> list = new ArrayList<>(itemCount);

        final MenuItem mainMenuItem = new MenuItem();
        mainMenuItem.icon = ThemeLoader.getIcon(2001);
        mainMenuItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        mainMenuItem.labelSize = ThemeLoader.windowItem;
        mainMenuItem.id = 1;

        list.add(mainMenuItem);

        // The choice shown comes from the MediaInfoCache entry stored under the concatenated key.
        final ChoiceItem decoderTypeItem = createDecoderItem(decoderKey);
        // Id 20 is shared with the media list decoder item. In both menus the key is taken from
        // decoderKey.
        decoderTypeItem.id = 20;

        list.add(decoderTypeItem);

        setItems(list);

        shownAt = System.currentTimeMillis();

        return itemCount;
    }

    /**
     * Builds the media list menu and returns its counted item count. Always present are the main
     * menu, additional info and view items. Search, decoder, favorite, filter and proxy items are
     * added according to the flags, the tag and the name.
     */
    public int showMediaListMenu(final String name, final String tag, final boolean isFavorite, final boolean isFiltered, final boolean favoritesOnly, final int viewType, final boolean infoShown, final boolean tagSearchable, final boolean proxyChoice)
    {
        channel = null;
        this.reminder = null;

        // tag may be null or empty. In that case no decoder item is added and getDecoderKey
        // returns it as is.
        decoderKey = tag;

        final MenuItem menuTitle = new MenuItem();
        menuTitle.labelSize = ThemeLoader.windowTitle;
        menuTitle.textDirection = 1;
        menuTitle.backgroundColor = ThemeLoader.windowTitleBg;

        // Only a null name falls back to the generic title. An empty name is used as is.
        if (name == null)
            menuTitle.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_title);
        else
            menuTitle.labelText = name;

        menuTitle.setScrolling(true, 2000, 2000);

        setHeader(menuTitle);

        // The base count of 3 covers the main menu, additional info and view items. Each increment
        // that follows matches one conditional item below.
        int itemCount = 3;

        if (tagSearchable)
            itemCount++;

        if (!TextUtils.isEmpty(tag))
            itemCount++;

        // A favorite item needs a name, so an unnamed item offers neither add nor remove.
        if (name != null)
            itemCount++; // favorites

        if (isFiltered)
            itemCount++;

        if (proxyChoice)
            itemCount ++; // proxy

        final ArrayList<TouchWidget> list = new ArrayList<>(itemCount);

        final MenuItem mainMenuItem = new MenuItem();
        mainMenuItem.icon = ThemeLoader.getIcon(2001);
        mainMenuItem.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        mainMenuItem.labelSize = ThemeLoader.windowItem;
        mainMenuItem.id = 1;

        list.add(mainMenuItem);

        final MenuItem showAdditionalInfoItem = new MenuItem();

        final StringBuilder additionalInfoTitle = new StringBuilder();

        // With the info shown the item offers hide (id 9), otherwise show (id 8).
        if (infoShown)
        {
            additionalInfoTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_hide));
            additionalInfoTitle.append(' ');

            showAdditionalInfoItem.id = 9;
        }
        else
        {
            additionalInfoTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show));
            additionalInfoTitle.append(' ');

            showAdditionalInfoItem.id = 8;
        }

        additionalInfoTitle.append(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_additional_info));

        showAdditionalInfoItem.icon = ThemeLoader.getIcon(2318);
        showAdditionalInfoItem.labelText = additionalInfoTitle.toString();

        showAdditionalInfoItem.labelSize = ThemeLoader.windowItem;

        list.add(showAdditionalInfoItem);

        if (tagSearchable)
        {
            final MenuItem searchDatabaseItem = new MenuItem();
            searchDatabaseItem.icon = ThemeLoader.getIcon(2008);
            searchDatabaseItem.labelText = MainActivity.appContext.getString(R.string.text_search);
            searchDatabaseItem.labelSize = ThemeLoader.windowItem;
            searchDatabaseItem.id = 22;

            list.add(searchDatabaseItem);
        }

        // Only a non-empty tag can key the decoder choice in MediaInfoCache, and it uses the same
        // id 20 as the VOD menu.
        if (!TextUtils.isEmpty(tag))
        {
            final ChoiceItem decoderTypeItem = createDecoderItem(tag);
            decoderTypeItem.id = 20;

            list.add(decoderTypeItem);
        }

        final ChoiceItem view = new ChoiceItem();
        view.labelText = MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view);
        view.labelSize = ThemeLoader.windowItem;
        view.icon = ThemeLoader.getIcon(2009);
        // This view choice has only list and table. viewType 2 selects table, and any other value
        // keeps the default index.
        view.options = new String[]{MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_list), MainActivity.appContext.getString(R.string.osd_media_list_menu_window_view_table)};
        view.optionsStyle = ThemeLoader.windowItem;

        if (viewType == 2)
            view.selectedIndex = 1;
        
        view.id = 14;

        list.add(view);

        if (name != null)
        {
            final MenuItem favItem = new MenuItem();
            favItem.icon = ThemeLoader.getIcon(2010);
            favItem.labelText = MainActivity.appContext.getString(isFavorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
            favItem.labelSize = ThemeLoader.windowItem;
            // Id 10 keeps media list favorites apart from channel favorites, which use id 4.
            favItem.id = 10;

            list.add(favItem);
        }

        if (isFiltered)
        {
            final MenuItem filterItem = new MenuItem();
            filterItem.icon = ThemeLoader.getIcon(2012);

            final StringBuilder filterTitle = new StringBuilder(MainActivity.appContext.getString(R.string.osd_media_list_menu_window_show)).append(' ');

            if (favoritesOnly)
                filterTitle.append(MainActivity.appContext.getString(R.string.text_all));
            else
                filterTitle.append(MainActivity.appContext.getString(R.string.text_favorites));

            filterItem.labelText = filterTitle.toString();

            filterItem.labelSize = ThemeLoader.windowItem;
            // Id 12 is the media list counterpart of the channel menu's filter item, id 11.
            filterItem.id = 12;

            list.add(filterItem);
        }

        if (proxyChoice)
        {
            final MenuItem proxyItem = new MenuItem();
            proxyItem.icon = ThemeLoader.getIcon(2015);
            proxyItem.labelText = MainActivity.appContext.getString(R.string.text_set_proxy);
            proxyItem.labelSize = ThemeLoader.windowItem;

            proxyItem.id = 23;

            list.add(proxyItem);
        }

        setItems(list);

        shownAt = System.currentTimeMillis();

        return itemCount;
    }

    /**
     * True only when both entries and both titles are non-null, the start times are equal and the
     * titles are equal. Any other field of the entry is ignored.
     */
    public boolean matchesReminder(final EpgEntry entry)
    {
        return (entry != null && reminder != null && entry.title != null && reminder.title != null && entry.startTime == reminder.startTime && entry.title.equals(reminder.title));
    }

    /**
     * Checks whether a channel matches the channel the menu was built for. Equality is decided by
     * Channel.isSameChannel, and a null on either side gives false.
     */
    public boolean isCurrentChannel(final Channel that)
    {
        return (that != null && channel != null && that.isSameChannel(channel));
    }

    /**
     * The dimmed background is drawn only while isScrollActive holds, before the layer's own
     * drawing, so the menu sits on top of it.
     */
    @Override
    public int[] draw(final Canvas c)
    {
        if (isScrollActive() && shownAt >= 0)
        {
            float ratio = 1f;

            // fade the dimmed background in over 400 ms after the menu is shown
            if (shownAt > 0)
            {
                // Elapsed time as a fraction of 400 ms. For example, 200 ms after showing gives
                // 0.5, so alpha is round(0.5 * 0.75 * 255) = 96.
                final float elapsed = (System.currentTimeMillis() - shownAt) / 400f;

                // A negative fraction, from a clock that went backwards, draws no dimming. Past 1
                // the fade is done: shownAt becomes 0 and ratio stays 1, so later frames skip the
                // timing and use alpha 191.
                if (elapsed < 0)
                    ratio = 0;
                else if (elapsed > 1)
                    shownAt = 0;
                else
                    ratio = elapsed;
            }

            final int alpha = Math.round(ratio * 0.75f * 255);

            c.drawColor(Color.argb(alpha, 0, 0, 0));
        }

        return super.draw(c);
    }

    /**
     * Builds the decoder choice item with six options, index 0 being the default. Its selection
     * comes from the decoder string cached under key.
     */
    private ChoiceItem createDecoderItem(final String key)
    {
        final ChoiceItem choiceItem = new ChoiceItem();
        choiceItem.labelText = MainActivity.appContext.getString(R.string.pref_playback_title_decoder);
        choiceItem.labelSize = ThemeLoader.windowItem;
        choiceItem.icon = ThemeLoader.getIcon(2016);
        choiceItem.options = new String[]{MainActivity.appContext.getString(R.string.text_default), MainActivity.appContext.getString(R.string.array_decoder_auto), MainActivity.appContext.getString(R.string.array_decoder_native), MainActivity.appContext.getString(R.string.array_decoder_hw), MainActivity.appContext.getString(R.string.array_decoder_sw), MainActivity.appContext.getString(R.string.array_decoder_hw_plus)};
        choiceItem.optionsStyle = ThemeLoader.windowItem;

        String decoderValue = null;

        // A null key or a missing cache entry leaves decoderValue null, and a null value matches
        // none of the checks below, so index 0 is selected.
        if (key != null)
        {
            final MediaInfoCache.CacheEntry cacheEntry = MediaInfoCache.get(key);

            if (cacheEntry != null)
                decoderValue = cacheEntry.decoder;
        }

        // The cached decoder string is compared with each decoder value resource in the same order
        // as the options. Any value not listed also falls back to index 0.
        if (MainActivity.appContext.getString(R.string.array_decoder_value_auto).equals(decoderValue))
            choiceItem.selectedIndex = 1;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_native).equals(decoderValue))
            choiceItem.selectedIndex = 2;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw).equals(decoderValue))
            choiceItem.selectedIndex = 3;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_sw).equals(decoderValue))
            choiceItem.selectedIndex = 4;
        else if (MainActivity.appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoderValue))
            choiceItem.selectedIndex = 5;
        else
            choiceItem.selectedIndex = 0;

        return choiceItem;
    }

    /**
     * Returns the id of the highlighted item. With nothing selected it returns 1, the main menu
     * id, and a selected widget that is not a MenuItem gives -1.
     */
    public int getSelectedId()
    {
        final TouchWidget selectedItem = getSelectedItem();

        if (selectedItem == null)
            return 1;
        else
            return selectedItem instanceof MenuItem ? ((MenuItem) selectedItem).id : -1;
    }

    /**
     * Returns the channel the last menu was built for. This is null after the VOD or media list
     * menu.
     */
    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Returns the decoder key set by the last menu: null for channel menus, the concatenated key
     * for the VOD menu and the tag for the media list.
     */
    public String getDecoderKey()
    {
        return decoderKey;
    }
}
