package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.hypespp.po.R;
import com.valsano.billing.BillingStandIn;
import com.valsano.perfectplayer.settings.SettingsBackup;
import com.valsano.perfectplayer.settings.SettingsFragment;

/**
 * The one activity: a FrameLayout holding the video's SurfaceView under the overlay view, which
 * draws everything else and takes the keys.
 */
public class MainActivity extends Activity {

    /**
     * These are set in onCreate for the code outside the activity. instance is the latest activity
     * created.
     */
    public static MainActivity instance;
    public static Context appContext;
    public static SharedPreferences preferences;
    /**
     * created is true from the end of onCreate until onDestroy.
     */
    public static boolean created;
    public static boolean fullVersionUnlocked;
    public static boolean isFireTv;

    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private PlayerOverlayView overlayView;
    private PlaylistUpdater playlistUpdater;
    private InterstitialAd interstitialAd;
    // restartWithUrl's restart: the databases go with the updater
    private boolean restarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        isFireTv = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");

        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView);
        overlayView = new PlayerOverlayView(this);
        overlayView.player.setSurfaceView(surfaceView);
        root.addView(overlayView);
        setContentView(root);
        // The overlay has the keys from the start.
        overlayView.requestFocus();
        created = true;

        // The first start asks for the login, which starts the updater
        playlistUpdater = new PlaylistUpdater(overlayView, false);
        // The view gets the updater before it can start, whether the login dialog starts it or the
        // else branch does.
        overlayView.updater = playlistUpdater;
        if (preferences.getBoolean("mod_show_login", true)) {
            // Posted, so the dialog opens after onCreate has returned.
            new Handler(Looper.getMainLooper()).post(new LoginDialogRunnable(playlistUpdater));
        } else {
            playlistUpdater.start();
        }
    }

    @Override
    protected void onDestroy() {
        created = false;
        // A running updater deletes the databases itself once it stops. One that has already
        // stopped leaves the deletion to this branch.
        if (playlistUpdater.isAlive()) {
            playlistUpdater.requestDispose(restarting);
        } else if (restarting) {
            deleteDatabase("playlist.db");
            deleteDatabase("epg.db");
        }
        // The player is released before the activity's own teardown.
        overlayView.player.release();
        super.onDestroy();
    }

    /**
     * Starts the activity again with the settings of the backup file at url, or with the defaults
     * when url is null: the settings are replaced now; the playlists and EPG sources go with the
     * databases, which the updater deletes when it stops, and the new updater takes the file's in.
     */
    public void restartWithUrl(String url) {
        // The cleared editor is filled from the backup. A failed restore returns before commit, so
        // the old settings stay.
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (url != null && !SettingsBackup.restore(url, editor)) {
            Toast.makeText(this, R.string.text_failure, Toast.LENGTH_SHORT).show();
            return;
        }
        // commit writes the settings to disk before the restart, where apply would write them
        // later.
        editor.commit();
        // restarting tells onDestroy to drop the databases.
        restarting = true;
        // The settings screen closes before the activity is recreated.
        getFragmentManager().popBackStackImmediate();
        recreate();
    }

    /** Buys the full version from the store; unless it answers paid, this stays the free version. */
    public void unlockFullVersion() {
        BillingStandIn.purchase(this, "full_version", new BillingStandIn.Listener() {
            public void onPurchaseFinished(String product, boolean paid) {
                if (!paid) {
                    new AlertDialog.Builder(MainActivity.this).setMessage(R.string.text_purchase_not_completed)
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                // This is set only when the store answers paid. The settings screen, if shown,
                // then updates its licence state.
                fullVersionUnlocked = true;
                Fragment settings = getFragmentManager().findFragmentById(android.R.id.content);
                if (settings instanceof SettingsFragment)
                    ((SettingsFragment) settings).updateLicenseState();
                Toast.makeText(MainActivity.this, R.string.text_full_version_unlocked, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void initAds() {
        // The ad is loaded once, and never with the full version.
        if (fullVersionUnlocked || interstitialAd != null) return;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.loadAd(new AdRequest());
    }

    public void updateAds() {
        // An ad shows only after initAds has created it.
        if (!fullVersionUnlocked && interstitialAd != null) {
            interstitialAd.show();
        }
    }

    /** A device with the power for a channel preview beside the list: any but a low-memory one. */
    public static boolean isPremiumDevice() {
        // appContext is set in onCreate, so this must not be called before it.
        return !((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

    /** BACK leaves the settings screen first, then the activity. */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate())
            super.onBackPressed();
    }

    /** The remote's back key, handled as the device's back key is. */
    public void handleBack() {
        // A down and an up, so the key acts as one full press.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private boolean hasPermission(String permission) {
        // Below Android 6, permissions are granted at install. Otherwise a missing one is
        // requested (request code 1) and false is returned; the caller tries again after the user
        // answers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[]{permission}, 1);
        return false;
    }

    public boolean hasReadStoragePermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasWriteStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean checkNotificationPolicy() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android 6 there is no notification policy access to grant, so this is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager.isNotificationPolicyAccessGranted();
    }
}
