package com.valsano.perfectplayer;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

    public static MainActivity instance;
    public static Context appContext;
    public static SharedPreferences preferences;
    public static boolean created;
    public static boolean fullVersionUnlocked;
    public static boolean isFireTv;

    private PlayerOverlayView overlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        isFireTv = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");

        FrameLayout root = new FrameLayout(this);
        root.addView(new SurfaceView(this));
        overlayView = new PlayerOverlayView(this);
        root.addView(overlayView);
        setContentView(root);
        overlayView.requestFocus();
        created = true;
    }

    @Override
    protected void onDestroy() {
        created = false;
        super.onDestroy();
    }

    public void initAds() { } // SKELETON (issue 5)

    public void updateAds() { } // SKELETON (issue 5)

    private boolean hasPermission(String permission) {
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
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || manager.isNotificationPolicyAccessGranted();
    }
}
