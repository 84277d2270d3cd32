/*
 * Drives the media window and the VOD list with keys on a real MainActivity, against a loopback
 * provider built by serve. For demo/demo the provider returns a two-series catalogue and
 * per-series info, and 403 for any other login. setUp gives every media a 60 s length, runs
 * AsyncTasks on the calling thread and hands the overlay view one account whose URL carries the
 * login. Each test walks series, seasons, episodes or menu rows with Frames.keys and checks the
 * played URL, stored preferences or the items' watch progress. tearDown stops the server and
 * clears the preferences, so view and info choices do not carry over between tests.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.decoder.MediaInfoCache;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.overlay.PluginWindow;
import com.valsano.perfectplayer.series.PluginUtils;
import com.valsano.perfectplayer.ui.widget.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The media window and the VOD list, driven by keys: series, seasons, episodes, its menu's rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MediaWindowTest {

    // the provider's series, each with one season of two episodes (ids series id + 1, + 2)
    static final String SERIES = "[{\"num\":\"1\",\"name\":\"Harbour Lights\",\"series_id\":\"101\",\"genre\":\"Drama\"},"
            + "{\"num\":\"2\",\"name\":\"Mountain Rescue\",\"series_id\":\"102\",\"plot\":\"Rescues.\"}]";

    /**
     * Episode ids are the series id with 1 or 2 appended, so series 102 gives 1021 and 1022. Only
     * the second sets container_extension mkv, and the tests expect the first to play as .mp4.
     */
    static String seriesInfo(String id) {
        return "{\"seasons\":[{\"season_number\":1,\"name\":\"Season 1\",\"overview\":\"First.\"}],\"episodes\":{\"1\":["
                + "{\"id\":\"" + id + "1\",\"season\":\"1\",\"title\":\"Low Tide\"},"
                + "{\"id\":\"" + id + "2\",\"season\":\"1\",\"title\":\"The Keeper\",\"container_extension\":\"mkv\"}]}}";
    }

    /** A provider answering player_api.php for demo/demo, 403 otherwise; its base URL. */
    public static String serve(HttpServer server) {
        server.createContext("/player_api.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Accepts the plain password and de&mo percent-encoded as de%26mo; the trailing &
            // means the password must not be the query's last parameter.
            boolean known = query.contains("password=demo&") || query.contains("password=de%26mo&");
            // Everything after series_id= is taken as the id, so series_id must be the query's
            // last parameter.
            byte[] body = (query.contains("action=get_series_info") ? seriesInfo(query.replaceAll(".*series_id=", "")) : SERIES).getBytes("UTF-8");
            // A refused login gets 403 with -1, meaning no body, and nothing is written.
            exchange.sendResponseHeaders(known ? 200 : 403, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private HttpServer server;
    private String base;
    private MainActivity activity;
    private PlayerOverlayView view;

    @Before
    public void setUp() throws Exception {
        // Every media reports 60000 ms, the length the progress fractions divide by: 30 s played
        // gives 0.5.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the window's tasks run at once, their results on the next frame
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = serve(server);
        // the login dialog stays up: the updater does not run and publish over the test's playlists
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = Frames.overlay(activity);
        login("demo");
    }

    @After
    public void tearDown() {
        server.stop(0);
        MainActivity.preferences.edit().clear().commit();
    }

    private void login(String password) {
        Account account = new Account();
        // The provider's login travels in the get.php URL, and the played URLs reuse it, as in
        // /series/demo/demo/1022.mkv.
        account.url = base + "/get.php?username=demo&password=" + password + "&type=m3u_plus&output=ts|catchup=xc";
        ArrayList<Account> playlists = new ArrayList<>();
        playlists.add(account);
        // An empty channel list with this one account; calling it again replaces the account, as
        // the wrong-login test does.
        view.onChannelsLoaded(new ArrayList<Channel>(), playlists, false, false);
    }

    private void keys(int... codes) {
        Frames.keys(activity, codes);
    }

    /** The channel list, then the media window beside it. */
    private void openMediaWindow() {
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /** MENU, then OK on the menu's row. */
    private void menuRow(int row) {
        keys(KeyEvent.KEYCODE_MENU);
        // Each DOWN is its own press followed by a frame, so row n takes n presses.
        for (int i = 0; i < row; i++) keys(KeyEvent.KEYCODE_DPAD_DOWN);
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private String played() {
        // Null until something has been played.
        return view.player.getMediaItem() != null ? view.player.getMediaItem().url : null;
    }

    @Test
    public void aSeasonAndAnEpisodeOfASeriesAreOpenedAndTheEpisodePlays() {
        openMediaWindow();
        // a series, left again, then its season and the second episode
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // 1022 is the second episode of series 102, and its container_extension gives .mkv.
        assertEquals(base + "/series/demo/demo/1022.mkv", played());
        assertTrue(view.player.isPlaying());
    }

    @Test
    public void anEpisodeLeftShowsHowFarItWasWatchedWhenItsSeasonIsShownAgain() throws Exception {
        // pluginWindow is private, so it is read by reflection.
        Field field = PlayerOverlayView.class.getDeclaredField("pluginWindow");
        field.setAccessible(true);
        openMediaWindow();
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        PluginWindow window = (PluginWindow) field.get(view);
        // An episode not yet watched reports -1 progress.
        assertEquals(-1f, ((MenuItem) window.getItems().get(1)).progress, 0);
        // the first episode played to 58 s of 60, left for the second, played to 30 s and left for the first
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        // 58 s of 60 puts the first episode's progress above 0.95, as asserted below.
        view.player.seekTo(58000);
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        view.player.seekTo(30000);
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // the season shown again
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        MenuItem first = (MenuItem) window.getItems().get(0);
        MenuItem second = (MenuItem) window.getItems().get(1);
        // Icons are compared pixel by pixel with sameAs against the theme's own icons.
        assertTrue(first.progress > 0.95f && first.icon.sameAs(ThemeLoader.getIcon(2019)));
        assertEquals(0.5f, second.progress, 0.02f);
        assertTrue(second.icon.sameAs(ThemeLoader.getIcon(2018)));
    }

    @Test
    public void anEpisodeMadeAFavouriteIsKeptAndShownAloneInTheFavouritesView() {
        openMediaWindow();
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN);
        // rows of a playable item: main menu, info, search, decoder, view, favourites (10), then all/favourites (12)
        menuRow(5);
        PluginUtils.init();
        // Exactly one flagged item is expected after the favourites row.
        assertEquals(1, PluginUtils.countFlagged("Series"));
        menuRow(6);
        // the favourites view holds The Keeper alone
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        // 1012 is the second episode of series 101, The Keeper, hence .mkv.
        assertEquals(base + "/series/demo/demo/1012.mkv", played());
    }

    @Test
    public void aTypedSearchNarrowsTheSeries() {
        openMediaWindow();
        menuRow(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("mount");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click before the keys are sent.
        shadowOf(Looper.getMainLooper()).idle();
        // the one series left, its season, its first episode
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // 1021 is the first episode of series 102; it has no container_extension, and it plays as
        // .mp4.
        assertEquals(base + "/series/demo/demo/1021.mp4", played());
    }

    @Test
    public void theTableViewAndTheInfoPanelAreChosenInTheMenuAndKept() {
        openMediaWindow();
        // rows of a series: main menu, info (8), search, view (14), favourites
        menuRow(1);
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // Both menu choices are kept in the shared preferences.
        assertTrue(MainActivity.preferences.getBoolean("pref_key_plugin_window_info_selected", false));
        assertEquals("table", MainActivity.preferences.getString("pref_key_plugin_list_view_mode", null));
        // in the table, with the info beside it, the second series is the next column
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // The same 1021 episode, now reached through the table view.
        assertEquals(base + "/series/demo/demo/1021.mp4", played());
    }

    @Test
    public void theParentFolderOfAWindowWithNoSeriesYetIsLeftAlone() {
        // A window that was never given series; loadParent must leave its items null and not
        // throw.
        PluginWindow window = new PluginWindow(view);
        window.loadParent();
        assertNull(window.getItems());
    }

    @Test
    public void aWrongLoginLeavesTheSeriesEmpty() {
        // Replaces the account with one whose password the provider refuses with 403.
        login("wrong");
        openMediaWindow();
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // With the series empty, the three OK presses play nothing.
        assertNull(played());
    }

    @Test
    public void aVodItemPlaysWithTheDecoderItsTextMenuChose() {
        ArrayList<Channel> vod = new ArrayList<>();
        for (String name : new String[]{"Film One", "Film Two"}) {
            Channel channel = new Channel();
            channel.name = name;
            // charAt(5) is O for Film One and T for Film Two, so the second film's URL ends in
            // T.mp4.
            channel.url = "http://127.0.0.1/vod/" + name.charAt(5) + ".mp4";
            vod.add(channel);
        }
        // The VOD list is set directly, not loaded from a playlist.
        view.setChannelsVOD(vod);
        // left at the channel list's top: the VOD list; the text menu's decoder row, to native
        keys(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
        keys(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("http://127.0.0.1/vod/T.mp4", played());
        // The decoder chosen in the text menu is kept in MediaInfoCache under the played item's
        // key.
        assertEquals("native", MediaInfoCache.get(PlaybackController.getItemKey(view.player.getMediaItem())).decoder);
    }
}
