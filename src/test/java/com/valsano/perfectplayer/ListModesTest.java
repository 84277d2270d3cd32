/*
 * Drives the channel list's management modes with key presses on a real MainActivity: EPG
 * assignment, logo assignment, group hiding and channel reordering. Each test turns a mode on in
 * the shared preferences, gives the overlay view channels built by load through onChannelsLoaded,
 * and walks the menus with Frames.keys. It then turns the mode off and loads again, to check that
 * the choice was stored and is applied by the ordinary load path. The key sequences follow the
 * menus' row order, so they must change whenever a menu's rows do.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.channel.ChannelOrder;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.XmltvLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/** The channel list's management modes, each switched on as the settings do and used with the keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ListModesTest {

    /**
     * One minute in milliseconds, for programme start and stop times.
     */
    private static final long MIN = 60 * 1000L;
    private MainActivity activity;
    private PlayerOverlayView view;

    @Before
    public void setUp() {
        // the login dialog stays up: the updater does not run and publish over the test's channels
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = Frames.overlay(activity);
    }

    /** Channels as a load gives them: One and Two in group Short, Three in Long, with what was assigned. */
    private ArrayList<Channel> load(boolean groupsManagement) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (String name : new String[]{"One", "Two", "Three"}) {
            Channel channel = new Channel();
            channel.name = name;
            channel.url = "http://127.0.0.1/" + name + ".ts";
            // One and Two have three letters and land in Short, while Three lands in Long.
            channel.groupName = name.length() == 3 ? "Short" : "Long";
            // Gives the ids one.id, two.id and three.id; only the first two appear in the XMLTV
            // the EPG test writes.
            channel.epgId = name.toLowerCase() + ".id";
            channel.nameKey = "CHANNEL_" + name.toUpperCase();
            channels.add(channel);
        }
        // Each call builds new Channel objects, so a load made after a mode action can show that
        // action only through what prepare applies.
        ChannelHelper.prepare(channels, groupsManagement, true);
        return channels;
    }

    private void mode(String key, boolean on) {
        // commit writes synchronously, so the setting is in place before the next key or load.
        MainActivity.preferences.edit().putBoolean(key, on).commit();
    }

    private void keys(int... codes) {
        Frames.keys(activity, codes);
    }

    private String programme(String channel, long start, String title) {
        // The formatter is pinned to UTC to match the +0000 offset written after each time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each programme lasts an hour: one starting at now - 150 minutes stops at now - 90,
        // exactly where the next one starts.
        return "<programme start=\"" + format.format(start) + " +0000\" stop=\"" + format.format(start + 60 * MIN)
                + " +0000\" channel=\"" + channel + "\"><title>" + title + "</title></programme>";
    }

    @Test
    public void epgAssignGivesAChannelAnotherEpgChannelAndAShiftThatMatchingFollows() throws Exception {
        // Truncated to whole seconds because the XMLTV times carry no milliseconds, and
        // programStart is later compared exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        PlaylistUpdater.epgDatabase = new EpgDatabase(activity);
        PlaylistUpdater.epgDatabase.open();
        EpgSource source = new EpgSource();
        source.number = 1;
        source.cacheName = "epg1";
        source.id = PlaylistUpdater.epgDatabase.addSource(source);
        // The guide is written straight to the source's file, so no download is involved.
        try (FileOutputStream out = activity.openFileOutput(source.fileName(), Context.MODE_PRIVATE)) {
            out.write(("<tv><channel id=\"one.id\"><display-name>Channel One</display-name></channel>"
                    + "<channel id=\"two.id\"><display-name>Channel Two</display-name></channel>"
                    + programme("one.id", now - 30 * MIN, "One now") + programme("two.id", now - 150 * MIN, "Two early")
                    + programme("two.id", now - 90 * MIN, "Two late") + "</tv>").getBytes(StandardCharsets.UTF_8));
        }
        // Loads the written file into the EPG database before any channel is matched against it.
        new XmltvLoader(view.updater).loadEpg(source);
        mode("pref_key_epgs_assign_mode", true);
        ArrayList<Channel> channels = load(false);
        // The channels get their EPG from the loaded guide before the view shows them, so the EPG
        // list has channels to offer.
        new ChannelStore(view.updater).assignEpg(channels, false);
        view.onChannelsLoaded(channels, null, false, false);

        // Show EPG list; in it, Channel Two for One; then One's EPG shift two hours on
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);

        // the next load outside the mode matches One to Two's programmes, two hours later
        mode("pref_key_epgs_assign_mode", false);
        Channel one = load(false).get(0);
        // A fresh load, matched with the assign mode off, must use the stored assignment and
        // shift.
        new ChannelStore(view.updater).matchEpg(new ArrayList<>(Collections.singletonList(one)), false, false, false);
        // The two-hour shift moves Two early from 150 to 30 minutes ago, making it current, and
        // Two late from 90 minutes ago to 30 minutes ahead, making it next.
        assertEquals("Two early", one.currentProgram.title);
        assertEquals(now - 30 * MIN, one.programStart);
        assertEquals("Two late", one.nextProgram.title);
        PlaylistUpdater.epgDatabase.close();
        PlaylistUpdater.epgDatabase = null;
    }

    @Test
    public void logosAssignGivesAChannelADownloadedLogoOrOneOfTheLocalFolder() throws Exception {
        // The local logos folder sits under the files dir, while a.png and b.png go to the cache
        // dir with the downloaded logos.
        File local = new File(activity.getFilesDir(), "logos");
        local.mkdirs();
        for (File file : new File[]{new File(activity.getCacheDir(), "a.png"), new File(activity.getCacheDir(), "b.png"), new File(local, "c.png")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Any valid PNG serves, so a blank 4x4 bitmap is enough.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Points the logos list's local folder at the directory just filled.
        MainActivity.preferences.edit().putString("pref_key_logos_dir", local.getPath()).commit();
        mode("pref_key_logos_assign_mode", true);
        ArrayList<Channel> channels = load(false);
        view.onChannelsLoaded(channels, null, false, false);

        // Show logos list; in it, b.png for One
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("b.png", channels.get(0).logoFileName);
        // the local logos folder's instead (id 18): c.png for One, copied to the downloads
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);

        mode("pref_key_logos_assign_mode", false);
        String logo = load(false).get(0).logoFileName;
        // The copy of c.png carries a local_ prefix, and the file must exist under that name in
        // the cache dir.
        assertEquals("local_c.png", logo);
        assertTrue(new File(activity.getCacheDir(), logo).isFile());
    }

    @Test
    public void groupsManagementHidesAGroupFromTheNormalList() {
        mode("pref_key_groups_management_mode", true);
        // load(true) builds the channels with groups management on, matching the mode.
        view.onChannelsLoaded(load(true), null, false, false);
        // Show groups: Short, Long; Long's menu, its last row: Hide group
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);

        // out of the mode the list ends with Two: up from the top plays it
        mode("pref_key_groups_management_mode", false);
        ArrayList<Channel> channels = load(false);
        view.onChannelsLoaded(channels, null, false, false);
        keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // assertSame checks identity: the player must hold the very Channel object from this load.
        assertSame(channels.get(1), view.player.getMediaItem());
    }

    @Test
    public void channelsManagementMovesAChannelAndSavesTheOrderTheNextLoadReads() {
        mode("pref_key_channels_management_mode", true);
        view.onChannelsLoaded(load(false), null, false, false);
        // One picked up, moved down past Two, put down; Save; then Sort by name (the fourth row once saved)
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

        // the mode's loads keep the saved order, the others sort by name
        mode("pref_key_channels_management_mode", false);
        ArrayList<Channel> channels = ChannelOrder.loadChannelOrder(load(false), true, null);
        // One moved down past Two gives Two One Three in the mode's saved order.
        assertEquals("Two One Three", channels.get(0).name + " " + channels.get(1).name + " " + channels.get(2).name);
        channels = ChannelOrder.loadChannelOrder(load(false), false, null);
        // Sorting by name instead gives One Three Two.
        assertEquals("One Three Two", channels.get(0).name + " " + channels.get(1).name + " " + channels.get(2).name);
    }
}
