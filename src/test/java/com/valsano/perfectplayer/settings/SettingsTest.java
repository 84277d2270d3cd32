/*
 * Drives the settings screen under Robolectric the way a remote-control user does. Each test
 * starts MainActivity, opens the control bar with MENU, moves to the sixth button and presses it,
 * then taps preference rows in the fragment's ListView or types into their text dialogs. It then
 * checks the shared preferences, the overlay's state and what the activity started. The main
 * looper is idled after every key and tap so that posted work runs before the asserts. tearDown
 * resets the static paid flags, destroys the activity, waits for PlaylistUpdater threads and
 * clears the preferences, because these outlive a single test.
 */
package com.valsano.perfectplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsano.billing.BillingStandIn;
import com.valsano.perfectplayer.Frames;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.util.FilePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** The settings screen as the user reaches it: the control bar's settings button, its entries, BACK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsTest {

    /**
     * Set by start(); tearDown destroys it unconditionally, so every test must call start() or
     * startIdle() first.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The overlay drawn in the started activity's frame; later asserts read its settings, focus,
     * player and published channels.
     */
    private PlayerOverlayView view;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = Frames.overlay(controller.get());
    }

    @After
    public void tearDown() throws Exception {
        // Static state survives from one test to the next in the same JVM, so the paid answer and
        // the unlock flag are reset here.
        BillingStandIn.setPaidForTest(false);
        MainActivity.fullVersionUnlocked = false;
        // Destroying first, then joining each PlaylistUpdater for up to 20 s, keeps a running
        // update from writing preferences after they are cleared below.
        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PlaylistUpdater) thread.join(20000);
        }
        // Cleared last, once no updater thread can still write into them.
        MainActivity.preferences.edit().clear().commit();
    }

    /**
     * A later start, with no login and no update check today: the updater runs with no playlist,
     * and once it is idle the settings it would reload are no longer locked.
     */
    private void startIdle() throws Exception {
        // Written before start() so MainActivity finds these values when it is created; the date
        // uses dd.MM.yyyy with Locale.US so the stored day looks the same under any default
        // locale.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mod_show_login", false)
                .putString("pref_key_last_startup_day", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date())).commit();
        start();
        // Blocks until the updater has created its database and has no pending work, so tests can
        // read playlists and change settings without racing it.
        waitFor(() -> PlaylistUpdater.playlistDatabase != null && !view.updater.hasPendingWork());
    }

    /**
     * Each code is sent as a separate frame, and the looper is idled in between so one key's
     * posted work finishes before the next key arrives.
     */
    private void keys(int... codes) {
        for (int code : codes) {
            // a frame as the display draws it; the control bar's button acts in it
            Frames.keys(controller.get(), code);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The control bar (MENU), its sixth button, settings, pressed. */
    private SettingsFragment openSettings() {
        // MENU shows the bar on its first button, five DPAD_RIGHT presses reach the sixth button,
        // and DPAD_CENTER presses it.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // The settings fragment occupies the activity's content view; the cast throws if another
        // fragment sits there instead.
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on the entry's row of the screen's list. */
    private static void click(SettingsFragment settings, Preference preference) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Rows are matched by identity. If no row holds the preference, nothing is clicked and no
        // error is raised here, so the test fails only at its later asserts.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The entry's text dialog, with the text typed and OK pressed. */
    private static void type(SettingsFragment settings, EditTextPreference preference, String text) {
        click(settings, preference);
        // Set only after click() has opened the dialog, which is the one whose OK button is
        // pressed next.
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two channels, each in a group of its own name, are enough to tell a flat list from a list of
     * folders.
     */
    @Test
    public void theSettingsButtonOpensTheScreenAndBackLeavesItWithTheChannelViewChangedAtOnce() {
        start();
        ArrayList<Channel> channels = new ArrayList<>();
        for (String name : new String[]{"One", "Two"}) {
            Channel channel = new Channel();
            channel.name = name;
            channel.url = "http://127.0.0.1/" + name;
            channel.groupName = name;
            channels.add(channel);
        }
        view.onChannelsLoaded(channels, null, false, false);
        SettingsFragment settings = openSettings();
        assertTrue(view.isSettingsOpen());
        assertTrue(settings.getView().isShown() && settings.getView().hasFocus());
        // Toggles the groups-as-folders checkbox; the check after BACK shows the change takes
        // effect without a restart.
        click(settings, settings.findPreference("pref_key_show_channels_groups_as_folders"));

        keys(KeyEvent.KEYCODE_BACK);
        assertFalse(view.isSettingsOpen());
        assertTrue(view.hasFocus());
        // the list shows the groups as folders now: OK on the second row opens its folder
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // No media item means the last OK opened a group folder instead of playing a channel.
        assertNull(view.player.getMediaItem());
    }

    @Test
    public void aPlaylistAddedInTheSettingsLoadsAfterLeavingAndAnEmptyUrlIsRefused() throws Exception {
        // A two-entry M3U file in the app's cache directory, added by its path as a local
        // playlist.
        File m3u = new File(RuntimeEnvironment.getApplication().getCacheDir(), "added.m3u");
        try (FileWriter out = new FileWriter(m3u)) {
            out.write("#EXTM3U\n#EXTINF:-1,Added One\nhttp://127.0.0.1/1\n#EXTINF:-1,Added Two\nhttp://127.0.0.1/2\n");
        }
        startIdle();
        SettingsFragment settings = openSettings();
        EditTextPreference add = (EditTextPreference) settings.findPreference("pref_key_add_playlist");
        // Whitespace-only input must not create a playlist, so the count under getPlaylists(1)
        // stays 0.
        type(settings, add, "  ");
        assertEquals(0, PlaylistUpdater.playlistDatabase.getPlaylists(1).size());
        type(settings, add, m3u.getPath());
        assertEquals(m3u.getPath(), PlaylistUpdater.playlistDatabase.getPlaylists(1).get(0).url);

        keys(KeyEvent.KEYCODE_BACK);
        // The added playlist loads only after leaving the settings, so the check waits for both
        // entries to be published.
        waitFor(() -> view.publishedChannels != null && view.publishedChannels.size() == 2);
        assertEquals("Added One", view.publishedChannels.get(0).name);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s). The condition is checked before any sleep,
     * so a condition that already holds returns at once. The looper is idled on each round so
     * main-thread callbacks from background work can run; the final assert fails if the condition
     * never held.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void theManagementModesExcludeEachOtherAndANewPinDropsTheLastUnlock() throws Exception {
        startIdle();
        SettingsFragment settings = openSettings();
        // Turning on the EPG assign mode and then the channel management mode must leave only the
        // second one on, both in the preferences and in the checkbox.
        click(settings, settings.findPreference("pref_key_epgs_assign_mode"));
        click(settings, settings.findPreference("pref_key_channels_management_mode"));
        assertFalse(MainActivity.preferences.getBoolean("pref_key_epgs_assign_mode", false));
        assertTrue(MainActivity.preferences.getBoolean("pref_key_channels_management_mode", false));
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_key_epgs_assign_mode")).isChecked());

        // A nonzero unlock time, so the assert below shows that saving a new PIN resets it to 0.
        PlayerOverlayView.lastPinUnlockMillis = 1;
        type(settings, (EditTextPreference) settings.findPreference("pref_key_pin"), "1234");
        assertEquals("1234", MainActivity.preferences.getString("pref_key_pin", null));
        assertEquals(0, PlayerOverlayView.lastPinUnlockMillis);
    }

    @Test
    public void theLogosFolderIsChosenInTheFilePicker() throws Exception {
        // With the storage permission already granted, the browse button starts the picker
        // directly; the request is then read from the activity's started-for-result queue.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startIdle();
        SettingsFragment settings = openSettings();
        ((EditTextAndButtonPreference) settings.findPreference("pref_key_logos_dir")).getBrowseButton().performClick();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        // the picker starts in the external storage: its second row selects that folder
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, request.intent).setup().get();
        // The picker's list is the second child of the first view inside its content frame.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent back to MainActivity as the answer to the
        // original request, so its result handling stores the folder.
        shadowOf(controller.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        String folder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(folder, MainActivity.preferences.getString("pref_key_logos_dir", null));
        assertEquals(folder, settings.findPreference("pref_key_logos_dir").getSummary());
    }

    @Test
    public void unlockAnswersUnpaidAndKeepsTheGateUntilTheStoreAnswersPaid() {
        // A plain start(), so the gated entries begin disabled because no purchase has been
        // answered yet.
        start();
        SettingsFragment settings = openSettings();
        Preference unlock = settings.findPreference("pref_key_unlock_full_version");
        // The purchase answer is posted to the main looper; the idle inside click() delivers it
        // before the asserts.
        click(settings, unlock);
        assertFalse(MainActivity.fullVersionUnlocked);
        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(answer.isShowing());
        // While unpaid, the full-version entries stay disabled.
        assertFalse(settings.findPreference("pref_key_play_last_channel_at_startup").isEnabled());
        assertFalse(settings.findPreference("pref_key_transparency").isEnabled());
        answer.dismiss();

        // From here on, purchases are answered as paid, so the second tap unlocks and disables the
        // unlock entry itself.
        BillingStandIn.setPaidForTest(true);
        click(settings, unlock);
        assertTrue(MainActivity.fullVersionUnlocked);
        assertFalse(unlock.isEnabled());
        assertTrue(settings.findPreference("pref_key_play_last_channel_at_startup").isEnabled());
    }

    @Test
    public void leaveAReviewOpensTheStorePageOfTheAppTwoDaysAfterTheSettingsWereFirstShown() {
        start();
        // First shown three days ago (3 × 86,400,000 ms), which is past the two days the review
        // entry waits for.
        MainActivity.preferences.edit().putLong("pref_key_first_settings_showed", System.currentTimeMillis() - 3 * 86400000L).commit();
        SettingsFragment settings = openSettings();
        // The review entry is the last preference on the screen.
        Preference review = settings.getPreferenceScreen().getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1);
        click(settings, review);
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.hypespp.po", store.getDataString());
        // After opening the store page once, the entry is disabled.
        assertFalse(review.isEnabled());
    }
}
