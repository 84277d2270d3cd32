package com.valsano.perfectplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.hypespp.po.R;
import com.valsano.perfectplayer.catchup.StreamResolver;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.channel.ChannelOrder;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.draw.AnchoredLayer;
import com.valsano.perfectplayer.draw.CircleProgress;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgReminders;
import com.valsano.perfectplayer.epg.EpgChannel;
import com.valsano.perfectplayer.overlay.EpgChannelList;
import com.valsano.perfectplayer.overlay.ListMenu;
import com.valsano.perfectplayer.overlay.ChannelsWindow;
import com.valsano.perfectplayer.overlay.ControlBar;
import com.valsano.perfectplayer.overlay.EpgInfo;
import com.valsano.perfectplayer.overlay.OptionsMenu;
import com.valsano.perfectplayer.overlay.OsdRenderer;
import com.valsano.perfectplayer.overlay.PinPadMenu;
import com.valsano.perfectplayer.overlay.PluginWindow;
import com.valsano.perfectplayer.overlay.ProgressBar;
import com.valsano.perfectplayer.overlay.RemoteControlOverlay;
import com.valsano.perfectplayer.overlay.SearchOverlay;
import com.valsano.perfectplayer.overlay.TimeBar;
import com.valsano.perfectplayer.overlay.TimeOffsetControl;
import com.valsano.perfectplayer.overlay.TimedOverlay;
import com.valsano.perfectplayer.overlay.infobar.ClockBar;
import com.valsano.perfectplayer.overlay.infobar.InfoBar;
import com.valsano.perfectplayer.series.Playlist;
import com.valsano.perfectplayer.series.PluginUtils;
import com.valsano.perfectplayer.series.SeriesPlaylist;
import com.valsano.perfectplayer.series.WrappedPlugin;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.ui.widget.CheckboxItem;
import com.valsano.perfectplayer.ui.widget.ChoiceItem;
import com.valsano.perfectplayer.ui.widget.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The one view over the video: it draws every overlay each frame and takes the keys and touches. A
 * key goes, in order, to the PIN pad, search or playlists on top, then the media windows, the
 * programme's info, the management modes, the top menu, the list and the control bar; the first to
 * take it ends the chain.
 */
public class PlayerOverlayView extends View {

    // Heights of a header row and of a list item, as fractions of the canvas height
    public static float rowHeight = 0.0625f;
    /**
     * With the defaults a row is 1/16 of the height: 67.5 px on a 1080 px canvas.
     */
    public static float rowUnit = 0.0625f;
    public static boolean isRightToLeft;
    public static boolean is24HourClock = true;
    // The UI sizes, and the index of the one in use
    public static float[] scaleFactors = {0.8f, 0.9f, 1f, 1.15f, 1.3f};
    /**
     * An index into scaleFactors: 2 is the size 1f.
     */
    public static int uiSizeLevel = 2;
    // The on-screen display keeps to leftInset and topInset from the edges, topPad wide (fractions)
    public static float leftInset = 0.05f;
    public static float topInset = 0.05f;
    public static float topPad = 0.9f;
    /**
     * Static, so the last view constructed sets it for all.
     */
    private static float dragThreshold;
    // When the PIN last unlocked a locked channel or group; a new PIN clears it
    public static long lastPinUnlockMillis = 0;

    private final ProgressBar splash;
    private final MenuItem message = new MenuItem();
    private long messageEnd = 0;

    public final PlaybackController player;
    public PlaylistUpdater updater;
    private final OsdRenderer osd;
    private final ChannelsWindow channelsWindow;
    private final ControlBar controlBar;
    private OptionsMenu optionsMenu = null;
    private ListMenu channelMenu = null;
    // The video options: indexes into the aspect ratio, scale mode and crop overlay names
    private static final String[][] VIDEO_OPTION_NAMES = {PlaybackController.aspectRatioNames, PlaybackController.scaleModeNames, PlaybackController.tristateNames};
    /**
     * Each entry indexes the matching row of VIDEO_OPTION_NAMES. All start at 0, the first name of
     * each.
     */
    private final int[] videoOptions = new int[3];
    private Channel playingChannel = null;
    private boolean autoPlay = true;
    // The EPG beside the normal list: the timeline, shown as pref_key_channels_list_show_epg says, the
    // programme at its time line and that programme's info; an archive programme's time offset while
    // it is chosen; when the reminders are next looked at
    private final TimeBar timeBar;
    private final EpgInfo epgInfo;
    private boolean epgShown, listUnderRuler;
    private EpgEntry epgEvent = null;
    private ArrayList<TouchWidget> epgRows = null;
    private TimeOffsetControl timeOffset = null;
    private long nextReminderCheck = 0;
    private final Paint epgPaint = new Paint();
    // The media window (the series of the provider's account), the VOD playlists' list and their menu
    private PluginWindow pluginWindow = null;
    private ChannelsWindow vodWindow = null;
    private ListMenu mediaMenu = null;
    // The channel menu's search, PIN pad and playlists, the on-screen remote, and the pie shown
    // while a chosen channel buffers
    private SearchOverlay searchOverlay = null;
    private PinPadMenu pinPad = null;
    private AnchoredLayer playlistsMenu = null;
    private final RemoteControlOverlay remote;
    private final CircleProgress buffering = new CircleProgress();
    // The list's management modes (plMode 2-6): the side list beside it in an assign mode (the EPG
    // channels, or the logo files), the mode it was shown in, whether the keys act in it, and in
    // channels management whether channels were moved since the order was saved
    private ScrollWheel sideList = null;
    private int sideMode = 0;
    private boolean sideFocus = false;
    private final ArrayList<File> logoFiles = new ArrayList<>();
    private boolean orderChanged = false;
    private SettingsFragment settings = null;

    // The volume level for two seconds after a change; visible stands for muted.
    private final TimedOverlay volumeBar = new TimedOverlay(0, false) {
        private final Paint paint = new Paint();

        @Override
        public void draw(Canvas canvas) {
            if (!isActive()) return;
            // full volume fills half the bar, the gain above it the rest
            float width = canvas.getWidth() * 0.3f, left = (canvas.getWidth() - width) / 2, top = canvas.getHeight() * 0.1f;
            // The bar is 30% of the width, centred, 10% down and 2% of the height tall. With value
            // 1 on a 1920 px canvas the fill is 576 / 2 = 288 px.
            paint.setColor(ThemeLoader.listItemProgressBarBg);
            canvas.drawRect(left, top, left + width, top + canvas.getHeight() * 0.02f, paint);
            // Muted paints the same fill in the warning colour.
            paint.setColor(visible ? ThemeLoader.windowItemWarning : ThemeLoader.listItemProgressBarFg);
            canvas.drawRect(left, top, left + width * value / 2, top + canvas.getHeight() * 0.02f, paint);
        }
    };

    public PlayerOverlayView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // the keys leave touch mode: the whole screen gets no focus frame
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) setDefaultFocusHighlightEnabled(false);
        // The theme loads first, because the OSD style, the chosen bar and the sizes below all
        // read ThemeLoader.
        ThemeLoader.load(MainActivity.preferences.getString("pref_key_theme", null));
        isRightToLeft = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        is24HourClock = DateFormat.is24HourFormat(context);
        dragThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
        splash = new ProgressBar(0, 0, 1, 1, true);
        splash.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash));
        // Shown at once, held until stopSplash, then faded out.
        splash.setTimings(0, 1000, 500);
        setSplashStart(true);

        player = new PlaybackController();
        // The style is set before osd is built. Theme model 2 gets the InfoBar, any other model
        // the ClockBar.
        OsdRenderer.setBackgroundStyle(ThemeLoader.model);
        osd = ThemeLoader.model == 2 ? new InfoBar(player) : new ClockBar(player);
        channelsWindow = new ChannelsWindow(this);
        timeBar = new TimeBar(this, channelsWindow);
        // The timeline starts 0.41 right of leftInset, beside the list, and is 0.49 wide.
        timeBar.setBounds(leftInset + 0.41f, topInset, 0.49f, topPad);
        // The timeline reports the programme at its line, and showEpgInfo opens it.
        timeBar.setEventListener(entry -> epgEvent = entry);
        epgInfo = new EpgInfo(this, 0.5f, topInset, 0.45f, rowHeight + 4 * rowUnit + EpgInfo.panelWidth);
        // The shown state is read back from the preference that rows 2 and 3 of the channel menu
        // write.
        epgShown = MainActivity.preferences.getBoolean("pref_key_channels_list_show_epg", false);
        // The bar over playback is the nested variant, which draws its own progress bar.
        controlBar = new ControlBar(this, player, 0, 0.85f, 1, 0.1f, 6);
        controlBar.setItemSize(0.1f, 0.1f, new float[]{.01f, .01f, .01f, .01f});
        controlBar.setUp(controlBar, 1f);
        // As everywhere in this view, startAutoScroll(0) opens a widget and -1 closes it. The bar
        // begins closed until MENU or a tap.
        controlBar.startAutoScroll(-1);
        ChannelHelper.init();
        remote = new RemoteControlOverlay(this);
    }

    /**
     * The bar's width is given in units of the height: 1920 x 1080 gives 1.78.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The buttons from the left, the progress bar after them (widths in units of the height)
        controlBar.setBounds(0, 0.85f, (float) width / height, 0.1f);
    }

    /**
     * @return how far in pixels a touch may move and still count as a tap
     */
    public static float getDragThreshold() {
        return dragThreshold;
    }

    /** State 0: a menu's item was tapped; a channel menu's choice is then applied. */
    public void setState(int state) {
        // The media window and its menu take states 0 and 1 first, so a tap over them never
        // reaches the channel menu.
        if (onMediaState(state)) return;
        // Any other tap acts as OK in the PIN pad, the search or the playlists.
        if (state == 0 && channelMenu != null && topMenu() == channelMenu)
            applyChannelMenu();
        else if (state == 0)
            overlayKey(KeyEvent.KEYCODE_DPAD_CENTER);
        invalidate();
    }

    public void setSplashStart(boolean start) {
        // false only redraws; the splash keeps its state.
        if (start)
            splash.start();
        invalidate();
    }

    /**
     * @param progress the loading progress, 0 to 100
     * @param show whether the bar stays on screen after the splash
     */
    public void setLoadingProgress(float progress, boolean show) {
        splash.setProgress(progress);
        splash.setAlwaysShown(show);
        invalidate();
    }

    /**
     * The splash fades out when its current hold ends.
     */
    public void stopSplash() {
        splash.makePersistent();
        invalidate();
    }

    /**
     * Shows the title and text with the icon for ms milliseconds.
     */
    public void showOsdMessage(String title, String text, int icon, int ms) {
        // A new message replaces the one shown and restarts its time.
        message.icon = ThemeLoader.getIcon(icon);
        message.subTextValue = title;
        message.subSize = ThemeLoader.windowTitle;
        message.labelText = text;
        message.labelSize = ThemeLoader.windowItem;
        message.backgroundColor = ThemeLoader.windowBg;
        // One row high, a row above the bottom inset: y = 1 - 0.05 - 0.0625 = 0.8875 of the
        // height.
        message.setFractions(leftInset, 1 - topInset - rowUnit, topPad, rowUnit);
        message.rebuild();
        // The message is drawn while the clock is before messageEnd, so ms of 0 shows nothing.
        messageEnd = System.currentTimeMillis() + ms;
        invalidate();
    }

    public void dismissStatus() {
        // 0 is always in the past, so the next frame drops the message.
        messageEnd = 0;
        invalidate();
    }

    // What the updater publishes
    public ArrayList<Channel> publishedChannels;
    public ArrayList<Account> publishedPlaylists;
    public boolean publishedShowProgress;
    public boolean publishedEpgChannelsOnly;
    public ArrayList<Channel> vodChannels;
    public ArrayList<Boolean> selectedPlaylists;

    /**
     * The updater calls this with its latest load. The lists are kept for reloadChannels, the
     * search and the menus.
     */
    public void onChannelsLoaded(ArrayList<Channel> channels, ArrayList<Account> playlists, boolean showProgress, boolean epgChannelsOnly) {
        this.publishedChannels = channels;
        this.publishedPlaylists = playlists;
        this.publishedShowProgress = showProgress;
        this.publishedEpgChannelsOnly = epgChannelsOnly;
        // The playlists go in before the channels, as in saveSelectedPlaylists.
        channelsWindow.setPlaylists(playlists);
        channelsWindow.setChannels(channels);
        orderChanged = false; // a load drops the moves not saved
        // The OSD picks its programme item from the new channels.
        osd.selectEpgItem(channels);
        invalidate();
    }
    public void setChannelsVOD(ArrayList<Channel> channels) {
        this.vodChannels = channels;
    }
    /**
     * Rebuilds the list from the last published channels without a new load.
     */
    public void reloadChannels() {
        channelsWindow.setChannels(publishedChannels);
        invalidate();
    }
    public void exitActivity() {
        ((Activity) getContext()).finish();
    }
    public boolean isSettingsOpen() {
        // isAdded is false once BACK has taken the fragment off, so the screen can open again.
        return settings != null && settings.isAdded();
    }
    /** The playlists checked are kept as the playlists' visible flag; the list shows their channels. */
    public boolean saveSelectedPlaylists(ArrayList<Boolean> checked) {
        this.selectedPlaylists = checked;
        // the updater's own connection: it calls this only while idle
        for (int i = 0; i < checked.size() && i < publishedPlaylists.size(); i++) {
            // The loop stops at the shorter of the two lists, so a check beyond the playlists is
            // ignored.
            publishedPlaylists.get(i).visible = checked.get(i);
            PlaylistUpdater.playlistDatabase.updatePlaylist(publishedPlaylists.get(i));
        }
        channelsWindow.setPlaylists(publishedPlaylists);
        reloadChannels();
        // Returns true in every case, so togglePlaylist keeps the check.
        return true;
    }
    /** What the settings changed: the channel list's view (groups as folders) is rebuilt at once. */
    public void applyPreferences(boolean channelViewChanged, boolean clockChanged) {
        // clockChanged is not read.
        if (channelViewChanged) reloadChannels();
    }

    public void playChannel(Channel channel) {
        // null does nothing; resumePlayback passes it when no channel has played yet.
        if (channel == null) return;
        // a locked channel, or one in a locked group, asks for the PIN; the one playing goes on
        if (ChannelHelper.isLocked(channel) && !channel.isSameChannel(playingChannel)) {
            askPin(1, channel);
            return;
        }
        // Marked watched, which the adaptive sorting reads.
        ChannelHelper.setWatched(channel);
        if (searchOverlay != null && searchOverlay.isScrollActive()) {
            // a match chosen in the search: the search and the list close
            searchOverlay.startAutoScroll(-1);
            channelsWindow.startAutoScroll(-1);
        }
        // The channel becomes the playing one before prepare, so the lock check above lets it
        // through next time.
        playingChannel = channel;
        player.prepare(channel);
        osd.setEpgItem(channel);
        osd.setDisplayMode(3, 0);
        invalidate();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void playNext() {
        // Step 1 is the next channel; onUpKey steps -1.
        playChannel(channelsWindow.getNeighbour(playingChannel, 1));
    }

    /** OK on playback: pauses or resumes what plays, or plays the last channel again. */
    public void handleOk() {
        // A paused or stopped player goes to resumePlayback.
        if (player.isPlaying() && !player.isPaused())
            player.setPaused(true);
        else
            resumePlayback();
        invalidate();
    }

    public void resumePlayback() {
        if (player.isPlaying())
            player.setPaused(false);
        else
            playChannel(playingChannel);
    }

    public void toggleMute() {
        player.setMuted(!player.isMuted());
        showVolume();
    }

    private void showVolume() {
        // The volume shows for 2000 ms. Muted also raises the flag that draw paints in the warning
        // colour.
        volumeBar.startWithValue(player.getVolume(), 2000);
        if (player.isMuted())
            volumeBar.setVisibleFor(true, 2000);
        invalidate();
    }

    /** The control bar's update button: the playlists and EPG are updated, with the notice. */
    public void setOsdBusy(boolean busy) {
        // Only the end of the busy state reloads; true does nothing here.
        if (!busy && updater != null)
            updater.requestReload(true, true, false, false);
    }

    public void confirmExit(boolean force) {
        // force skips the confirmation.
        if (force) {
            exitActivity();
            return;
        }
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.text_confirm_exit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitActivity();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The settings screen over the main view; BACK leaves it, and this view has the keys again. */
    public void openSettings(boolean fromMenu, boolean restart) {
        // Only one settings screen opens at a time.
        if (isSettingsOpen()) return;
        final FragmentManager fragments = ((Activity) getContext()).getFragmentManager();
        settings = new SettingsFragment();
        settings.setHost(updater);
        // The screen goes on the back stack, so BACK (onBackPressed pops it) closes the screen
        // before the activity.
        fragments.beginTransaction().add(android.R.id.content, settings).addToBackStack(null).commit();
        fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // The listener waits for an empty stack, then removes itself, so each opening
                // leaves no listener behind.
                if (fragments.getBackStackEntryCount() > 0) return;
                fragments.removeOnBackStackChangedListener(this);
                // The fragment had the focus; without this the keys would not come back here.
                requestFocus();
            }
        });
    }

    /** The control bar's source button: the channel list. */
    public void showSourceMenu() {
        // The control bar closes while the list shows.
        controlBar.startAutoScroll(-1);
        if (MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false))
            reloadChannels(); // the channels watched since come first
        // The list opens on the playing channel.
        channelsWindow.selectChannel(playingChannel);
        channelsWindow.startAutoScroll(0);
        invalidate();
    }

    /** The control bar's video options: aspect ratio, scale mode and the crop overlay. */
    public void showVideoOptions() {
        // Row 0 is no option (changeVideoOption subtracts one), so the selection is at least 1. A
        // rebuild keeps the row that was selected.
        int selected = optionsMenu != null ? Math.max(1, optionsMenu.getSelectedIndex()) : 1;
        optionsMenu = new OptionsMenu(this, 0.35f, 0.3f, 0.3f, rowHeight * 4);
        for (int i = 0; i < VIDEO_OPTION_NAMES.length; i++)
            optionsMenu.addOptionItem(VIDEO_OPTION_NAMES[i][videoOptions[i]]);
        optionsMenu.setSelectedIndex(selected);
        optionsMenu.startAutoScroll(0);
        invalidate();
    }

    /** Steps the selected video option and applies the three to the picture. */
    private void changeVideoOption(int step) {
        // Row 0 is no option and changes nothing.
        int option = optionsMenu.getSelectedIndex() - 1;
        if (option < 0) return;
        // Adding the length keeps a step back above zero: (0 - 1 + 3) % 3 = 2, so the values wrap
        // both ways.
        videoOptions[option] = (videoOptions[option] + step + VIDEO_OPTION_NAMES[option].length) % VIDEO_OPTION_NAMES[option].length;
        // A named aspect ratio is the picture's width to height; the scale modes trim more of it
        String aspect = PlaybackController.aspectRatioNames[videoOptions[0]];
        // With no picture size known yet, 16:9 is assumed.
        float source = player.videoHeight > 0 ? (float) player.videoWidth / player.videoHeight : 16f / 9;
        // A name like 4:3 gives its ratio. One without a colon keeps the picture's own, which
        // gives a crop of 1.
        float target = aspect.contains(":") ? Float.parseFloat(aspect.split(":")[0]) / Float.parseFloat(aspect.split(":")[1]) : source;
        // The second value is source / target: a 16:9 picture shown as 4:3 gives 1.78 / 1.33 =
        // 1.33. Scale mode 2 trims 5%, mode 3 trims 10%, and the others trim nothing.
        player.setCropParams(1, source / target, 0, 0, videoOptions[1] == 2 ? 0.05f : videoOptions[1] == 3 ? 0.1f : 0);
        // Only the third option's value 2 turns the overlay on.
        player.setOverlayActive(videoOptions[2] == 2);
        // The menu is rebuilt to show the new names.
        showVideoOptions();
    }

    public void hideNotification() {
        dismissStatus();
    }

    public void setActive(boolean active) {
        // Going inactive closes the top overlay; becoming active does nothing.
        if (!active) goBack();
    }

    public void switchState(int state, boolean animate) {
        setState(state);
    }

    public void applyState(int state, boolean animate) {
        setState(state);
    }

    /** The menu shown over the rest: the channel menu or the video options; null with none. */
    private ScrollWheel topMenu() {
        // The order is the stacking: the PIN pad over the search, over the playlists, over the
        // channel menu, over the video options.
        if (pinPad != null && pinPad.isScrollActive()) return pinPad;
        if (searchOverlay != null && searchOverlay.isScrollActive()) return searchOverlay;
        if (playlistsMenu != null && playlistsMenu.isScrollActive()) return playlistsMenu;
        if (channelMenu != null && channelMenu.isScrollActive()) return channelMenu;
        return optionsMenu != null && optionsMenu.isScrollActive() ? optionsMenu : null;
    }

    /** The channel menu of the list's selected channel. */
    private void showChannelMenu() {
        Channel channel = channelsWindow.getSelectedChannel();
        // Built anew each time, on the right half beside the list.
        channelMenu = new ListMenu(this, 0.5f, topInset, 0.45f, topPad);
        // a management mode's menu: its side list shown or not, the moved order to save
        boolean sideShown = channelsWindow.getMode() > 1 ? sideList() != null || channelsWindow.areGroupsShown() : epgShown;
        // The timeline's programme is offered only while the timeline shows.
        channelMenu.showChannelMenu(channel, channelsWindow.isFiltered(), channelsWindow.isFavoritesOnly(), channelsWindow.isShowingGroups(), channelsWindow.getViewType(), channelsWindow.getMode(), sideShown, publishedPlaylists != null && !publishedPlaylists.isEmpty(), epgVisible() ? timeBar.getSelectedEvent() : null, orderChanged);
        channelMenu.startAutoScroll(0);
    }

    /** The decoder a menu's decoder row chose, by its value as the settings keep it; null for the default. */
    private String decoderChoice(TouchWidget row) {
        // Index 0 is the default and gives null; the others are the resources of the values the
        // settings keep. The row's choices must come in this order.
        int[] values = {0, R.string.array_decoder_value_auto, R.string.array_decoder_value_native, R.string.array_decoder_value_hw, R.string.array_decoder_value_sw, R.string.array_decoder_value_hw_plus};
        int choice = values[((ChoiceItem) row).selectedIndex];
        return choice == 0 ? null : getContext().getString(choice);
    }

    /** OK in the channel menu: the selected row acts by its id. */
    private void applyChannelMenu() {
        switch (channelMenu.getSelectedId()) {
            case 19: // the decoder choice becomes the channel's own
                PlaybackController.putDecoderForChannel(channelMenu.getChannel(), decoderChoice(channelMenu.getSelectedItem()));
                break;
            case 2: // Show EPG in the normal list: the timeline beside it, kept across starts
            case 3: // Hide EPG; in the management modes (plMode 2-6) their side list
                // In the normal list (mode 1) the row controls the timeline; elsewhere it controls
                // the mode's side list.
                if (channelsWindow.getMode() == 1) {
                    epgShown = channelMenu.getSelectedId() == 2;
                    MainActivity.preferences.edit().putBoolean("pref_key_channels_list_show_epg", epgShown).apply();
                    // The timeline goes back to now.
                    timeBar.setOffset(0);
                } else
                    showSideList(channelMenu.getSelectedId() == 2);
                break;
            case 16: // the reminder of the timeline's programme, set or cancelled
                EpgEntry programme = timeBar.getSelectedEvent();
                // A scheduled reminder is cancelled; an unscheduled one is scheduled.
                EpgReminders.schedule(programme, channelMenu.getChannel(), !EpgReminders.isScheduled(programme, channelMenu.getChannel()));
                break;
            case 24: // the archive
                playArchive(channelMenu.getChannel());
                break;
            case 1: // the main menu: the list closes, the control bar shows
                channelsWindow.startAutoScroll(-1);
                onMenuKey(false);
                break;
            case 17:
                // The search covers only the visible playlists' channels. The last flag says
                // whether there are several playlists.
                searchOverlay = new SearchOverlay(this, leftInset, topInset, 0.5f, topPad, publishedChannels, checkedPlaylistNumbers(), channelsWindow.getMode(), publishedPlaylists != null && publishedPlaylists.size() > 1);
                break;
            case 13:
                // The choice's index is one below the view type: index 0 gives type 1.
                channelsWindow.setViewType(((ChoiceItem) channelMenu.getSelectedItem()).selectedIndex + 1);
                break;
            case 27: // offered, and drawn enabled, on a premium device only
                // On other devices the row does nothing. The preference becomes the opposite of
                // the check shown.
                if (MainActivity.isPremiumDevice())
                    MainActivity.preferences.edit().putBoolean("pref_key_preview", !((CheckboxItem) channelMenu.getSelectedItem()).isChecked()).apply();
                break;
            case 15:
                // Reloaded so the new order shows at once.
                MainActivity.preferences.edit().putBoolean("pref_key_channels_list_adaptive_sorting", !((CheckboxItem) channelMenu.getSelectedItem()).isChecked()).apply();
                reloadChannels();
                break;
            case 4:
                // The favourite flag flips, and the list reloads to show it.
                ChannelHelper.setFavorite(channelMenu.getChannel(), !channelMenu.getChannel().favorite);
                reloadChannels();
                break;
            case 11:
                channelsWindow.setFavoritesOnly(!channelsWindow.isFavoritesOnly());
                break;
            case 5:
                // The PIN pad in mode 2 locks or unlocks the channel once the PIN is right.
                askPin(2, channelMenu.getChannel());
                break;
            case 7:
                showPlaylists();
                break;
            case 6: // groups management: the group hidden from the normal list, or shown again
                ChannelHelper.setGroupHidden(channelMenu.getChannel(), !ChannelHelper.isGroupHidden(channelMenu.getChannel()));
                // The row index is kept across the reload, so the selection stays on the same
                // group.
                int groupRow = channelsWindow.getSelectedIndex();
                reloadChannels();
                channelsWindow.selectIndex(groupRow);
                break;
            case 18: // logos assign: the local logos folder's files, or the downloaded logos
                // The list reloads with the other logos. A side list shown in a mode the list has
                // since left is shown again for the current one.
                MainActivity.preferences.edit().putBoolean("pref_key_local_logos_assign_mode", !MainActivity.preferences.getBoolean("pref_key_local_logos_assign_mode", false)).apply();
                reloadChannels();
                if (sideList() == null && sideList != null)
                    showSideList(true);
                break;
            case 21: // EPG assign: the channel's EPG shift in hours
                // Index 10 is no shift: 8 gives -2 hours and 12 gives +2.
                ChannelHelper.setEpgShift(channelMenu.getChannel(), ((ChoiceItem) channelMenu.getSelectedItem()).selectedIndex - 10);
                // The programmes are matched again with the new shift.
                matchEpg(channelMenu.getChannel());
                break;
            case 25: // channels management: the order saved, which the next load reads back
                // The moved flag clears only when the save succeeded; after a failed save the menu
                // still offers it.
                if (ChannelOrder.saveChannelOrder(publishedChannels))
                    orderChanged = false;
                break;
            case 26: // channels management: sorted by name at the loads outside this mode
                MainActivity.preferences.edit().putBoolean("pref_key_channels_list_sort_by_name", !MainActivity.preferences.getBoolean("pref_key_channels_list_sort_by_name", false)).apply();
                break;
        }
        // Every row closes the menu. The search, PIN pad and playlists it opened stay, since they
        // are overlays of their own.
        channelMenu.startAutoScroll(-1);
    }

    /** The provider's account of the published playlists: one whose URL names a server and login. */
    private Account seriesAccount() {
        // Each playlist is loaded before its server URL is read. The first with a URL wins and
        // ends the loop; with none published the result is null.
        for (int i = 0; publishedPlaylists != null && i < publishedPlaylists.size(); i++) {
            publishedPlaylists.get(i).load();
            if (publishedPlaylists.get(i).serverUrl != null) return publishedPlaylists.get(i);
        }
        return null;
    }

    /** The media window in the channel list's place, with the series of the provider's account. */
    private void showMediaWindow() {
        Account account = seriesAccount();
        // Without a provider account the key does nothing.
        if (account == null) return;
        // Built once; later openings reuse it.
        if (pluginWindow == null) {
            pluginWindow = new PluginWindow(this);
            pluginWindow.setBounds(0, topInset, 0.4f, topPad);
        }
        Playlist plugin = pluginWindow.getPlugin();
        // A favourites-only wrap is looked through to the series under it.
        if (plugin instanceof WrappedPlugin) plugin = ((WrappedPlugin) plugin).unwrap();
        // the same account's series stay where they were left
        if (!(plugin instanceof SeriesPlaylist) || !((SeriesPlaylist) plugin).sameAccount(account))
            pluginWindow.setPlugin(new SeriesPlaylist(account, getContext().getString(R.string.osd_series_window_title)));
        channelsWindow.startAutoScroll(-1);
        pluginWindow.startAutoScroll(0);
    }

    /** A window's title row, centred. */
    private MenuItem windowTitle(int text) {
        MenuItem title = new MenuItem();
        title.labelText = getContext().getString(text);
        title.labelSize = ThemeLoader.windowTitle;
        title.backgroundColor = ThemeLoader.windowTitleBg;
        // 1 centres the text.
        title.textDirection = 1;
        return title;
    }

    /** The VOD playlists' items in the channel list's place. */
    private void showVodWindow() {
        // With no VOD items the list stays.
        if (vodChannels == null || vodChannels.isEmpty()) return;
        if (vodWindow == null) {
            vodWindow = new ChannelsWindow(this);
            vodWindow.setHeader(windowTitle(R.string.osd_vod_window_title));
        }
        // Refilled every time with the last published VOD items.
        vodWindow.setChannels(vodChannels);
        channelsWindow.startAutoScroll(-1);
        vodWindow.startAutoScroll(0);
    }

    private boolean isMediaMenuShown() {
        return mediaMenu != null && mediaMenu.isScrollActive();
    }

    private boolean isMediaWindowShown() {
        return pluginWindow != null && pluginWindow.isScrollActive();
    }

    private boolean isVodWindowShown() {
        return vodWindow != null && vodWindow.isScrollActive();
    }

    /** MENU in the media window: its menu for the selected item; in the VOD list, the item's menu. */
    private void showMediaMenu() {
        mediaMenu = new ListMenu(this, 0.5f, topInset, 0.45f, topPad);
        if (isVodWindowShown()) {
            Channel channel = vodWindow.getSelectedChannel();
            // the decoder is kept under the key the item plays with (see onMediaAction)
            if (channel == null || channel.group || mediaMenu.showVodMenu(PlaybackController.getItemKey(channel), channel.name) == 0) {
                // A group, an empty selection or a menu with no rows closes again at once.
                mediaMenu.startAutoScroll(-1);
                return;
            }
        } else {
            // name, id, type (1 playable), ...
            String[] item = pluginWindow.getPluginItems();
            // item is null with nothing selected. The id is passed only for a playable item (type
            // "1").
            String name = pluginWindow.getPluginName();
            mediaMenu.showMediaListMenu(item != null ? item[0] : null, item != null && "1".equals(item[2]) ? item[1] : null,
                    item != null && PluginUtils.isFlagged(name, item[1]), pluginWindow.isWrapped() || PluginUtils.countFlagged(name) > 0,
                    pluginWindow.isWrapped(), pluginWindow.getViewMode(), pluginWindow.isInfoSelected(),
                    pluginWindow.canSearch() && !pluginWindow.isWrapped(), false);
        }
        mediaMenu.startAutoScroll(0);
    }

    /** OK in the media window's menu: the selected row acts by its id. */
    private void applyMediaMenu() {
        // The row is read before the menu closes. The close comes first so that the dialog and
        // onMenuKey below no longer find the menu shown.
        TouchWidget row = mediaMenu.getSelectedItem();
        mediaMenu.startAutoScroll(-1);
        switch (mediaMenu.getSelectedId()) {
            case 1: // main menu: the window closes and the control bar shows
                // The windows close first, or onMenuKey would open their menu instead of the
                // control bar.
                if (pluginWindow != null) pluginWindow.startAutoScroll(-1);
                if (vodWindow != null) vodWindow.startAutoScroll(-1);
                onMenuKey(false);
                break;
            case 8: // show or hide the additional info
            case 9:
                pluginWindow.toggleInfo();
                break;
            case 14: // list or table
                // The view mode is the choice's index plus one, and it toggles only when the two
                // differ.
                if (((ChoiceItem) row).selectedIndex + 1 != pluginWindow.getViewMode()) pluginWindow.toggleViewMode();
                break;
            case 10: // add to or remove from favourites
                pluginWindow.toggleFlagged();
                break;
            case 12: // show all or only favourites
                pluginWindow.wrapPlugin();
                break;
            case 22:
                askSearchQuery();
                break;
            case 20: // the item's decoder
                // The decoder is kept under the key the menu was shown for.
                PlaybackController.putDecoderForUrl(mediaMenu.getDecoderKey(), decoderChoice(row));
                break;
        }
    }

    /** The media window's search: the typed query narrows its list. */
    private void askSearchQuery() {
        final EditText query = new EditText(getContext());
        query.setSingleLine(true);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.text_search)
                .setView(query)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pluginWindow.searchItems(query.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The field gets the focus, so a remote's keys type into it.
        query.requestFocus();
    }

    /**
     * A key over the media window, the VOD list or their menu: 1 up, 2 down, 5 left, 6 right (as
     * PluginWindow.handleAction takes them); false when none of them is shown.
     */
    private boolean onMediaKey(int key) {
        // The menu is checked first, because it is drawn over both windows.
        if (isMediaMenuShown()) {
            TouchWidget row = mediaMenu.getSelectedItem();
            if (key == 1) mediaMenu.selectPrevious();
            else if (key == 2) mediaMenu.selectNext();
            else if (row instanceof ChoiceItem && key == 5) ((ChoiceItem) row).previous();
            else if (row instanceof ChoiceItem && key == 6) ((ChoiceItem) row).next();
        } else if (isMediaWindowShown()) {
            pluginWindow.handleAction(key);
        } else if (isVodWindowShown()) {
            // RIGHT in the VOD list is taken and does nothing. LEFT goes up out of an open group.
            if (key == 1) vodWindow.selectPrevious();
            else if (key == 2) vodWindow.selectNext();
            else if (key == 5) vodWindow.leaveGroup();
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    /** OK over the media window, the VOD list or their menu: the row acts, the item plays or its folder opens. */
    private boolean onMediaAction() {
        if (isMediaMenuShown()) {
            applyMediaMenu();
        } else if (isMediaWindowShown()) {
            // a playable item is given back; a folder opens in the background
            TouchWidget item = pluginWindow.getSelectedMediaItem(true);
            // Only a playable item comes back as a MenuItem. Anything else leaves the window open.
            if (item instanceof MenuItem) {
                pluginWindow.startAutoScroll(-1);
                // Played as a bare channel: its label is the name and its sub-text the URL.
                Channel media = new Channel();
                media.name = ((MenuItem) item).labelText;
                media.url = ((MenuItem) item).subText;
                playChannel(media);
            }
        } else if (isVodWindowShown()) {
            // null when a folder was opened instead of an item.
            Channel channel = vodWindow.open();
            if (channel != null) {
                vodWindow.startAutoScroll(-1);
                // known by its URL and name, the key its text menu keeps the decoder under
                Channel media = new Channel(channel);
                media.urlSuffix = channel.name;
                playChannel(media);
            }
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    /** MENU over the media window or the VOD list: their menu, shown or closed. */
    private boolean onMediaMenuKey() {
        if (isMediaMenuShown())
            mediaMenu.startAutoScroll(-1);
        else if (isMediaWindowShown() || isVodWindowShown())
            showMediaMenu();
        else
            return false;
        invalidate();
        return true;
    }

    /** BACK: the media window's menu, an open VOD group, or the window closes; false when none is shown. */
    private boolean closeMedia() {
        if (isMediaMenuShown())
            mediaMenu.startAutoScroll(-1);
        else if (isMediaWindowShown())
            pluginWindow.startAutoScroll(-1);
        else if (isVodWindowShown()) {
            // At the top level leaveGroup is false, and the window closes.
            if (!vodWindow.leaveGroup()) vodWindow.startAutoScroll(-1);
        } else
            return false;
        invalidate();
        return true;
    }

    /** The numbers of the checked playlists, whose channels the search finds; null with none published. */
    private HashSet<Integer> checkedPlaylistNumbers() {
        // null tells the search that nothing is published. With none visible the set is empty.
        if (publishedPlaylists == null) return null;
        HashSet<Integer> numbers = new HashSet<>();
        for (Account playlist : publishedPlaylists) {
            if (playlist.visible) numbers.add(playlist.number);
        }
        return numbers;
    }

    /** The PIN pad, to play the channel (mode 1) or to lock or unlock it or its group (mode 2). */
    private void askPin(int mode, Channel channel) {
        // A new pad each time, so no digits carry over.
        pinPad = new PinPadMenu(this, 0.35f, 0.2f, 0.3f, rowHeight * 5);
        pinPad.setModeAndChannel(mode, channel);
        pinPad.startAutoScroll(0);
    }

    /** OK in the PIN pad: the focused key acts, or the PIN is checked; the right one goes on. */
    private void applyPin() {
        String pin = pinPad.getPin();
        // null while the PIN is still being typed; the focused key has already acted.
        if (pin == null) return;
        // The pad closes on a wrong PIN too. The message shows for 2 s and nothing else happens.
        pinPad.startAutoScroll(-1);
        if (!pin.equals(MainActivity.preferences.getString("pref_key_pin", ""))) {
            showOsdMessage(null, getContext().getString(R.string.text_wrong_pin), 2011, 2000);
            return;
        }
        // Recorded only on a right PIN.
        lastPinUnlockMillis = System.currentTimeMillis();
        Channel channel = pinPad.getChannel();
        if (pinPad.getMode() == 1) {
            playingChannel = channel; // the channel playing passes its lock
            playChannel(channel);
        } else {
            // Mode 2 flips the lock.
            ChannelHelper.setLocked(channel, !channel.locked);
        }
    }

    /** The published playlists, each with a check when the list shows its channels. */
    private void showPlaylists() {
        playlistsMenu = new AnchoredLayer(this, 0.5f, topInset, 0.45f, topPad);
        playlistsMenu.setHeader(windowTitle(R.string.osd_media_list_menu_window_select_playlists));
        ArrayList<TouchWidget> items = new ArrayList<>();
        for (Account playlist : publishedPlaylists) {
            CheckboxItem item = new CheckboxItem();
            item.labelText = playlist.name;
            item.labelSize = ThemeLoader.windowItem;
            // The checks start from the playlists' visible flags.
            item.setChecked(playlist.visible, false);
            items.add(item);
        }
        playlistsMenu.setItems(items);
        playlistsMenu.startAutoScroll(0);
    }

    /** OK on a playlist: its check changes and is applied, unless the updater is busy. */
    private void togglePlaylist() {
        CheckboxItem item = (CheckboxItem) playlistsMenu.getSelectedItem();
        if (item == null) return;
        // The check changes first so the gathered list includes it. With no updater, or when it
        // refuses, the check goes back.
        item.setChecked(!item.isChecked(), true);
        ArrayList<Boolean> checked = new ArrayList<>();
        // One Boolean per row, in the playlists' order, as saveSelectedPlaylists pairs them.
        for (TouchWidget each : playlistsMenu.getItems())
            checked.add(((CheckboxItem) each).isChecked());
        if (updater == null || !updater.saveSelectedPlaylists(checked))
            item.setChecked(!item.isChecked(), false);
    }

    /** A DPAD key or OK (KEYCODE_DPAD_CENTER) in the PIN pad, the search or the playlists, when one is on top. */
    private boolean overlayKey(int keyCode) {
        // MENU and other keys match none of these, but an overlay on top still takes them, so they
        // do nothing while it shows.
        boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP, down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT, right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        // topMenu() is compared, so only the overlay on top takes the key.
        if (pinPad != null && topMenu() == pinPad) {
            if (up || down) pinPad.moveVertically(down);
            else if (left || right) pinPad.moveHorizontally(right);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) applyPin();
        } else if (searchOverlay != null && topMenu() == searchOverlay) {
            // left goes to the letters or deletes the last one, right goes to the matches
            if (up) searchOverlay.scrollUp(false);
            else if (down) searchOverlay.scrollDown(false);
            else if (left) searchOverlay.moveLeft();
            else if (right) searchOverlay.moveRight();
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) searchOverlay.confirm();
        } else if (playlistsMenu != null && topMenu() == playlistsMenu) {
            if (up) playlistsMenu.selectPrevious();
            else if (down) playlistsMenu.selectNext();
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) togglePlaylist();
        } else
            return false;
        invalidate();
        return true;
    }

    /**
     * State 0 (a tapped row or item) acts as OK over the media window and its menu; state 1 (its
     * header's arrows or a swipe) shows the channel list in its place.
     */
    private boolean onMediaState(int state) {
        // This acts only with the window itself focused; with its menu open, state 1 does nothing
        // here.
        if (state == 1 && isMediaWindowShown() && !isMediaMenuShown()) {
            pluginWindow.startAutoScroll(-1);
            showSourceMenu();
            return true;
        }
        // State 0 over the window or its menu acts as OK. Everything else returns false, and
        // setState goes on.
        return state == 0 && (isMediaMenuShown() || isMediaWindowShown()) && onMediaAction();
    }

    /** With the preview on, a premium device plays the channel selected in the list, which stays open. */
    private void preview() {
        Channel channel = channelsWindow.getSelectedChannel();
        // Never a group or a locked channel, so a preview never asks for the PIN.
        if (channel != null && !channel.group && !ChannelHelper.isLocked(channel) && MainActivity.isPremiumDevice()
                && MainActivity.preferences.getBoolean("pref_key_preview", false))
            playChannel(channel);
    }

    /** The point lies on one of the on-screen remote's buttons. */
    private boolean onRemote(float x, float y) {
        for (TouchWidget button : remote.getItems()) {
            if (button.getBounds().contains(x, y)) return true;
        }
        return false;
    }

    /** The management mode's side list while the channel list shows in the mode it was shown in; else null. */
    private ScrollWheel sideList() {
        // Null as soon as the list closes or changes mode, so a side list of another mode is
        // neither drawn nor given keys.
        return sideList != null && sideMode == channelsWindow.getMode() && channelsWindow.isScrollActive() ? sideList : null;
    }

    /**
     * Show/Hide in a management mode: the EPG channels of the loaded sources (plMode 2) or the logo
     * files (3: the downloaded ones, 4: the local logos folder's) beside the list; the groups in the
     * list (5).
     */
    private void showSideList(boolean show) {
        int mode = channelsWindow.getMode();
        // Cleared first, so hiding, and the modes without a side list, leave none.
        sideList = null;
        sideFocus = false;
        // Mode 5 has no side list: Show/Hide shows or hides the groups in the list itself.
        if (mode == 5)
            channelsWindow.showGroups(show);
        if (!show || (mode != 2 && mode != 3 && mode != 4)) return;
        if (mode == 2) {
            EpgChannelList epgList = new EpgChannelList(this);
            epgList.loadChannels();
            sideList = epgList;
        } else {
            sideList = new ScrollWheel(this, 0, 0, 0, 0, ThemeLoader.windowBg, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
            // The file list and the rows stay index for index, because followSelection and the
            // assignment read a row's file by its index.
            logoFiles.clear();
            logoFiles.addAll(ChannelHelper.listLogos(mode == 4));
            ArrayList<TouchWidget> items = new ArrayList<>();
            for (File file : logoFiles) {
                MenuItem item = new MenuItem();
                item.iconPath = file.getPath();
                item.labelText = file.getName();
                item.labelSize = ThemeLoader.windowItem;
                items.add(item);
            }
            sideList.setItems(items);
        }
        // On the right half, where the channel menu opens.
        sideList.setBounds(0.5f, topInset, 0.45f, topPad);
        // Remembered, so sideList() drops the list when the mode changes.
        sideMode = mode;
        // The side list opens on what the channel already has.
        followSelection();
        sideList.startAutoScroll(0);
    }

    /** The side list selects what the list's selected channel has: its EPG channel or its logo. */
    private void followSelection() {
        Channel channel = channelsWindow.getSelectedChannel();
        if (sideList() == null || channel == null) return;
        if (sideMode == 2) {
            ((EpgChannelList) sideList).selectChannel(new EpgChannel(channel.nameKey, channel.epgId));
        } else {
            for (int i = 0; i < logoFiles.size(); i++) {
                // Files are matched by name. The last match wins, and with none the selection
                // stays.
                if (logoFiles.get(i).getName().equals(channel.logoFileName)) sideList.setSelectedIndex(i);
            }
        }
    }

    /** The channel's programmes anew, after its EPG channel or shift changed. */
    private void matchEpg(Channel channel) {
        // With no updater, or no match, the old programmes stay; the list reloads in both cases.
        Channel matched = updater != null ? updater.resolveChannel(channel) : null;
        if (matched != null) {
            channel.currentProgram = matched.currentProgram;
            channel.nextProgram = matched.nextProgram;
            channel.programStart = matched.programStart;
            channel.programEnd = matched.programEnd;
        }
        reloadChannels();
    }

    /**
     * The keys over the list in a management mode: RIGHT gives them to the side list, LEFT back;
     * there OK gives the list's selected channel the EPG channel or logo selected. In channels
     * management OK picks a channel up or puts it down, and UP and DOWN move the picked one.
     * @return false when the key acts as in the normal list
     */
    private boolean onListModeKey(int keyCode) {
        // The normal list (mode 1), a menu on top or a closed list leave the key to the normal
        // handling.
        if (topMenu() != null || !channelsWindow.isScrollActive() || channelsWindow.getMode() == 1) return false;
        ScrollWheel side = sideList();
        // -1 for up, 1 for down, 0 for any other key.
        int step = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        Channel channel = channelsWindow.getSelectedChannel();
        if (side != null && sideFocus) {
            if (step < 0)
                side.selectPrevious();
            else if (step > 0)
                side.selectNext();
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                sideFocus = false;
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && channel != null && !channel.group) {
                // Mode 2 assigns an EPG channel; modes 3 and 4 assign a logo file, by the side
                // row's index.
                EpgChannel epg = sideMode == 2 ? ((EpgChannelList) side).getSelectedChannel() : null;
                if (epg != null) {
                    ChannelHelper.assignEpg(channel, epg.getGroup(), epg.getName());
                    matchEpg(channel);
                } else if (sideMode != 2 && side.getSelectedIndex() >= 0 && ChannelHelper.assignLogo(channel, logoFiles.get(side.getSelectedIndex()))) {
                    reloadChannels();
                }
                // After either, the side list reselects what the channel now has.
                followSelection();
            }
        } else if (side != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            sideFocus = true;
        } else if (step != 0 && channelsWindow.movePicked(step)) {
            // In channels management a picked channel moved, so the order is marked for saving.
            orderChanged = true;
        } else if (step != 0 && side != null) {
            // With a side list shown, UP and DOWN move the list, and the side list follows.
            if (step < 0)
                channelsWindow.selectPrevious();
            else
                channelsWindow.selectNext();
            followSelection();
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER || channelsWindow.getMode() != 6 || !channelsWindow.pick()) {
            // Other keys, and OK outside mode 6 or when pick() refuses, act as in the normal list.
            return false;
        }
        invalidate();
        return true;
    }

    /** Up: the previous row of what is shown, or the previous channel. */
    public void onUpKey(boolean longPress, int repeat) {
        if (overlayKey(KeyEvent.KEYCODE_DPAD_UP)) return;
        if (onMediaKey(1)) return;
        if (closeEpgInfo()) return;
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_UP)) return;
        // With nothing shown, UP zaps to the previous channel; with the control bar shown it does
        // nothing.
        if (topMenu() != null)
            topMenu().selectPrevious();
        else if (channelsWindow.isScrollActive()) {
            channelsWindow.selectPrevious();
            // A preview plays each channel passed over, on a premium device with the preference
            // on.
            preview();
        } else if (!controlBar.isScrollActive())
            playChannel(channelsWindow.getNeighbour(playingChannel, -1));
        invalidate();
    }

    /** Down: the next row of what is shown, or the next channel. */
    public void onDownKey(boolean longPress, int repeat) {
        if (overlayKey(KeyEvent.KEYCODE_DPAD_DOWN)) return;
        if (onMediaKey(2)) return;
        if (closeEpgInfo()) return;
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_DOWN)) return;
        if (topMenu() != null)
            topMenu().selectNext();
        else if (channelsWindow.isScrollActive()) {
            channelsWindow.selectNext();
            preview();
        } else if (!controlBar.isScrollActive())
            playNext();
        invalidate();
    }

    /** Left: the previous option value or button, or out of the open group. */
    public void onLeftKey(int repeat, boolean longPress) {
        if (overlayKey(KeyEvent.KEYCODE_DPAD_LEFT)) return;
        if (onMediaKey(5)) return;
        // The info closes, an archive seeks, or the timeline steps; the first that takes the key
        // ends here.
        if (closeEpgInfo() || seekArchive(2, longPress) || stepTimeline(-1)) return;
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_LEFT)) return;
        // A list with columns moves among them first, and the preview follows.
        if (topMenu() == null && channelsWindow.isScrollActive() && channelsWindow.selectColumn(false))
            preview();
        else if (topMenu() == channelMenu && channelMenu != null && channelMenu.getSelectedItem() instanceof ChoiceItem)
            ((ChoiceItem) channelMenu.getSelectedItem()).previous();
        else if (topMenu() == optionsMenu && optionsMenu != null)
            changeVideoOption(-1);
        else if (channelsWindow.isScrollActive()) {
            // at the normal list's top, the VOD list
            if (!channelsWindow.leaveGroup() && channelsWindow.getMode() == 1) showVodWindow();
        }
        else if (controlBar.isScrollActive())
            controlBar.selectPrevious();
        invalidate();
    }

    /** Right: the next option value or button. */
    public void onRightKey(int repeat, boolean longPress) {
        if (overlayKey(KeyEvent.KEYCODE_DPAD_RIGHT)) return;
        if (onMediaKey(6)) return;
        // Right seeks forward (1); left seeks back (2).
        if (closeEpgInfo() || seekArchive(1, longPress) || stepTimeline(1)) return;
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_RIGHT)) return;
        // Past the columns, RIGHT in the normal list opens the media window.
        if (topMenu() == null && channelsWindow.isScrollActive() && channelsWindow.selectColumn(true))
            preview();
        else if (topMenu() == channelMenu && channelMenu != null && channelMenu.getSelectedItem() instanceof ChoiceItem)
            ((ChoiceItem) channelMenu.getSelectedItem()).next();
        else if (topMenu() == optionsMenu && optionsMenu != null)
            changeVideoOption(1);
        else if (channelsWindow.isScrollActive() && channelsWindow.getMode() == 1)
            showMediaWindow();
        else if (controlBar.isScrollActive())
            controlBar.selectNext();
        invalidate();
    }

    /** OK: the selected button or row, or the channel list. */
    public void onOkKey(int repeat) {
        if (overlayKey(KeyEvent.KEYCODE_DPAD_CENTER)) return;
        if (onMediaAction()) return;
        // OK first closes an open programme info, or opens the one the timeline has moved to.
        if (closeEpgInfo() || showEpgInfo()) return;
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_CENTER)) return;
        if (topMenu() == channelMenu && channelMenu != null) {
            applyChannelMenu();
        } else if (topMenu() == optionsMenu && optionsMenu != null) {
            optionsMenu.startAutoScroll(-1);
        } else if (controlBar.isScrollActive()) {
            tap(controlBar.getSelectedItem());
        } else if (channelsWindow.isScrollActive()) {
            Channel channel = channelsWindow.open();
            // A held OK (repeat above 0) plays only with autoPlay on; otherwise it only opens. A
            // folder returns null.
            if (channel != null && (repeat == 0 || autoPlay)) {
                channelsWindow.startAutoScroll(-1);
                playChannel(channel);
            }
        } else {
            // With nothing shown, OK opens the list.
            showSourceMenu();
        }
        invalidate();
    }

    /** Menu: the channel menu over the list, or the control bar shown or hidden. */
    public void onMenuKey(boolean longPress) {
        if (overlayKey(KeyEvent.KEYCODE_MENU)) return;
        if (onMediaMenuKey()) return;
        if (closeEpgInfo()) return;
        // The channel menu needs the list shown with no menu over it.
        if (channelsWindow.isScrollActive() && topMenu() == null) {
            showChannelMenu();
        } else if (controlBar.isScrollActive()) {
            controlBar.startAutoScroll(-1);
        } else {
            channelsWindow.startAutoScroll(-1);
            // A bar with no button selected starts on the first.
            if (controlBar.getSelectedIndex() < 0) controlBar.setSelectedIndex(0);
            controlBar.startAutoScroll(0);
        }
        invalidate();
    }

    public void goBack() {
        closeTop();
    }

    /** Closes the overlay on top; false when none is shown. */
    private boolean closeTop() {
        // The media windows close before the programme info, the menus, the bar and the list.
        if (closeMedia()) return true;
        if (closeEpgInfo()) return true;
        if (topMenu() != null)
            topMenu().startAutoScroll(-1);
        else if (controlBar.isScrollActive())
            controlBar.startAutoScroll(-1);
        else if (channelsWindow.isScrollActive()) {
            // In an open group BACK goes up a level; at the top the list closes.
            if (!channelsWindow.leaveGroup()) channelsWindow.startAutoScroll(-1);
        } else
            return false;
        invalidate();
        return true;
    }

    /** The timeline shows: the EPG is shown beside the normal list (not its table), and the list is. */
    private boolean epgVisible() {
        // View type 3 is the table, which has no timeline.
        return epgShown && channelsWindow.getMode() == 1 && channelsWindow.getViewType() != 3 && channelsWindow.isScrollActive();
    }

    /** Left or right beside the list with the timeline: its selected programme steps back or on. */
    private boolean stepTimeline(int step) {
        // Only with nothing over the list.
        if (topMenu() != null || !epgVisible()) return false;
        timeBar.setOffset(step);
        invalidate();
        return true;
    }

    /** OK beside the list on a programme the timeline has moved to: that programme's info. */
    private boolean showEpgInfo() {
        // Only once the timeline has moved off now and reported a programme.
        if (topMenu() != null || !epgVisible() || !timeBar.isTimeShifted() || epgEvent == null) return false;
        epgInfo.showEvent(epgEvent, channelsWindow.getSelectedChannel());
        epgInfo.startAutoScroll(0);
        invalidate();
        return true;
    }

    /** Closes the programme's info; false when it does not show. */
    private boolean closeEpgInfo() {
        if (!epgInfo.isScrollActive()) return false;
        epgInfo.startAutoScroll(-1);
        invalidate();
        return true;
    }

    /**
     * The archive row: a channel that plays from its archive goes back to live; another plays the
     * timeline's programme (with the timeline hidden, the one now on) from its start.
     */
    private void playArchive(Channel channel) {
        EpgEntry programme = epgVisible() ? timeBar.getSelectedEvent() : channel.currentProgram;
        // A channel already in its archive (catchupStart not 0), a missing programme, or a URL
        // that cannot be set goes back to live.
        if (channel.catchupStart != 0 || programme == null || !StreamResolver.setStreamUrl(channel, 0, programme.startTime, programme.stop))
            StreamResolver.resetStreamUrl(channel);
        // The programmes are matched to the archive's start, or to now when live.
        ChannelStore.matchAt(channel, channel.catchupStart != 0 ? channel.catchupStart : System.currentTimeMillis());
        // The list closes before playing.
        channelsWindow.startAutoScroll(-1);
        playChannel(channel);
    }

    /**
     * Left (2) or right (1) with nothing shown while an archive programme plays: the time offset,
     * applied two seconds after the last press.
     */
    private boolean seekArchive(int direction, boolean fast) {
        // Only while the archive plays and nothing is shown.
        if (playingChannel == null || playingChannel.catchupStart == 0 || topMenu() != null || channelsWindow.isScrollActive() || controlBar.isScrollActive())
            return false;
        // One control gathers the presses until it is applied.
        if (timeOffset == null) timeOffset = new TimeOffsetControl();
        timeOffset.seek(playingChannel, direction, fast);
        invalidate();
        return true;
    }

    /** Each frame: the timeline beside the list, the programme's info, the archive's time offset, the reminders. */
    private void drawEpg(Canvas canvas) {
        // With the timeline the list's rows start under its ruler, beside its rows.
        boolean timeline = epgShown && channelsWindow.getMode() == 1 && channelsWindow.getViewType() != 3;
        // The bounds change only when the timeline comes or goes.
        if (timeline != listUnderRuler) {
            listUnderRuler = timeline;
            // The list's rows move down one rowHeight and shrink by as much: they start 0.05 +
            // 0.0625 = 0.1125 from the top.
            channelsWindow.setBounds(leftInset, timeline ? topInset + rowHeight : topInset, 0.4f, timeline ? topPad - rowHeight : topPad);
        }
        if (epgVisible()) {
            // A new item list from the list (a reload or a new group) sets the timeline's channels
            // again and puts it back at now.
            if (epgRows != channelsWindow.getItems()) {
                epgRows = channelsWindow.getItems();
                timeBar.setChannels(channelsWindow.getRows());
                timeBar.setItemHeight(rowUnit * (channelsWindow.getViewType() == 2 ? 2 : 1)); // as the list's rows
                timeBar.setOffset(0);
            }
            // The timeline follows the list's selection and scroll every frame.
            if (timeBar.getSelectedIndex() != channelsWindow.getSelectedIndex())
                timeBar.setSelectedIndex(channelsWindow.getSelectedIndex());
            timeBar.setScrollOffset(channelsWindow.getScrollOffset());
            timeBar.draw(canvas);
        }
        epgInfo.draw(canvas);

        if (timeOffset != null) {
            if (timeOffset.consumePending())
                osd.setDisplayMode(2, 0);
            ColorFill.applyColor(ThemeLoader.windowBg, 1f, epgPaint);
            // A background cell from 40% to 60% of the width, one row high, under the offset's
            // text.
            canvas.drawRect(canvas.getWidth() * 0.4f, canvas.getHeight() * topInset, canvas.getWidth() * 0.6f, canvas.getHeight() * (topInset + rowUnit), epgPaint);
            timeOffset.setBounds(0.4f, topInset, 0.2f, rowUnit);
            timeOffset.setAlignment(1);
            timeOffset.draw(canvas);
            // Applied at the first frame 2 s after the last press, then dropped: a press at 10.0 s
            // applies at the first frame after 12.0 s.
            if (System.currentTimeMillis() - timeOffset.lastChangeTime > 2000) {
                timeOffset.applyOffset(player);
                timeOffset = null;
            }
        }

        long now = System.currentTimeMillis();
        if (now >= nextReminderCheck) {
            // The reminders are looked at once a second, not every frame.
            nextReminderCheck = now + 1000;
            // Each begun reminder shows for 10 s; a second one in the same check replaces the
            // first.
            for (String[] begun : EpgReminders.takeBegun(now))
                showOsdMessage(begun[1], getContext().getString(R.string.text_programme_begins, begun[0]), 2006, 10000);
        }
    }

    /** A key press or a touch's tap on the widget: the next frame handles it as a tap. */
    private void tap(TouchWidget widget) {
        if (widget == null) return;
        RectF bounds = widget.getBounds();
        // Down and up at the centre with no drag, so the widget takes it as a tap on the next
        // frame.
        TouchInputState.setDownPoint(bounds.centerX(), bounds.centerY());
        TouchInputState.setUpPoint(bounds.centerX(), bounds.centerY());
        TouchInputState.setDragDistance(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // digits for the PIN pad, letters and digits for the search
        char typed = keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? (char) ('0' + keyCode - KeyEvent.KEYCODE_0)
                : keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z ? (char) ('A' + keyCode - KeyEvent.KEYCODE_A)
                : keyCode == KeyEvent.KEYCODE_SPACE ? ' ' : 0;
        // DEL gives -1 to the pad; only digits and DEL are taken there.
        if (pinPad != null && topMenu() == pinPad && (Character.isDigit(typed) || keyCode == KeyEvent.KEYCODE_DEL)) {
            pinPad.selectKey(keyCode == KeyEvent.KEYCODE_DEL ? -1 : typed - '0');
            invalidate();
            return true;
        } else if (searchOverlay != null && topMenu() == searchOverlay && typed != 0) {
            searchOverlay.typeLetter(typed);
            invalidate();
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                onUpKey(event.isLongPress(), event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                onDownKey(event.isLongPress(), event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onLeftKey(event.getRepeatCount(), event.isLongPress());
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onRightKey(event.getRepeatCount(), event.isLongPress());
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // ENTER acts as the remote's OK.
            case KeyEvent.KEYCODE_ENTER:
                onOkKey(event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_MENU:
                onMenuKey(event.isLongPress());
                return true;
            case KeyEvent.KEYCODE_BACK:
                // With nothing to close, the key is left to the activity's onBackPressed.
                return closeTop() || super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
                player.volumeUp();
                showVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                player.volumeDown();
                showVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                toggleMute();
                return true;
        }
        // Other keys keep the View's own handling.
        return super.onKeyDown(keyCode, event);
    }

    /** A touch goes to the overlays as TouchInputState's points; a tap on no overlay shows the control bar. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears what the last one left.
                TouchInputState.reset();
                TouchInputState.setPointerCount(event.getPointerCount());
                TouchInputState.setStartPoint(event.getX(), event.getY());
                TouchInputState.setDownPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                TouchInputState.setMovePoint(event.getX(), event.getY());
                // The drag is the larger of the two axes' distances from the start: 30 px across
                // and 10 down gives 30.
                TouchInputState.setDragDistance(Math.max(Math.abs(event.getX() - TouchInputState.getStartX()), Math.abs(event.getY() - TouchInputState.getStartY())));
                break;
            case MotionEvent.ACTION_UP:
                TouchInputState.setPointerCount(0);
                TouchInputState.setUpPoint(event.getX(), event.getY());
                // A tap on no overlay and off the remote opens the control bar.
                if (!controlBar.isScrollActive() && !channelsWindow.isScrollActive() && topMenu() == null && !isMediaWindowShown() && !isVodWindowShown() && !onRemote(event.getX(), event.getY()))
                    onMenuKey(false);
                break;
        }
        // Every touch is taken and redrawn.
        invalidate();
        return true;
    }

    /**
     * The order below is the stacking, with the last drawn on top; the widgets read the touch
     * state as they draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The remote's place is left to it by the overlays drawn before it
        remote.drawOverlay(canvas);
        // The video shows through while something plays
        if (!player.isPlaying())
            canvas.drawColor(0xFF000000);
        // The OSD lies under every window.
        osd.draw(canvas);
        channelsWindow.draw(canvas);
        drawEpg(canvas);
        if (sideList() != null)
            sideList().draw(canvas);
        if (channelMenu != null)
            channelMenu.draw(canvas);
        if (pluginWindow != null)
            pluginWindow.draw(canvas);
        if (vodWindow != null)
            vodWindow.draw(canvas);
        if (mediaMenu != null)
            mediaMenu.draw(canvas);
        if (searchOverlay != null)
            searchOverlay.draw(canvas);
        if (playlistsMenu != null)
            playlistsMenu.draw(canvas);
        if (pinPad != null)
            pinPad.draw(canvas);
        // The control bar draws with the OSD over the windows, and the video options go above it.
        controlBar.drawOverlay(canvas, osd);
        if (optionsMenu != null)
            optionsMenu.draw(canvas);
        volumeBar.draw(canvas);
        // A chosen channel buffering: a pie of the player's buffer percent
        buffering.setProgress(player.isPlaying() && !player.isPrepared() ? player.getBufferPercent() / 100f : -1);
        // The progress is -1 while nothing buffers, and 40 percent gives 0.4. The pie is 0.1 of
        // the height, with its left edge set to centre it on the width: 1920 x 1080 gives 0.5 -
        // 0.028 = 0.472.
        buffering.setFractions(0.5f - 0.05f * canvas.getHeight() / canvas.getWidth(), 0.45f, 0.1f);
        buffering.draw(canvas);
        // A tap is handled by the frame after it
        if (TouchInputState.getUpX() >= 0) {
            TouchInputState.reset();
            TouchInputState.setStartPoint(-1, -1);
        }
        // The remote handles a tap on it after the others, and a key it presses keeps its tap
        remote.draw(canvas);
        // A tap that still lies on the remote's buttons is cleared after the remote drew.
        if (onRemote(TouchInputState.getUpX(), TouchInputState.getUpY())) {
            TouchInputState.reset();
            TouchInputState.setStartPoint(-1, -1);
        }
        // The splash is drawn over everything but the message.
        splash.drawDefault(canvas);
        // After the splash the bar is drawn on its own, where setLoadingProgress keeps it shown.
        if (splash.isFinished())
            splash.drawBar(canvas, 1f);
        boolean messageShown = System.currentTimeMillis() < messageEnd;
        if (messageShown)
            message.draw(canvas, null);
        // A new frame is always requested, because the timed overlays, the archive offset and the
        // reminders run on the frames.
        postInvalidateOnAnimation();
    }
}
