package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.overlay.ListMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The channel menu's rows in the normal list, driven by keys (and the on-screen remote by taps). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ChannelMenuTest {

    // the rows of a channel's menu in the list view: main menu, show EPG, search, decoder, view,
    // preview, adaptive sorting, favourite, lock, then show favourites (with some) and playlists
    private static final int SEARCH = 2, VIEW = 4, PREVIEW = 5, ADAPTIVE = 6, FAVORITE = 7, LOCK = 8, SHOW_FAVORITES = 9;
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, LEFT = KeyEvent.KEYCODE_DPAD_LEFT,
            RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_DPAD_CENTER, MENU = KeyEvent.KEYCODE_MENU;

    private MainActivity activity;
    private PlayerOverlayView view;
    private final ArrayList<Channel> channels = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source reports a length of 60 s and no preparation delay, so playing needs no real
        // stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();
        for (String name : new String[]{"One", "Two", "Three"}) {
            Channel channel = new Channel();
            channel.name = name;
            channel.url = "http://127.0.0.1/" + name + ".ts";
            channels.add(channel);
        }
    }

    /** A start of the app; the login dialog stays up, so the updater publishes nothing. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = Frames.overlay(activity);
    }

    @After
    public void tearDown() {
        // Preferences persist, so the view or PIN one test sets would otherwise carry into the
        // next.
        MainActivity.preferences.edit().clear().commit();
    }

    private void keys(int... codes) {
        Frames.keys(activity, codes);
    }

    /** OK on the channel menu's row, the menu opened over the list's selected channel. */
    private void menuRow(int row, int... before) {
        keys(MENU);
        // Rows count from the menu's first row. before holds the keys pressed on that row ahead of
        // OK, such as RIGHT to change a setting.
        for (int i = 0; i < row; i++) keys(DOWN);
        keys(before);
        keys(OK);
    }

    private void tap(float x, float y) throws InterruptedException {
        // Frames before and after lay out and update the views, so the touch coordinates hit what
        // is on screen.
        frame();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        frame();
        // the remote slides in over a quarter second of real time
        Thread.sleep(300);
        frame();
    }

    private void frame() {
        Frames.frame(activity);
    }

    @Test
    public void mainMenuClosesTheListAndShowsTheControlBar() {
        view.onChannelsLoaded(channels, null, false, false);
        keys(OK, OK, OK);
        menuRow(0);
        // OK on the control bar's first button pauses
        keys(OK);
        assertTrue(view.player.isPaused());
    }

    @Test
    public void theMenusCountIsTheRowsItHolds() {
        ListMenu menu = new ListMenu(view, 0.5f, 0f, 0.45f, 1f);
        // the normal list's list view, and the logos assign mode's table
        int count = menu.showChannelMenu(channels.get(0), false, false, false, 1, 1, false, false, null, false);
        assertEquals(menu.getItems().size(), count);
        count = menu.showChannelMenu(channels.get(0), false, false, false, 3, 3, false, false, null, false);
        assertEquals(menu.getItems().size(), count);
    }

    @Test
    public void searchFindsAChannelByTwoLettersAndPlaysIt() {
        view.onChannelsLoaded(channels, null, false, false);
        keys(OK);
        menuRow(SEARCH);
        // "Tw" matches only Two.
        keys(KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_W, OK);
        assertSame(channels.get(1), view.player.getMediaItem());
    }

    @Test
    public void theTableViewIsKeptAcrossStarts() {
        view.onChannelsLoaded(channels, null, false, false);
        keys(OK);
        // RIGHT twice on the view row switches the list to the table view, which is saved.
        menuRow(VIEW, RIGHT, RIGHT);
        // This is a new activity, so only what was saved carries over.
        start();
        view.onChannelsLoaded(channels, null, false, false);
        // the second tile of the first row
        keys(OK, RIGHT, OK);
        assertSame(channels.get(1), view.player.getMediaItem());
    }

    @Test
    public void previewPlaysTheChannelSelectedInTheList() {
        view.onChannelsLoaded(channels, null, false, false);
        keys(OK);
        menuRow(PREVIEW);
        // With preview on, moving the selection down plays Two without OK.
        keys(DOWN);
        assertSame(channels.get(1), view.player.getMediaItem());
    }

    @Test
    public void adaptiveSortingListsTheChannelLastWatchedFirst() {
        view.onChannelsLoaded(channels, null, false, false);
        // Playing Two first makes it the channel last watched.
        keys(OK, DOWN, OK, OK);
        menuRow(ADAPTIVE);
        // Two, One, Three: the one after Two is One
        keys(DOWN, OK);
        assertSame(channels.get(0), view.player.getMediaItem());
    }

    @Test
    public void favouritesShownAloneAreAllTheListHolds() {
        view.onChannelsLoaded(channels, null, false, false);
        // Two is selected, so Two becomes the favourite.
        keys(OK, DOWN);
        menuRow(FAVORITE);
        menuRow(SHOW_FAVORITES);
        // With Two alone in the list, DOWN stays on it.
        keys(DOWN, OK);
        assertSame(channels.get(1), view.player.getMediaItem());
    }

    @Test
    public void aLockedChannelPlaysWithTheRightPinOnly() {
        // The PIN is a single digit: it is entered by its number key first, then by the on-screen
        // pad.
        MainActivity.preferences.edit().putString("pref_key_pin", "4").commit();
        view.onChannelsLoaded(channels, null, false, false);
        keys(OK);
        menuRow(LOCK);
        keys(KeyEvent.KEYCODE_4, OK);
        // Zeroing the unlock time makes the next locked play ask for the PIN again.
        PlayerOverlayView.lastPinUnlockMillis = 0;
        // a wrong PIN plays nothing
        keys(OK, KeyEvent.KEYCODE_7, OK);
        assertNull(view.player.getMediaItem());
        assertEquals(0, PlayerOverlayView.lastPinUnlockMillis);
        // the right one by the DPAD keys: from 5 left to 4, then down to the bottom row's OK
        keys(OK, OK, LEFT, OK, DOWN, DOWN, RIGHT, RIGHT, OK);
        assertSame(channels.get(0), view.player.getMediaItem());
        assertTrue(PlayerOverlayView.lastPinUnlockMillis > 0);
    }

    @Test
    public void anUncheckedPlaylistsChannelsAreLeftOutAcrossStarts() throws Exception {
        // the updater idle, as after its first pass, with its database open
        Field busy = PlaylistUpdater.class.getDeclaredField("busy");
        busy.setAccessible(true);
        busy.set(view.updater, false);
        PlaylistDatabase database = new PlaylistDatabase(activity);
        database.open();
        // The database is static. It is set here and cleared at the end, so other tests do not see
        // this one.
        PlaylistUpdater.playlistDatabase = database;
        ArrayList<Account> playlists = new ArrayList<>();
        for (int number = 1; number <= 2; number++) {
            Account playlist = new Account();
            playlist.number = number;
            playlist.visible = true;
            database.addPlaylist(playlist);
            playlists.add(playlist);
        }
        channels.get(0).account = channels.get(1).account = playlists.get(0);
        channels.get(2).account = playlists.get(1);
        view.onChannelsLoaded(channels, playlists, false, false);
        // the playlists row is the last: up from the first row
        keys(OK, MENU, UP, OK, DOWN, OK, KeyEvent.KEYCODE_BACK);
        // One, Two: the one after Two is One again
        keys(DOWN, DOWN, OK);
        assertSame(channels.get(0), view.player.getMediaItem());
        assertFalse(database.getPlaylists(1).get(1).visible);
        PlaylistUpdater.playlistDatabase = null;
        database.close();
    }

    @Test
    public void theRemotesButtonsActAsTheirKeys() throws InterruptedException {
        view.onChannelsLoaded(channels, null, false, false);
        // the handle at the right edge shows the remote; then its OK, down and OK buttons
        tap(1263, 360);
        assertFalse(MainActivity.preferences.getBoolean("pref_key_remote_control_hidden", true));
        tap(1172, 360);
        // The down button sits 67 pixels below OK.
        tap(1172, 427);
        tap(1172, 360);
        assertSame(channels.get(1), view.player.getMediaItem());
    }
}
