package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.decoder.MediaInfoCache;
import com.valsano.perfectplayer.decoder.PlaybackController;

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

/** The main view driven by keys as the remote sends them: the channel list, playback, the control bar, volume. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class WatchingTest {

    // the decoder's row in the channel menu of a channel in the normal list: after the main menu,
    // the EPG and the search rows
    private static final int DECODER_ROW = 3;

    private MainActivity activity;
    private PlayerOverlayView view;
    private final ArrayList<Channel> channels = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source the shadow player opens reports a 60000 ms duration with no preparation
        // delay, so channels prepare and play with no network.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the login dialog stays up: the updater does not run and publish over the test's channels
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = Frames.overlay(activity);
        for (String name : new String[]{"One", "Two", "Three"}) {
            Channel channel = new Channel();
            channel.name = name;
            channel.url = "http://127.0.0.1/" + name + ".ts";
            // "One" and "Two" have three letters and fall in "Short"; "Three" falls in "Long". The
            // folder test depends on this split.
            channel.groupName = name.length() == 3 ? "Short" : "Long";
            channels.add(channel);
        }
    }

    @After
    public void tearDown() {
        // The preferences are reached through a static field, so a setting written here, such as
        // folders, would otherwise reach the next test.
        MainActivity.preferences.edit().clear().commit();
    }

    private void keys(int... codes) {
        Frames.keys(activity, codes);
    }

    private void frame() {
        Frames.frame(activity);
    }

    @Test
    public void choosesAChannelFromTheListPlaysPausesAndStopsItFromTheControlBarAndChangesTheVolume() {
        view.onChannelsLoaded(channels, null, false, false);
        // Centre opens the list, down moves from One to Two, and centre plays Two.
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(channels.get(1), view.player.getMediaItem());
        assertTrue(view.player.isPlaying());
        // up with nothing shown zaps to the channel before
        keys(KeyEvent.KEYCODE_DPAD_UP);
        assertSame(channels.get(0), view.player.getMediaItem());

        // Menu brings up the control bar with focus on play/pause, so centre pauses.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(view.player.isPaused());
        // One step right from play/pause reaches stop.
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(view.player.isPlaying());

        float volume = view.player.getVolume();
        keys(KeyEvent.KEYCODE_VOLUME_UP);
        // One volume step is 0.025; the 1e-4 delta absorbs float rounding.
        assertEquals(volume + 0.025f, view.player.getVolume(), 1e-4);
        keys(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertTrue(view.player.isMuted());
    }

    @Test
    public void theChannelMenuSetsTheChannelsOwnDecoder() {
        view.onChannelsLoaded(channels, null, false, false);
        // the channel menu of the first channel: its decoder row, from default two steps on to native
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU);
        // The menu opens on its first row, so DECODER_ROW presses of down reach the decoder row.
        for (int i = 0; i < DECODER_ROW; i++) keys(KeyEvent.KEYCODE_DPAD_DOWN);
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        MediaInfoCache.CacheEntry entry = MediaInfoCache.get(PlaybackController.getItemKey(channels.get(0)));
        assertEquals("native", entry.decoder);
    }

    @Test
    public void groupsAreFoldersWhenThatSettingIsOn() {
        MainActivity.preferences.edit().putBoolean("pref_key_show_channels_groups_as_folders", true).commit();
        view.onChannelsLoaded(channels, null, false, false);
        // the list: Short, Long; the second folder holds Three only
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Centre on a folder opens it and plays nothing.
        assertNull(view.player.getMediaItem());
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(channels.get(2), view.player.getMediaItem());
    }

    @Test
    public void videoOptionsTurnTheCropOverlayOn() {
        view.onChannelsLoaded(channels, null, false, false);
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // the control bar's video options button, then the crop overlay row from default to on
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One step right still leaves the overlay off; it takes a second step to turn it on.
        assertFalse(view.player.isOverlayActive());
        keys(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(view.player.isOverlayActive());
    }
}
