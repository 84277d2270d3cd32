/*
 * Checks, against a loopback HTTP server that counts its requests, when
 * EpgUpdateChecker.downloadIfDue fetches an EPG source under each download case. The test sets the
 * static context, preferences and EPG database that the checker reads, and registers one source
 * whose URL points at the server. It then steps through cases 1 to 4, changing the stored
 * programmes, the force flag, the changed flag and the cached file's modification time between
 * calls. assertDue ties each answer to exactly one request or none, so a due answer without a real
 * fetch also fails.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.EpgUpdateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EpgUpdateCheckerTest {

    /**
     * One day in milliseconds, used to age the cached file and to end the inserted programme a day
     * ahead.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void sourceIsFetchedWhenItsDownloadCaseMakesItDue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity.appContext = context;
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlaylistUpdater.epgDatabase = new EpgDatabase(context);
        PlaylistUpdater.epgDatabase.open();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the source URL reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Any path gets the same reply, with the declared length of 3 matching the three bytes
            // written next.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("<tv".getBytes());
            exchange.close();
        });
        server.start();
        try {
            EpgUpdateChecker checker = new EpgUpdateChecker(null);
            EpgSource source = new EpgSource();
            source.number = 1;
            source.cacheName = "epg1";
            source.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/epg.xml";
            source.id = PlaylistUpdater.epgDatabase.addSource(source);
            // The cached file whose age the daily and weekly cases test; its modification time is
            // set directly instead of waiting days.
            File file = new File(source.filePath());

            source.downloadCase = 1; // if no data
            assertDue(true, checker, source, false, requests);
            EpgEntry entry = new EpgEntry();
            entry.stop = System.currentTimeMillis() + DAY;
            // A programme ending a day from now gives the source data, so case 1 is no longer due
            // unless it is forced or marked changed.
            PlaylistUpdater.epgDatabase.insertProgramme(1, source.id, entry);
            assertDue(false, checker, source, false, requests);
            assertDue(true, checker, source, true, requests);
            source.changed = true;
            assertDue(true, checker, source, false, requests);
            source.changed = false;

            source.downloadCase = 2; // at each update
            assertDue(true, checker, source, false, requests);

            source.downloadCase = 3; // once a day
            assertDue(false, checker, source, false, requests);
            file.setLastModified(System.currentTimeMillis() - 2 * DAY);
            assertDue(true, checker, source, false, requests);

            source.downloadCase = 4; // once a week
            // Two days is past the daily limit but inside the weekly one, so the same age gives
            // not due here where it gave due for case 3.
            file.setLastModified(System.currentTimeMillis() - 2 * DAY);
            assertDue(false, checker, source, false, requests);
            file.setLastModified(System.currentTimeMillis() - 8 * DAY);
            assertDue(true, checker, source, false, requests);
        } finally {
            // The server is stopped and the shared database closed and cleared even when an
            // assertion fails, so later tests in the process do not find it still set.
            server.stop(0);
            PlaylistUpdater.epgDatabase.close();
            PlaylistUpdater.epgDatabase = null;
        }
    }

    /**
     * Besides the return value, checks that the server saw exactly one new request when due and
     * none otherwise.
     */
    private static void assertDue(boolean due, EpgUpdateChecker checker, EpgSource source, boolean force, AtomicInteger requests) {
        int before = requests.get();
        assertEquals(due, checker.downloadIfDue(source, force));
        assertEquals(due ? before + 1 : before, requests.get());
    }
}
