package com.valsano.perfectplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;

import java.util.ArrayList;

public class PlayerOverlayView extends View {

    public PlayerOverlayView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // SKELETON (PlaylistUpdater's calls): to be written with issues 3, 5 and 6
    public void setSplashStart(boolean start) { }
    public void setLoadingProgress(float progress, boolean show) { }
    public void stopSplash() { }
    public void showOsdMessage(String title, String text, int icon, int ms) { }
    public void dismissStatus() { }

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
    }
}
