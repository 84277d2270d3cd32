package com.valsano.perfectplayer.channel;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playlist download and parsing for M3U and XSPF, error codes, and the saved channel order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /**
     * tvg-shift "+2" is hours and becomes timeShift 120 minutes. catchup-days "3" becomes 3 * 24 *
     * 3600 * 1000 = 259200000 ms.
     */
    static final String M3U = "#EXTM3U url-tvg=\"http://127.0.0.1/epg.xml\"\n"
            + "#EXTINF:-1 tvg-id=\"one.id\" tvg-name=\"Channel One\" tvg-logo=\"http://127.0.0.1/l/one.png\" tvg-shift=\"+2\" group-title=\"News, World\",One HD\n"
            + "http://127.0.0.1/one\n"
            + "#EXTINF:-1 group-title=\"Sport\" catchup=\"default\" catchup-source=\"http://x/?s=${start}\" catchup-days=\"3\",Two\n"
            + "http://127.0.0.1/two\n";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        // Port 0 lets the system choose a free port; the test reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = M3U.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Type 1 is M3U and type 2 is XSPF. Each account's cacheName comes from its number, which
     * keeps the two test playlists apart.
     */
    static Account account(int number, int type, String url) {
        Account account = new Account();
        account.id = Integer.toString(number);
        account.number = number;
        account.cacheName = "playlist" + number;
        account.type = type;
        account.enabled = true;
        account.url = url;
        return account;
    }

    static File write(String name, String text) throws Exception {
        File file = new File(MainActivity.appContext.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(text.getBytes("UTF-8")); }
        return file;
    }

    @Test
    public void m3uOverHttpAndFromAFileIsReadIntoChannels() throws Exception {
        // The text after '|' is not part of the request; it gives catchup=xc to this playlist's
        // channels.
        Account http = account(1, 1, "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u|catchup=xc");
        Account file = account(2, 1, write("list.m3u", M3U).getPath());
        // Both accounts go through the downloader before PlaylistLoader reads them.
        StreamDownloader downloader = new StreamDownloader(null);
        assertTrue(downloader.load(http));
        assertTrue(downloader.load(file));

        PlaylistLoader loader = new PlaylistLoader();
        ArrayList<Channel> channels = new ArrayList<>();
        // 0 means success. Each load appends to the same list, so two playlists of two channels
        // give 4.
        assertEquals(0, loader.load(http, channels, false, null));
        assertEquals(Arrays.asList("http://127.0.0.1/epg.xml"), loader.getEpgUrls());
        assertEquals(0, loader.load(file, channels, false, null));
        assertEquals(4, channels.size());

        Channel one = channels.get(0);
        assertEquals("One HD", one.name);
        assertEquals("http://127.0.0.1/one", one.url);
        assertEquals("News, World", one.groupName);
        assertEquals("one.id", one.epgId);
        // The key comes from tvg-name, upper-cased with the space turned to '_'.
        assertEquals("CHANNEL_ONE", one.nameKey);
        assertEquals("http://127.0.0.1/l/one.png", one.logoUrl);
        // The logo file name is the last path segment of tvg-logo.
        assertEquals("one.png", one.logoFileName);
        assertEquals(120, one.timeShift);
        assertSame(http, one.account);
        // Mode 3 is xc, mode 1 is default (below), and mode 2 is append (in the database test).
        assertEquals(3, one.catchup.mode); // catchup=xc after '|' on the playlist's URL

        Channel two = channels.get(1);
        assertEquals("Sport", two.groupName);
        assertEquals(0, two.timeShift);
        assertEquals(1, two.catchup.mode); // its own catchup wins
        assertEquals("http://x/?s=${start}", two.catchup.urlTemplate);
        assertEquals(3 * 24 * 3600 * 1000, two.catchup.windowMillis);

        assertEquals("One HD", channels.get(2).name);
        // The file account has no '|catchup=' suffix and its first channel declares none, so it
        // has no catchup.
        assertNull(channels.get(2).catchup);
        assertSame(file, channels.get(2).account);
    }

    @Test
    public void xspfIsReadWithItsGroupsLogosAndShifts() throws Exception {
        // Shifts in XSPF are seconds. Track A's 3600 becomes 60 minutes, and B, which has no shift
        // of its own, takes the playlist's 7200 as 120 minutes. The vlc:node puts track id 1,
        // which is B, in "Kids".
        String xspf = "<playlist version=\"1\"><trackList>"
                + "<track><location>http://a/1</location><title> A One </title><image>http://a/logos/a1.png</image><psfile>a1</psfile><shift>3600</shift>"
                + "<extension application=\"vlc\"><vlc:id>0</vlc:id></extension></track>"
                + "<track><location>http://a/2</location><title>B</title><extension application=\"vlc\"><vlc:id>1</vlc:id></extension></track>"
                + "</trackList><shift>7200</shift>"
                + "<extension application=\"vlc\"><vlc:node title=\"Kids\"><vlc:item tid=\"1\"/></vlc:node></extension></playlist>";
        Account account = account(3, 2, write("list.xspf", xspf).getPath());
        assertTrue(new StreamDownloader(null).load(account));

        ArrayList<Channel> channels = new ArrayList<>();
        assertEquals(0, new PlaylistLoader().load(account, channels, false, null));
        assertEquals(2, channels.size());
        // B, in a group, comes before A. A's title has its spaces trimmed.
        Channel b = channels.get(0), a = channels.get(1);
        assertEquals("B", b.name);
        assertEquals("Kids", b.groupName);
        assertEquals(120, b.timeShift);
        assertEquals("A One", a.name);
        assertEquals("A_ONE", a.nameKey);
        assertEquals("a1", a.epgId);
        assertEquals("a1.png", a.logoFileName);
        assertEquals(60, a.timeShift);
        assertSame(account, a.account);
    }

    @Test
    public void missingFilesAndBadUrlsGiveTheirErrors() throws Exception {
        PlaylistLoader loader = new PlaylistLoader();
        ArrayList<Channel> channels = new ArrayList<>();
        // With no URL the result is -1 for both types.
        assertEquals(-1, loader.load(account(7, 1, null), channels, false, null));
        assertEquals(-1, loader.load(account(8, 2, null), channels, false, null));
        Account disabled = account(9, 1, null);
        disabled.enabled = false;
        // -2 is the result both for a disabled account and for a playlist that yields no channels.
        assertEquals(-2, loader.load(disabled, channels, false, null));

        Account empty = account(10, 1, write("empty.m3u", "#EXTM3U\n").getPath());
        assertTrue(new StreamDownloader(null).load(empty));
        assertEquals(-2, loader.load(empty, channels, false, null));
        assertTrue(channels.isEmpty());

        StreamDownloader downloader = new StreamDownloader(null);
        // An unknown scheme and an empty URL both make the download fail.
        assertFalse(downloader.load(account(11, 1, "nosuch://host/list.m3u")));
        assertFalse(downloader.load(account(12, 1, "")));
    }

    @Test
    public void theSavedChannelOrderIsApplied() throws Exception {
        // Version 2 of the order file holds three lines per channel: name, URL and playlist id. C
        // is not listed and goes last.
        try (OutputStream out = MainActivity.appContext.openFileOutput("channelsOrder.txt", Context.MODE_PRIVATE)) {
            // B by name and URL; A by name and playlist id, its URL having changed
            out.write("#version:2\nB\nhttp://b\n1\nA\nhttp://old-a\n1\n".getBytes("UTF-8"));
        }
        ArrayList<Channel> channels = new ArrayList<>();
        for (String name : new String[] {"A", "B", "C"}) {
            Channel channel = new Channel();
            channel.name = name;
            channel.url = "http://" + name.toLowerCase();
            channel.account = account(1, 1, null);
            channels.add(channel);
        }

        ArrayList<Channel> ordered = ChannelOrder.loadChannelOrder(channels, false, null);
        assertEquals("B", ordered.get(0).name);
        assertEquals("A", ordered.get(1).name);
        assertEquals("C", ordered.get(2).name);

        // sorted by name, a channel with no name goes after the named ones
        ordered.get(1).name = null;
        // The list is now B, null, A. Sorting by name gives A, B, with the unnamed channel last.
        ordered.get(2).name = "A";
        MainActivity.preferences.edit().putBoolean("pref_key_channels_list_sort_by_name", true).commit();
        ordered = ChannelOrder.loadChannelOrder(ordered, false, null);
        assertEquals("A", ordered.get(0).name);
        assertEquals("B", ordered.get(1).name);
        assertNull(ordered.get(2).name);
    }
}
