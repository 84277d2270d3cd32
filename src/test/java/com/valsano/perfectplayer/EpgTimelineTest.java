/*
 * Drives the channel list's EPG timeline with key events in a 1280x720 landscape MainActivity. The
 * tests toggle the EPG column, open programme info, switch to the table view, set and cancel a
 * reminder, and play a past programme from the archive, seek in it and return to live. setUp
 * writes three programmes per channel into a fresh EpgDatabase, gives only channel One an archive
 * URL template and then loads both channels. tearDown clears preferences and closes the database
 * so no state carries over between tests. The last test steps a TimeItem directly to check how its
 * offset moves between programmes.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.valsano.perfectplayer.catchup.CatchupSettings;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.draw.widget.TimeItem;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgReminders;
import com.valsano.perfectplayer.epg.EpgSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

/** The EPG timeline beside the channel list, the programme info, reminders and the archive, driven by keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class EpgTimelineTest {

    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Truncated to whole seconds, like the programme times built from it.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    private MainActivity activity;
    private PlayerOverlayView view;
    private final ArrayList<Channel> channels = new ArrayList<>();
    // each channel's programmes: two hours ago, now (from an hour ago) and in an hour
    private final ArrayList<EpgEntry[]> programmes = new ArrayList<>();

    @Before
    public void setUp() {
        // the archive plays as streams without a length do
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A length of -1 gives the shadow player no duration, and clearing its events leaves
            // nothing to fire during playback.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
            info.events.clear();
            return info;
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = Frames.overlay(activity);

        PlaylistUpdater.epgDatabase = new EpgDatabase(MainActivity.appContext);
        PlaylistUpdater.epgDatabase.open();
        EpgSource source = new EpgSource();
        source.number = 1;
        source.userId = "1";
        source.id = PlaylistUpdater.epgDatabase.addSource(source);
        // Each channel's epgId is its lower-cased name, and an EPG channel with that xmltvId is
        // inserted so the two are linked.
        for (String name : new String[]{"One", "Two"}) {
            Channel channel = new Channel();
            channel.name = name;
            channel.url = "http://127.0.0.1/" + name + ".ts";
            channel.epgId = name.toLowerCase();
            channels.add(channel);
            com.valsano.perfectplayer.epg.Channel epgChannel = new com.valsano.perfectplayer.epg.Channel();
            epgChannel.xmltvId = channel.epgId;
            long id = PlaylistUpdater.epgDatabase.insertChannel(source.id, epgChannel);
            EpgEntry[] entries = new EpgEntry[3];
            for (int i = 0; i < 3; i++) {
                entries[i] = new EpgEntry();
                entries[i].title = name + " " + i;
                // In hours from now: programme 0 runs from -2 to -1, programme 1 from -1 to +1 (on
                // now) and programme 2 from +1 to +2.
                entries[i].startTime = now + new long[]{-2, -1, 1}[i] * HOUR;
                entries[i].stop = now + new long[]{-1, 1, 2}[i] * HOUR;
                PlaylistUpdater.epgDatabase.insertProgramme(id, source.id, entries[i]);
            }
            programmes.add(entries);
        }
        // Only One gets an archive; the archive test expects ${start} to be filled with the start
        // in seconds.
        channels.get(0).catchup = new CatchupSettings("default");
        channels.get(0).catchup.urlTemplate = "http://127.0.0.1/One.ts?utc=${start}";
        // Loaded after the database holds every programme.
        view.onChannelsLoaded(channels, null, false, false);
    }

    @After
    public void tearDown() {
        MainActivity.preferences.edit().clear().commit();
        PlaylistUpdater.epgDatabase.close();
        PlaylistUpdater.epgDatabase = null;
    }

    private void keys(int... codes) {
        Frames.keys(activity, codes);
    }

    private void frame() {
        Frames.frame(activity);
    }

    /** The list, its channel menu's second row (Show or Hide EPG) chosen. */
    private void toggleEpg() {
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The channel menu's third row: the reminder, or the archive for a programme begun. */
    private void thirdRow() {
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void theTimelineMovesInTimeAndOkOnAProgrammeOpensItsInfo() {
        toggleEpg();
        // The toggle is kept in preferences, which tearDown clears.
        assertTrue(MainActivity.preferences.getBoolean("pref_key_channels_list_show_epg", false));
        // on to the coming programme: OK opens its info, BACK closes it
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK);
        // The info screen plays nothing.
        assertNull(view.player.getMediaItem());
        // back to the programme now on: OK plays the channel
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(channels.get(0), view.player.getMediaItem());
    }

    @Test
    public void theTableViewShowsNoTimelineAndMovesBetweenItsTiles() {
        toggleEpg();
        // the menu's View row (under Hide EPG, Archive, Search and Decoder) two steps on: the table
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // In the table, RIGHT from the first tile reaches the second one, channel Two.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(channels.get(1), view.player.getMediaItem());
    }

    @Test
    public void aReminderIsSetOnAComingProgrammeOfTheRowInStepAndCancelled() {
        toggleEpg();
        // the first row's coming programme, then the second row at the same time
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        // The second row is channel Two, so the reminder is set on its coming programme, index 2;
        // the same row a second time cancels it.
        thirdRow();
        assertTrue(EpgReminders.isScheduled(programmes.get(1)[2], channels.get(1)));
        thirdRow();
        assertFalse(EpgReminders.isScheduled(programmes.get(1)[2], channels.get(1)));
    }

    @Test
    public void aReminderIsTakenWhenItsProgrammeBegins() throws Exception {
        EpgEntry soon = new EpgEntry();
        soon.title = "Soon";
        // One second ahead: the 2.1-second sleep leaves a margin past the start before the frame
        // in which the reminder must be gone.
        soon.startTime = System.currentTimeMillis() + 1000;
        soon.stop = soon.startTime + HOUR;
        EpgReminders.schedule(soon, channels.get(0), true);
        frame();
        assertTrue(EpgReminders.isScheduled(soon, channels.get(0)));
        Thread.sleep(2100);
        frame();
        assertFalse(EpgReminders.isScheduled(soon, channels.get(0)));
    }

    @Test
    public void aPastProgrammePlaysFromTheArchiveSeeksAndGoesBackToLive() throws Exception {
        Channel channel = channels.get(0);
        toggleEpg();
        // LEFT from the programme on now selects the past one, so the third menu row is the
        // archive.
        keys(KeyEvent.KEYCODE_DPAD_LEFT);
        thirdRow();
        assertSame(channel, view.player.getMediaItem());
        // The archive starts at the selected programme's start, and the stream URL carries that
        // start in seconds.
        assertEquals(programmes.get(0)[0].startTime, channel.catchupStart);
        assertEquals("http://127.0.0.1/One.ts?utc=" + channel.catchupStart / 1000, channel.streamUrl);

        // right with nothing shown: ten seconds on, applied two seconds after the press
        keys(KeyEvent.KEYCODE_DPAD_RIGHT);
        Thread.sleep(2100);
        frame();
        assertTrue(channel.catchupStart >= programmes.get(0)[0].startTime + 10000);

        // the archive row again: live
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        // The third row on a playing archive returns to live, which resets both archive fields.
        thirdRow();
        assertEquals(0, channel.catchupStart);
        assertNull(channel.streamUrl);
    }

    @Test
    public void theTimelineStepsFromProgrammeToProgrammeAndIsAtRealTimeOnTheOneNowOn() {
        EpgEntry[] entries = programmes.get(0);
        // A TimeItem on channel One by itself, outside any view.
        TimeItem item = new TimeItem();
        item.channel = channels.get(0);
        // One step on, from the programme on now to the coming one.
        item.adjustOffset(1);
        assertEquals(entries[2].title, item.getEvent().title);
        item.adjustOffset(-1);
        // Back one step lands on offset 0, the real-time position on the programme on now.
        assertEquals(0, item.getOffset());
        item.adjustOffset(-1);
        assertEquals(entries[0].title, item.getEvent().title);
        // nothing before the first programme: the line stays
        int offset = item.getOffset();
        item.adjustOffset(-1);
        assertEquals(offset, item.getOffset());
        // Two steps from the first programme pass the one on now and reach the coming one.
        item.adjustOffset(2);
        assertEquals(entries[2].title, item.getEvent().title);
    }
}
