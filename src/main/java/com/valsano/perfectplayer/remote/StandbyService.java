/*
 * Keeps a discovery server running for as long as the service lives. onCreate starts it on a fresh
 * single-thread executor and onDestroy stops it. On Android 8.0 and later, the service first moves
 * itself to the foreground under a low-importance notification. The service cannot be bound.
 */
package com.valsano.perfectplayer.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.hypespp.po.R;
import com.valsano.discovery.DiscoveryServer;

import java.util.concurrent.Executors;

public class StandbyService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has to exist before a notification that names it is posted, so it is
            // created before startForeground.
            NotificationChannel channel = new NotificationChannel("remote", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            // Id 1 is the notification's id, which startForeground needs to be nonzero.
            startForeground(1, new Notification.Builder(this, "remote")
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setContentTitle(getString(R.string.text_remote_service_running))
                    .build());
        }
        DiscoveryServer.start(this, Executors.newSingleThreadExecutor());
    }

    @Override
    public void onDestroy() {
        DiscoveryServer.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
