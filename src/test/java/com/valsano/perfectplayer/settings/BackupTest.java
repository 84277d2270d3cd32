/*
 * Runs the whole settings flow against a real MainActivity: a backup to a .ppbck file, then a
 * confirmed reset, then a restore from that file. Each reset or restore makes the activity
 * restart, which starts a new PlaylistUpdater, so the test waits on its threads and polls its
 * static databases. The picker is a real FilePicker activity built from the intent the settings
 * screen starts, and its result is fed back to the main activity. tearDown destroys the activity,
 * joins the updaters and clears the preferences so no state reaches the next test.
 */
package com.valsano.perfectplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsano.perfectplayer.Frames;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.util.FilePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Backup, reset and restore from the settings screen, each restore or reset through a restart. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private ActivityController<MainActivity> controller;
    /**
     * The default preferences of the application are the same store MainActivity reads, so the
     * test can seed them and check them.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // Updater threads still running could write after the clear, so they are joined first.
        joinUpdaters();
        preferences.edit().clear().commit();
    }

    private static void joinUpdaters() throws Exception {
        // Every live thread is scanned and each PlaylistUpdater is given up to 20 s to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PlaylistUpdater) thread.join(20000);
        }
    }

    /** Until the updater's EPG database is open and lists that many sources. */
    private static void waitForEpgSources(int count) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, and returns silently on timeout, leaving the
        // following assertions to fail.
        for (int i = 0; i < 200; i++) {
            EpgDatabase db = PlaylistUpdater.epgDatabase;
            if (db != null && db.database != null && db.listSources(2).size() == count) return;
            Thread.sleep(50);
        }
    }

    /** The main view's settings, as its control bar's button opens them. */
    private SettingsFragment openSettings() {
        Frames.overlay(controller.get()).openSettings(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment takes the activity's content container, so it is looked up there.
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The preference is found by identity among the list's adapter rows, and a click on
            // that row fires its handler.
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker the entry starts, its row tapped, its answer given back. */
    private void pick(int row) {
        // The entry starts the picker for a result, and the same intent builds the picker so it
        // opens where the entry asked.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, request.intent).setup().get();
        // The picker's list is the second child of the first view in its content, and row is
        // counted from the top of that list.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, row, row);
        // The picker's result code and intent are handed back to the main activity as if the
        // picker had returned.
        shadowOf(controller.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupThenResetThenRestoreBringsTheSettingsPlaylistsAndEpgSourcesBack() throws Exception {
        // Backup and restore write and read external storage, so both permissions are granted
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a later start (no login, no update check today) with the flat theme, a PIN, a playlist and an EPG source
        preferences.edit().putBoolean("mod_show_login", false).putString("pref_key_theme", "flat").putString("pref_key_pin", "1234")
                .putString("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date())).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for zero sources still waits until the updater's EPG database is open, so the
        // adds below have a database to go into.
        waitForEpgSources(0);
        Account playlist = new Account();
        playlist.number = 1;
        playlist.name = "Mine";
        playlist.url = "/sdcard/mine.m3u";
        playlist.type = 1;
        playlist.enabled = true;
        PlaylistUpdater.playlistDatabase.addPlaylist(playlist);
        EpgSource epg = new EpgSource();
        epg.number = 1;
        epg.userId = "1";
        epg.url = "/sdcard/guide.xml";
        epg.timeShift = 2;
        PlaylistUpdater.epgDatabase.addSource(epg);

        // backup: the folder the picker starts in, selected
        SettingsFragment settings = openSettings();
        click(settings, "pref_key_backup_settings");
        pick(1);
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".ppbck"));
        // Exactly one backup file must exist in external storage, so a file left by an earlier run
        // would fail this count.
        assertEquals(1, files.length);

        // reset, confirmed: a new activity with no settings, which asks the login again
        MainActivity before = controller.get();
        click(settings, "pref_key_reset_to_defaults");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        joinUpdaters();
        // The reset restarts the activity, so the controller now holds a new instance, with the
        // preferences and playlist.db gone.
        assertFalse(before == controller.get());
        assertNull(preferences.getString("pref_key_theme", null));
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("playlist.db").exists());

        // a file that is no backup changes nothing
        before = controller.get();
        // Restarting with a file that does not exist leaves the same activity in place.
        before.restartWithUrl(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.ppbck").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, controller.get());

        // restore: the picker lists the backup after the parent row
        click(openSettings(), "pref_key_restore_settings");
        // Row 1 is the backup, since row 0 is the parent folder.
        pick(1);
        assertEquals("flat", preferences.getString("pref_key_theme", null));
        assertEquals("1234", preferences.getString("pref_key_pin", null));
        // the new updater takes the playlist and the EPG source back into its databases
        waitForEpgSources(1);
        Account restored = PlaylistUpdater.playlistDatabase.getPlaylists(1).get(0);
        assertEquals("Mine", restored.name);
        assertEquals("/sdcard/mine.m3u", restored.url);
        EpgSource source = PlaylistUpdater.epgDatabase.listSources(2).get(0);
        assertEquals("/sdcard/guide.xml", source.url);
        assertEquals(2, source.timeShift);
        // Once the restore has put them into the databases, no playlist or EPG keys are left in
        // the preferences.
        assertTrue(preferences.getAll().keySet().stream().noneMatch(key -> key.startsWith("pref_key_playlist_") || key.startsWith("pref_key_epg_")));
    }
}
