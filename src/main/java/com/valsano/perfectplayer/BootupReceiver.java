/*
 * Handles the boot broadcast and a custom "disable_perfect_remote" action, both driven by the
 * default shared preferences. On boot, one setting starts the standby service and another launches
 * either MainActivity or a configured launcher package. The custom action stops the service and
 * turns its setting off. Intents without an action are ignored.
 */
package com.valsano.perfectplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valsano.perfectplayer.remote.StandbyService;

public class BootupReceiver extends BroadcastReceiver {

    private void startStandbyService(Context context) {
        Intent serviceIntent = new Intent(context, StandbyService.class);
        // From Android O on, a background component has to start the service with
        // startForegroundService instead of startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private void stopStandbyService(Context context) {
        // The setting is cleared only when stopService returns true, that is, when a running
        // service was actually stopped; otherwise it stays as it is.
        if (context.stopService(new Intent(context, StandbyService.class))) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("pref_key_enable_perfect_remote", false);
            editor.apply();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action == null) return;
        switch (action) {
            case "android.intent.action.BOOT_COMPLETED":
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // The two settings are independent, so one boot can both start the service and
                // launch an activity.
                if (settings.getBoolean("pref_key_enable_perfect_remote", false)) startStandbyService(context);
                if (settings.getBoolean("pref_key_autostart_at_bootup", false)) {
                    Intent launchIntent;
                    final String launcherAppId = settings.getString("pref_key_launcher_app_id", null);
                    // A missing or empty launcher id opens MainActivity; otherwise the package's
                    // launch intent is used, and if it has none nothing is launched.
                    if (TextUtils.isEmpty(launcherAppId)) {
                        launchIntent = new Intent(context, MainActivity.class);
                    } else {
                        launchIntent = context.getPackageManager().getLaunchIntentForPackage(launcherAppId);
                        if (launchIntent == null) return;
                    }
                    // NEW_TASK is required when starting an activity from a receiver's context
                    // rather than an activity's.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
                break;
            case "disable_perfect_remote":
                stopStandbyService(context);
                break;
        }
    }
}
