package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewConfiguration;

import com.hypespp.po.R;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.overlay.ProgressBar;
import com.valsano.perfectplayer.ui.widget.MenuItem;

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

    private final ProgressBar splash;
    private final MenuItem message = new MenuItem();
    private long messageEnd = 0;
    private int state = 0;

    public PlayerOverlayView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        ThemeLoader.load(MainActivity.preferences.getString("pref_key_theme", null));
        isRightToLeft = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        is24HourClock = DateFormat.is24HourFormat(context);
        dragThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
        splash = new ProgressBar(0, 0, 1, 1, true);
        splash.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash));
        // Shown at once, held until stopSplash, then faded out.
        splash.setTimings(0, 1000, 500);
        setSplashStart(true);
    }

    /**
     * @return how far in pixels a touch may move and still count as a tap
     */
    public static float getDragThreshold() {
        return dragThreshold;
    }

    public void setState(int state) {
        this.state = state;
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
    public boolean loadingEnabled;
    public boolean networkAvailable;

    public void onChannelsLoaded(ArrayList<Channel> channels, ArrayList<Account> playlists, boolean showProgress, boolean epgChannelsOnly) {
        this.publishedChannels = channels;
        this.publishedPlaylists = playlists;
        this.publishedShowProgress = showProgress;
        this.publishedEpgChannelsOnly = epgChannelsOnly;
    }
    public void setChannelsVOD(ArrayList<Channel> channels) {
        this.vodChannels = channels;
    }
    public void reloadChannels() {
        invalidate();
    }
    public void exitActivity() {
        ((Activity) getContext()).finish();
    }
    public boolean isSettingsOpen() {
        return false; // the settings screen comes with a later issue
    }
    public boolean saveSelectedPlaylists(ArrayList<Boolean> checked) {
        this.selectedPlaylists = checked;
        return true;
    }
    public void applyPreferences(boolean loadingEnabled, boolean networkAvailable) {
        this.loadingEnabled = loadingEnabled;
        this.networkAvailable = networkAvailable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000);
        splash.drawDefault(canvas);
        // After the splash the bar is drawn on its own, where setLoadingProgress keeps it shown.
        if (splash.isFinished())
            splash.drawBar(canvas, 1f);
        boolean messageShown = System.currentTimeMillis() < messageEnd;
        if (messageShown)
            message.draw(canvas, null);
        if (!splash.isFinished() || messageShown)
            postInvalidateOnAnimation();
    }
}
