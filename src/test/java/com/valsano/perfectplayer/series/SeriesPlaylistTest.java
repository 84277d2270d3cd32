/*
 * Runs SeriesPlaylist against a local HTTP server that MediaWindowTest.serve sets up on a free
 * port, using Xtream style playlist URLs. One test walks down from the series list to the seasons
 * and then to the episodes, walks back up, and checks password encoding and a refused login.
 * Another flags an item through PluginUtils, reloads it and views it through WrappedPlugin. A
 * third checks that Account.load finds the server and login in such a URL.
 */
package com.valsano.perfectplayer.series;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.MediaWindowTest;
import com.valsano.perfectplayer.channel.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SeriesPlaylistTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base is the address serve returns for it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = MediaWindowTest.serve(server);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private SeriesPlaylist playlist(String password) {
        Account account = new Account();
        // The password goes into the query unchanged, so the test controls what the server
        // receives, including reserved characters.
        account.url = base + "/get.php?username=demo&password=" + password + "&type=m3u_plus|catchup=xc";
        return new SeriesPlaylist(account, "Series");
    }

    @Test
    public void theSeriesJsonGivesTheListsOfEachStageAndLeavingGoesBackToTheTop() {
        SeriesPlaylist series = playlist("demo");
        // fetch returns true once the series list has loaded, and the ids are the series ids,
        // "101" and "102".
        assertTrue(series.fetch());
        assertArrayEquals(new String[]{"Harbour Lights", "Mountain Rescue"}, series.getTitles());
        assertArrayEquals(new String[]{"101", "102"}, series.getIds());
        assertTrue(series.getDescription(0).contains("Drama"));

        // Opening the second series lists its seasons, and each season is of type 2.
        assertTrue(series.openItem(1));
        assertArrayEquals(new String[]{"Season 1"}, series.getTitles());
        assertArrayEquals(new int[]{2}, series.getTypes());
        assertTrue(series.openItem(0));
        // A season lists its episodes of type 1, and their ids are full stream URLs built from the
        // server, the login and the episode file.
        assertArrayEquals(new String[]{base + "/series/demo/demo/1021.mp4", base + "/series/demo/demo/1022.mkv"}, series.getIds());
        assertArrayEquals(new int[]{1, 1}, series.getTypes());
        // An episode is not a folder, so opening it returns false and the list stays as it is.
        assertFalse(series.openItem(0));

        assertTrue(series.leaveFolder());
        assertArrayEquals(new String[]{"Season 1"}, series.getTitles());
        // After these two further leaves the top list of series is back.
        assertTrue(series.leaveFolder());
        assertTrue(series.leaveFolder());
        assertArrayEquals(new String[]{"101", "102"}, series.getIds());

        // a password with a reserved character is sent encoded
        assertTrue(playlist("de%26mo").fetch());

        // With a password the server refuses, fetch returns false and there is no list, so
        // getTitles returns null.
        SeriesPlaylist refused = playlist("wrong");
        assertFalse(refused.fetch());
        assertNull(refused.getTitles());
    }

    @Test
    public void flaggedItemsAreKeptAcrossStartsCountedAndAloneInTheWrappedView() {
        PluginUtils.init();
        SeriesPlaylist series = playlist("demo");
        series.fetch();
        // The item is flagged by its extras, and the check below finds it under the id "102".
        PluginUtils.setFlagged("Series", series.getExtras(1), true);
        PluginUtils.save();
        // save followed by init reads the flags back, so they survive a restart.
        PluginUtils.init();
        assertTrue(PluginUtils.isFlagged("Series", "102"));
        assertFalse(PluginUtils.isFlagged("Series", "101"));
        assertEquals(1, PluginUtils.countFlagged("Series"));

        // The wrapper lists only the flagged series, keeps its folder type and hands back the
        // plugin it wraps.
        WrappedPlugin favourites = new WrappedPlugin(series);
        assertTrue(favourites.fetch());
        assertArrayEquals(new String[]{"Mountain Rescue"}, favourites.getTitles());
        assertArrayEquals(new int[]{2}, favourites.getTypes());
        assertSame(series, favourites.unwrap());

        PluginUtils.setFlagged("Series", series.getExtras(1), false);
        assertEquals(0, PluginUtils.countFlagged("Series"));
    }

    @Test
    public void theAccountsServerAndLoginComeFromAnXtreamPlaylistUrl() {
        Account account = new Account();
        account.url = "http://host:8080/get.php?username=a%40b&password=p&type=m3u_plus|catchup=xc";
        // load takes the scheme, host and port as the server and decodes the login, so a%40b
        // becomes a@b.
        account.load();
        assertEquals("http://host:8080", account.serverUrl);
        assertEquals("a@b", account.username);
        assertEquals("p", account.password);
        account.url = "http://host:8080/list.m3u";
        // A plain m3u URL has no Xtream query, so the server and key are left null.
        account.load();
        assertNull(account.serverUrl);
        assertNull(account.key);
    }
}
