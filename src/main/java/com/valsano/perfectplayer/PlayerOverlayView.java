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

import com.hypespp.po.R;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.channel.ChannelOrder;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.epg.EpgChannel;
import com.valsano.perfectplayer.overlay.ChannelMenu;
import com.valsano.perfectplayer.overlay.ChannelMenu2;
import com.valsano.perfectplayer.overlay.ChannelsWindow;
import com.valsano.perfectplayer.overlay.ControlBar;
import com.valsano.perfectplayer.overlay.OptionsMenu;
import com.valsano.perfectplayer.overlay.OsdRenderer;
import com.valsano.perfectplayer.overlay.ProgressBar;
import com.valsano.perfectplayer.overlay.TimedOverlay;
import com.valsano.perfectplayer.overlay.infobar.ClockBar;
import com.valsano.perfectplayer.overlay.infobar.InfoBar;
import com.valsano.perfectplayer.settings.SettingsFragment;
import com.valsano.perfectplayer.ui.widget.ChoiceItem;
import com.valsano.perfectplayer.ui.widget.MenuItem;

import java.io.File;
import java.util.ArrayList;

public class PlayerOverlayView extends View {

    // Heights of a header row and of a list item, as fractions of the canvas height
    public static float rowHeight = 0.0625f;
    public static float rowUnit = 0.0625f;
    public static boolean isRightToLeft;
    public static boolean is24HourClock = true;
    // The UI sizes, and the index of the one in use
    public static float[] scaleFactors = {0.8f, 0.9f, 1f, 1.15f, 1.3f};
    public static int uiSizeLevel = 2;
    // The on-screen display keeps to leftInset and topInset from the edges, topPad wide (fractions)
    public static float leftInset = 0.05f;
    public static float topInset = 0.05f;
    public static float topPad = 0.9f;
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
    private ChannelMenu2 channelMenu = null;
    // The video options: indexes into the aspect ratio, scale mode and crop overlay names
    private static final String[][] VIDEO_OPTION_NAMES = {PlaybackController.aspectRatioNames, PlaybackController.scaleModeNames, PlaybackController.tristateNames};
    private final int[] videoOptions = new int[3];
    private Channel playingChannel = null;
    private boolean autoPlay = true;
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
            paint.setColor(ThemeLoader.listItemProgressBarBg);
            canvas.drawRect(left, top, left + width, top + canvas.getHeight() * 0.02f, paint);
            paint.setColor(visible ? ThemeLoader.windowItemWarning : ThemeLoader.listItemProgressBarFg);
            canvas.drawRect(left, top, left + width * value / 2, top + canvas.getHeight() * 0.02f, paint);
        }
    };

    public PlayerOverlayView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // the keys leave touch mode: the whole screen gets no focus frame
        if (android.os.Build.VERSION.SDK_INT >= 26) setDefaultFocusHighlightEnabled(false);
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
        OsdRenderer.setBackgroundStyle(ThemeLoader.model);
        osd = ThemeLoader.model == 2 ? new InfoBar(player) : new ClockBar(player);
        channelsWindow = new ChannelsWindow(this);
        // The bar over playback is the nested variant, which draws its own progress bar.
        controlBar = new ControlBar(this, player, 0, 0.85f, 1, 0.1f, 6);
        controlBar.setItemSize(0.1f, 0.1f, new float[]{.01f, .01f, .01f, .01f});
        controlBar.setUp(controlBar, 1f);
        controlBar.startAutoScroll(-1);
    }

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
        if (state == 0 && channelMenu != null && topMenu() == channelMenu)
            applyChannelMenu();
        invalidate();
    }

    public void setSplashStart(boolean start) {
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
        message.icon = ThemeLoader.getIcon(icon);
        message.subTextValue = title;
        message.subSize = ThemeLoader.windowTitle;
        message.labelText = text;
        message.labelSize = ThemeLoader.windowItem;
        message.backgroundColor = ThemeLoader.windowBg;
        message.setFractions(leftInset, 1 - topInset - rowUnit, topPad, rowUnit);
        message.onTap();
        messageEnd = System.currentTimeMillis() + ms;
        invalidate();
    }

    public void dismissStatus() {
        messageEnd = 0;
        invalidate();
    }

    // What the updater publishes; the channel list that shows it comes with the issue "Watching"
    public ArrayList<Channel> publishedChannels;
    public ArrayList<Account> publishedPlaylists;
    public boolean publishedShowProgress;
    public boolean publishedEpgChannelsOnly;
    public ArrayList<Channel> vodChannels;
    public ArrayList<Boolean> selectedPlaylists;

    public void onChannelsLoaded(ArrayList<Channel> channels, ArrayList<Account> playlists, boolean showProgress, boolean epgChannelsOnly) {
        this.publishedChannels = channels;
        this.publishedPlaylists = playlists;
        this.publishedShowProgress = showProgress;
        this.publishedEpgChannelsOnly = epgChannelsOnly;
        channelsWindow.setChannels(channels);
        orderChanged = false; // a load drops the moves not saved
        osd.selectEpgItem(channels);
        invalidate();
    }
    public void setChannelsVOD(ArrayList<Channel> channels) {
        this.vodChannels = channels;
    }
    public void reloadChannels() {
        channelsWindow.setChannels(publishedChannels);
        invalidate();
    }
    public void exitActivity() {
        ((Activity) getContext()).finish();
    }
    public boolean isSettingsOpen() {
        return settings != null && settings.isAdded();
    }
    public boolean saveSelectedPlaylists(ArrayList<Boolean> checked) {
        this.selectedPlaylists = checked;
        return true;
    }
    /** What the settings changed: the channel list's view (groups as folders) is rebuilt at once. */
    public void applyPreferences(boolean channelViewChanged, boolean clockChanged) {
        if (channelViewChanged) reloadChannels();
    }

    public void playChannel(Channel channel) {
        if (channel == null) return;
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
        playChannel(channelsWindow.getNeighbour(playingChannel, 1));
    }

    /** OK on playback: pauses or resumes what plays, or plays the last channel again. */
    public void handleOk() {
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
        volumeBar.startWithValue(player.getVolume(), 2000);
        if (player.isMuted())
            volumeBar.setVisibleFor(true, 2000);
        invalidate();
    }

    /** The control bar's update button: the playlists and EPG are updated, with the notice. */
    public void setOsdBusy(boolean busy) {
        if (!busy && updater != null)
            updater.requestReload(true, true, false, false);
    }

    public void confirmExit(boolean force) {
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
        if (isSettingsOpen()) return;
        final FragmentManager fragments = ((Activity) getContext()).getFragmentManager();
        settings = new SettingsFragment();
        settings.setHost(updater);
        fragments.beginTransaction().add(android.R.id.content, settings).addToBackStack(null).commit();
        fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (fragments.getBackStackEntryCount() > 0) return;
                fragments.removeOnBackStackChangedListener(this);
                requestFocus();
            }
        });
    }

    /** The control bar's source button: the channel list. */
    public void showSourceMenu() {
        controlBar.startAutoScroll(-1);
        channelsWindow.selectChannel(playingChannel);
        channelsWindow.startAutoScroll(0);
        invalidate();
    }

    /** The control bar's video options: aspect ratio, scale mode and the crop overlay. */
    public void showSettingsMenu() {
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
        int option = optionsMenu.getSelectedIndex() - 1;
        if (option < 0) return;
        videoOptions[option] = (videoOptions[option] + step + VIDEO_OPTION_NAMES[option].length) % VIDEO_OPTION_NAMES[option].length;
        // A named aspect ratio is the picture's width to height; the scale modes trim more of it
        String aspect = PlaybackController.aspectRatioNames[videoOptions[0]];
        float source = player.videoHeight > 0 ? (float) player.videoWidth / player.videoHeight : 16f / 9;
        float target = aspect.contains(":") ? Float.parseFloat(aspect.split(":")[0]) / Float.parseFloat(aspect.split(":")[1]) : source;
        player.setCropParams(1, source / target, 0, 0, videoOptions[1] == 2 ? 0.05f : videoOptions[1] == 3 ? 0.1f : 0);
        player.setOverlayActive(videoOptions[2] == 2);
        showSettingsMenu();
    }

    public void hideNotification() {
        dismissStatus();
    }

    public void setActive(boolean active) {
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
        if (channelMenu != null && channelMenu.isScrollActive()) return channelMenu;
        return optionsMenu != null && optionsMenu.isScrollActive() ? optionsMenu : null;
    }

    /** The channel menu of the list's selected channel. */
    private void showChannelMenu() {
        Channel channel = channelsWindow.getSelectedChannel();
        channelMenu = new ChannelMenu2(this, 0.5f, topInset, 0.45f, topPad);
        channelMenu.showChannelMenu(channel, false, false, channel != null && channel.group, 1, channelsWindow.getMode(), false, publishedPlaylists != null, null, false);
        if (channelsWindow.getMode() > 1) // a management mode's menu: its side list shown or not, the moved order to save
            channelMenu.showChannelMenu(channel, false, false, channel != null && channel.group, 1, channelsWindow.getMode(), sideList() != null || channelsWindow.areGroupsShown(), publishedPlaylists != null, null, orderChanged);
        channelMenu.startAutoScroll(0);
    }

    /** OK in the channel menu: the selected row acts by its id. */
    private void applyChannelMenu() {
        switch (channelMenu.clampScroll()) {
            case 19: // the decoder choice becomes the channel's own
                int[] values = {0, R.string.array_decoder_value_auto, R.string.array_decoder_value_native, R.string.array_decoder_value_hw, R.string.array_decoder_value_sw, R.string.array_decoder_value_hw_plus};
                int choice = values[((ChoiceItem) channelMenu.getSelectedItem()).selectedIndex];
                PlaybackController.putDecoderForChannel(channelMenu.resetScroll(), choice == 0 ? null : getContext().getString(choice));
                break;
            case 2: // Show/Hide the side list of the management modes (plMode 2-6)
            case 3:
                if (channelsWindow.getMode() > 1)
                    showSideList(channelMenu.clampScroll() == 2);
                break;
            case 6: // groups management: the group hidden from the normal list, or shown again
                ChannelHelper.setGroupHidden(channelMenu.resetScroll(), !ChannelHelper.isGroupHidden(channelMenu.resetScroll()));
                int groupRow = channelsWindow.getSelectedIndex();
                reloadChannels();
                channelsWindow.selectIndex(groupRow);
                break;
            case 18: // logos assign: the local logos folder's files, or the downloaded logos
                MainActivity.preferences.edit().putBoolean("pref_key_local_logos_assign_mode", !MainActivity.preferences.getBoolean("pref_key_local_logos_assign_mode", false)).apply();
                reloadChannels();
                if (sideList() == null && sideList != null)
                    showSideList(true);
                break;
            case 21: // EPG assign: the channel's EPG shift in hours
                ChannelHelper.setEpgShift(channelMenu.resetScroll(), ((ChoiceItem) channelMenu.getSelectedItem()).selectedIndex - 10);
                matchEpg(channelMenu.resetScroll());
                break;
            case 25: // channels management: the order saved, which the next load reads back
                if (ChannelOrder.saveChannelOrder(publishedChannels))
                    orderChanged = false;
                break;
            case 26: // channels management: sorted by name at the loads outside this mode
                MainActivity.preferences.edit().putBoolean("pref_key_channels_list_sort_by_name", !MainActivity.preferences.getBoolean("pref_key_channels_list_sort_by_name", false)).apply();
                break;
        }
        channelMenu.startAutoScroll(-1);
    }

    /** The management mode's side list while the channel list shows in the mode it was shown in; else null. */
    private ScrollWheel sideList() {
        return sideList != null && sideMode == channelsWindow.getMode() && channelsWindow.isScrollActive() ? sideList : null;
    }

    /**
     * Show/Hide in a management mode: the EPG channels of the loaded sources (plMode 2) or the logo
     * files (3: the downloaded ones, 4: the local logos folder's) beside the list; the groups in the
     * list (5).
     */
    private void showSideList(boolean show) {
        int mode = channelsWindow.getMode();
        sideList = null;
        sideFocus = false;
        if (mode == 5)
            channelsWindow.showGroups(show);
        if (!show || (mode != 2 && mode != 3 && mode != 4)) return;
        if (mode == 2) {
            ChannelMenu epgList = new ChannelMenu(this);
            epgList.loadChannels();
            sideList = epgList;
        } else {
            sideList = new ScrollWheel(this, 0, 0, 0, 0, ThemeLoader.windowBg, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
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
        sideList.setBounds(0.5f, topInset, 0.45f, topPad);
        sideMode = mode;
        followSelection();
        sideList.startAutoScroll(0);
    }

    /** The side list selects what the list's selected channel has: its EPG channel or its logo. */
    private void followSelection() {
        Channel channel = channelsWindow.getSelectedChannel();
        if (sideList() == null || channel == null) return;
        if (sideMode == 2) {
            ((ChannelMenu) sideList).selectChannel(new EpgChannel(channel.nameKey, channel.psFile));
        } else {
            for (int i = 0; i < logoFiles.size(); i++) {
                if (logoFiles.get(i).getName().equals(channel.logoFileName)) sideList.setSelectedIndex(i);
            }
        }
    }

    /** The channel's programmes anew, after its EPG channel or shift changed. */
    private void matchEpg(Channel channel) {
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
        if (topMenu() != null || !channelsWindow.isScrollActive() || channelsWindow.getMode() == 1) return false;
        ScrollWheel side = sideList();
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
                EpgChannel epg = sideMode == 2 ? ((ChannelMenu) side).getSelectedChannel() : null;
                if (epg != null) {
                    ChannelHelper.assignEpg(channel, epg.getGroup(), epg.getName());
                    matchEpg(channel);
                } else if (sideMode != 2 && side.getSelectedIndex() >= 0 && ChannelHelper.assignLogo(channel, logoFiles.get(side.getSelectedIndex()))) {
                    reloadChannels();
                }
                followSelection();
            }
        } else if (side != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            sideFocus = true;
        } else if (step != 0 && channelsWindow.movePicked(step)) {
            orderChanged = true;
        } else if (step != 0 && side != null) {
            if (step < 0)
                channelsWindow.selectPrevious();
            else
                channelsWindow.selectNext();
            followSelection();
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER || channelsWindow.getMode() != 6 || !channelsWindow.pick()) {
            return false;
        }
        invalidate();
        return true;
    }

    /** Up: the previous row of what is shown, or the previous channel. */
    public void onDirection(boolean longPress, int repeat) {
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_UP)) return;
        if (topMenu() != null)
            topMenu().selectPrevious();
        else if (channelsWindow.isScrollActive())
            channelsWindow.selectPrevious();
        else if (!controlBar.isScrollActive())
            playChannel(channelsWindow.getNeighbour(playingChannel, -1));
        invalidate();
    }

    /** Down: the next row of what is shown, or the next channel. */
    public void onForwardKey(boolean longPress, int repeat) {
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_DOWN)) return;
        if (topMenu() != null)
            topMenu().selectNext();
        else if (channelsWindow.isScrollActive())
            channelsWindow.selectNext();
        else if (!controlBar.isScrollActive())
            playNext();
        invalidate();
    }

    /** Left: the previous option value or button, or out of the open group. */
    public void onReverseKey(int repeat, boolean longPress) {
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_LEFT)) return;
        if (topMenu() == channelMenu && channelMenu != null && channelMenu.getSelectedItem() instanceof ChoiceItem)
            ((ChoiceItem) channelMenu.getSelectedItem()).previous();
        else if (topMenu() == optionsMenu && optionsMenu != null)
            changeVideoOption(-1);
        else if (channelsWindow.isScrollActive())
            channelsWindow.leaveGroup();
        else if (controlBar.isScrollActive())
            controlBar.selectPrevious();
        invalidate();
    }

    /** Right: the next option value or button. */
    public void onDpadEvent(int repeat, boolean longPress) {
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_RIGHT)) return;
        if (topMenu() == channelMenu && channelMenu != null && channelMenu.getSelectedItem() instanceof ChoiceItem)
            ((ChoiceItem) channelMenu.getSelectedItem()).next();
        else if (topMenu() == optionsMenu && optionsMenu != null)
            changeVideoOption(1);
        else if (controlBar.isScrollActive())
            controlBar.selectNext();
        invalidate();
    }

    /** OK: the selected button or row, or the channel list. */
    public void onKeyAction(int repeat) {
        if (onListModeKey(KeyEvent.KEYCODE_DPAD_CENTER)) return;
        if (topMenu() == channelMenu && channelMenu != null) {
            applyChannelMenu();
        } else if (topMenu() == optionsMenu && optionsMenu != null) {
            optionsMenu.startAutoScroll(-1);
        } else if (controlBar.isScrollActive()) {
            tap(controlBar.getSelectedItem());
        } else if (channelsWindow.isScrollActive()) {
            Channel channel = channelsWindow.open();
            if (channel != null && (repeat == 0 || autoPlay)) {
                channelsWindow.startAutoScroll(-1);
                playChannel(channel);
            }
        } else {
            showSourceMenu();
        }
        invalidate();
    }

    /** Menu: the channel menu over the list, or the control bar shown or hidden. */
    public void onMenuKey(boolean longPress) {
        if (channelsWindow.isScrollActive() && topMenu() == null) {
            showChannelMenu();
        } else if (controlBar.isScrollActive()) {
            controlBar.startAutoScroll(-1);
        } else {
            channelsWindow.startAutoScroll(-1);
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
        if (topMenu() != null)
            topMenu().startAutoScroll(-1);
        else if (controlBar.isScrollActive())
            controlBar.startAutoScroll(-1);
        else if (channelsWindow.isScrollActive()) {
            if (!channelsWindow.leaveGroup()) channelsWindow.startAutoScroll(-1);
        } else
            return false;
        invalidate();
        return true;
    }

    /** A key press or a touch's tap on the widget: the next frame handles it as a tap. */
    private void tap(TouchWidget widget) {
        if (widget == null) return;
        RectF bounds = widget.getBounds();
        TouchInputState.setSecondPoint(bounds.centerX(), bounds.centerY());
        TouchInputState.setThirdPoint(bounds.centerX(), bounds.centerY());
        TouchInputState.setSize(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                onDirection(event.isLongPress(), event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                onForwardKey(event.isLongPress(), event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onReverseKey(event.getRepeatCount(), event.isLongPress());
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onDpadEvent(event.getRepeatCount(), event.isLongPress());
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                onKeyAction(event.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_MENU:
                onMenuKey(event.isLongPress());
                return true;
            case KeyEvent.KEYCODE_BACK:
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
        return super.onKeyDown(keyCode, event);
    }

    /** A touch goes to the overlays as TouchInputState's points; a tap on no overlay shows the control bar. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                TouchInputState.reset();
                TouchInputState.setPointerCount(event.getPointerCount());
                TouchInputState.setFirstPoint(event.getX(), event.getY());
                TouchInputState.setSecondPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                TouchInputState.setFourthPoint(event.getX(), event.getY());
                TouchInputState.setSize(Math.max(Math.abs(event.getX() - TouchInputState.getFirstX()), Math.abs(event.getY() - TouchInputState.getFirstY())));
                break;
            case MotionEvent.ACTION_UP:
                TouchInputState.setPointerCount(0);
                TouchInputState.setThirdPoint(event.getX(), event.getY());
                if (!controlBar.isScrollActive() && !channelsWindow.isScrollActive() && topMenu() == null)
                    onMenuKey(false);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The video shows through while something plays
        if (!player.isPlaying())
            canvas.drawColor(0xFF000000);
        osd.draw(canvas);
        channelsWindow.draw(canvas);
        if (sideList() != null)
            sideList().draw(canvas);
        if (channelMenu != null)
            channelMenu.draw(canvas);
        controlBar.drawOverlay(canvas, osd);
        if (optionsMenu != null)
            optionsMenu.draw(canvas);
        volumeBar.draw(canvas);
        // A tap is handled by the frame after it
        if (TouchInputState.getThirdX() >= 0) {
            TouchInputState.reset();
            TouchInputState.setFirstPoint(-1, -1);
        }
        splash.drawDefault(canvas);
        // After the splash the bar is drawn on its own, where setLoadingProgress keeps it shown.
        if (splash.isFinished())
            splash.drawBar(canvas, 1f);
        boolean messageShown = System.currentTimeMillis() < messageEnd;
        if (messageShown)
            message.draw(canvas, null);
        postInvalidateOnAnimation();
    }
}
