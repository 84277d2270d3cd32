/*
 * Exercises the data-server paths against a local com.sun HttpServer bound to a free loopback
 * port. Once a server preference is set, the playlist and EPG are fetched and the playlist's
 * relative URLs are rewritten against that server. Logos are taken from a logos directory by
 * channel name before falling back to a channel's own logo URL, and progress posts are throttled
 * to whole percents. setUp fills MainActivity's static appContext and preferences before each
 * test, and tearDown stops the server.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.PlaylistLoader;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.logo.LogoDownloader;
import com.valsano.perfectplayer.logo.UrlResolver;
import com.valsano.perfectplayer.util.FileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataServerTest {

    private HttpServer server;
    private String base;

    /**
     * Registers a handler that answers status 200 with the body as UTF-8 and its exact byte
     * length; it has to be called before the request is made.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
    }

    @Before
    public void setUp() throws Exception {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        // Port 0 asks for any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void theServersPlaylistAndEpgAreFetchedAndItsChannelsLoaded() {
        serve("/playlist.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"logos/1.png\",News\nstream/1.ts\n");
        serve("/epg.xml", "<tv></tv>");
        Account account = new Account();
        account.number = -1;
        account.cacheName = "playlist0";
        EpgSource epg = new EpgSource();
        epg.cacheName = "epg0";
        UpdatePolicy policy = new UpdatePolicy(null);
        // With no server preference set yet, the policy reports itself unavailable and does not
        // treat the account as a server playlist.
        assertFalse(UpdatePolicy.isAvailable());
        assertFalse(policy.isDbPlaylist(account));

        // The preference holds the server root with a trailing slash; the URLs expected below are
        // this root joined with the playlist's relative paths.
        MainActivity.preferences.edit().putString("pref_key_iptv_data_server", base + "/").commit();
        assertTrue(UpdatePolicy.isAvailable());
        // prepare(true, …) is expected to download both files into the account's and the EPG
        // source's cache paths; the later call with false must download neither.
        policy.prepare(true, account.getFileName(true), epg.filePath());
        assertTrue(policy.isPlaylistDownloaded());
        assertTrue(policy.isEpgDownloaded());
        assertTrue(new File(epg.filePath()).isFile());
        assertTrue(policy.isDbPlaylist(account));

        ArrayList<Channel> channels = new ArrayList<>();
        // The loader is expected to return 0 and to fill channels from the downloaded playlist.
        assertEquals(0, new PlaylistLoader().load(account, channels, true, null));
        assertTrue(policy.shouldProcessChannels());
        // The relative paths are resolved against the server root, so stream/1.ts becomes base +
        // "/stream/1.ts" and logos/1.png becomes base + "/logos/1.png".
        policy.processChannels(channels);
        assertEquals(base + "/stream/1.ts", channels.get(0).url);
        assertEquals(base + "/logos/1.png", channels.get(0).logoUrl);

        policy.prepare(false, account.getFileName(true), epg.filePath());
        assertFalse(policy.isPlaylistDownloaded() || policy.isEpgDownloaded());
    }

    @Test
    public void logosAreFetchedSupposedFirstThenThePlaylists() {
        serve("/logos/One.png", "one");
        serve("/l/two.png", "two");
        // The logos directory is looked up by channel name; only /logos/One.png is served, so a
        // lookup for Two finds nothing there.
        MainActivity.preferences.edit().putString("pref_key_logos_dir", base + "/logos").commit();
        Channel one = new Channel();
        one.name = "One";
        Channel two = new Channel();
        two.name = "Two"; // no supposed logo: its playlist logo instead
        two.logoUrl = base + "/l/two.png";
        // Before any download, no logo is known for the name One.
        assertNull(UrlResolver.resolveLogo("One"));

        // One's logo comes from the logos directory and is saved with a logo_ prefix, which
        // UrlResolver then reports. Two has no logo there, so its playlist logoUrl is fetched
        // instead and saved under that URL's file name.
        new LogoDownloader(null).downloadLogos(new ArrayList<>(Arrays.asList(one, two)), true, false);
        String dir = FileDownloader.getDownloadDir();
        assertEquals("logo_One.png", one.logoFileName);
        assertTrue(new File(dir, one.logoFileName).isFile());
        assertEquals("logo_One.png", UrlResolver.resolveLogo("One"));
        assertEquals("two.png", two.logoFileName);
        assertTrue(new File(dir, "two.png").isFile());
    }

    @Test
    public void progressIsPostedOncePerWholePercent() throws Exception {
        final ArrayList<Float> posted = new ArrayList<>();
        // An anonymous subclass records each posted progress value instead of showing it.
        PlaylistUpdater updater = new PlaylistUpdater(new PlayerOverlayView(MainActivity.appContext), false) {
            @Override
            public void postProgress(float progress, boolean show) {
                posted.add(progress);
            }
        };
        // 10.2 is posted; 10.8 is dropped because it falls in the same whole percent, 10; 11
        // starts the next whole percent, so it is posted.
        FileDownloader.publishProgress(10.2f, true, updater);
        FileDownloader.publishProgress(10.8f, true, updater);
        FileDownloader.publishProgress(11f, true, updater);

        File file = new File(MainActivity.appContext.getCacheDir(), "data");
        // 200 zero bytes, of which 50 are skipped: the stream's position over the total of 200,
        // scaled to 100, gives the 25 expected below.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[200]); }
        try (FileInputStream in = new FileInputStream(file)) {
            in.skip(50);
            FileDownloader.publishProgress(in, 200, 100f, updater);
        }
        assertEquals(Arrays.asList(10.2f, 11f, 25f), posted);
    }
}
