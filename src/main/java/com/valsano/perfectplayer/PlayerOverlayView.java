package com.valsano.perfectplayer;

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
    public void onChannelsLoaded(ArrayList<Channel> channels, ArrayList<Account> playlists, boolean showProgress, boolean epgChannelsOnly) { }
    public void setChannelsVOD(ArrayList<Channel> channels) { }
    public void reloadChannels() { }
    public void exitActivity() { }
    public boolean isSettingsOpen() { return false; }
    public boolean saveSelectedPlaylists(ArrayList<Boolean> checked) { return false; }
    public void applyPreferences(boolean loadingEnabled, boolean networkAvailable) { }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000);
    }
}
