/*
 * Downloads a small properties file describing the latest release and, when it is newer, old
 * enough and not announced recently, offers the user an update dialog. loadVersionInfo fetches the
 * file into app storage, applies the filters, records the announcement in MainActivity.preferences
 * and then calls showUpdateDialog. That method reads the versionName and versionUrl fields set
 * just before and builds the dialog on the main thread 30 seconds later.
 */
package com.valsano.perfectplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hypespp.po.R;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

public class UpdateChecker {

    private static final String TAG = "f";

    /**
     * When true, either button finishes MainActivity.instance and the dialog cannot be dismissed
     * by other means.
     */
    private boolean forceUpdate = false;
    private String versionName = null;
    private String versionUrl = null;

    public static void check() {
        new UpdateChecker().loadVersionInfo();
    }

    private void loadVersionInfo() {

        versionName = null;
        versionUrl = null;

        final String fileName = MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + "ppaLastVer.info";
        // If the download call returns false, the check ends silently.
        if (!FileDownloader.download(fileName, "https://vendor.example/files/ppaLastVer.info", 4000, 4000)) return;

        final Properties prop = new Properties();
        try (InputStream in = MainActivity.appContext.openFileInput("ppaLastVer.info")) {
            prop.load(in);

            // A missing or non-numeric VersionCode throws, which the generic catch logs; only
            // codes above 460 go on.
            final int lastVersionCode = Integer.parseInt(prop.getProperty("VersionCode"));
            if (lastVersionCode <= 460) return;

            final long now = System.currentTimeMillis();
            // The date is read in the device's default time zone; a release younger than 3 days,
            // e.g. one from 2 days ago, is not announced yet.
            final long versionDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(prop.getProperty("VersionDate")).getTime();
            if (now - versionDate < 259200000) return; // 3 days

            int newVerCode = MainActivity.preferences.getInt("pref_key_new_version_code_notified", 0);
            long lastUpdateNotificationTime = MainActivity.preferences.getLong("pref_key_new_version_last_notified", 0);
            // The same code is announced again only after 7 days: code 470 shown 3 days ago is
            // skipped, while a new code 471 is shown at once.
            if (lastVersionCode == newVerCode && now - lastUpdateNotificationTime < 604800000) return; // 7 days

            versionName = prop.getProperty("VersionName", "");
            versionUrl = prop.getProperty("VersionURL");

            // Saved before the dialog is scheduled, so a repeat check during the 30 s delay
            // already skips.
            final SharedPreferences.Editor editor = MainActivity.preferences.edit();
            editor.putInt("pref_key_new_version_code_notified", lastVersionCode);
            editor.putLong("pref_key_new_version_last_notified", now);
            editor.apply();

            showUpdateDialog();
        } catch (IOException e) {
            Log.w(TAG, "File 'ppaLastVer.info not found'", e);
        } catch (Exception e) {
            Log.w(TAG, "Exception", e);
        }
    }

    private void showUpdateDialog() {
        // Posting to the main looper builds the dialog on the UI thread whatever thread ran the
        // check.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                AlertDialog.Builder updateDialog = new AlertDialog.Builder(MainActivity.instance);
                updateDialog.setTitle(MainActivity.appContext.getString(R.string.text_update));
                // versionName defaults to an empty string when the file omits it.
                updateDialog.setMessage(MainActivity.appContext.getString(R.string.text_update_to_newer_version) + "\nPerfect Player " + versionName);
                updateDialog.setPositiveButton(MainActivity.appContext.getString(R.string.text_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a VersionURL entry the button only closes the dialog.
                        if (versionUrl != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionUrl));
                            MainActivity.instance.startActivity(intent);
                        }
                        if (forceUpdate) {
                            MainActivity.instance.finish();
                        } else {
                            dialog.cancel();
                        }
                    }
                });
                updateDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (forceUpdate) {
                            MainActivity.instance.finish();
                        } else {
                            dialog.cancel();
                        }
                    }
                });
                if (forceUpdate) updateDialog.setCancelable(false);
                updateDialog.create().show();
            }
        }, 30000);
    }

}
