/*
 * Checks the first start's login dialog and what the PlaylistUpdater it starts does, with Java's
 * HTTP traffic sent through a loopback proxy by the http.proxyHost and http.proxyPort properties.
 * The proxy answers 404 to every request and delays /slow by three seconds, so nothing real is
 * fetched and the cached-channel test gets time before any load finishes. start builds the
 * activity and idles the main looper. stop destroys the activity and waits for PlaylistUpdater
 * threads. tearDown calls stop before clearing the properties and stopping the proxy, so no
 * updater outlives its test.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.hypespp.po.R;
import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.database.PlaylistDatabase;
import com.valsano.perfectplayer.epg.EpgSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The first start's login and the updater it starts; the provider's host is proxied to a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private HttpServer proxy;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // a slow playlist: the load after the cached channels takes its time
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // The delay keeps the load of the cached playlist's URL in flight while the
                    // test waits for the first published channels.
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        proxy.start();
        // These system properties route plain HTTP URL connections through the loopback proxy for
        // the rest of the test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
    }

    @After
    public void tearDown() throws Exception {
        stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
    }

    private PlayerOverlayView start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the posted work, so the login dialog is already showing when the test looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        return Frames.overlay(controller.get());
    }

    private void stop() throws Exception {
        if (controller == null) return;
        controller.destroy();
        controller = null;
        // PlaylistUpdater is a Thread, and joining each one for up to 20 s keeps a running updater
        // from touching the database or preferences after the activity is gone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PlaylistUpdater) thread.join(20000);
        }
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, running main-looper work each round; the
        // final check makes a timeout fail the test.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static Dialog shownDialog() {
        // Only a showing dialog counts, so a dismissed login reads as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void firstStartAsksForLoginUntilBothFieldsAreFilledThenAddsThePresetEpgAndTheNextStartAsksNone() throws Exception {
        start();
        Dialog login = shownDialog();
        assertNotNull(login);
        ((EditText) login.findViewById(R.id.etUsername)).setText("demo");
        login.findViewById(R.id.btnOk).performClick();
        // With the password empty, the same dialog stays up and no username is stored.
        assertSame(login, shownDialog());
        assertNull(MainActivity.preferences.getString("mod_username", null));

        ((EditText) login.findViewById(R.id.etPassword)).setText("demo");
        login.findViewById(R.id.btnOk).performClick();
        assertNull(shownDialog());
        // the updater runs: populateURLs adds the provider's EPG source from the stored login
        waitFor(() -> {
            EpgDatabase db = PlaylistUpdater.epgDatabase;
            // The null checks cover the time before the updater has opened its database.
            ArrayList<EpgSource> sources = db == null || db.database == null ? null : db.listSources(2);
            return sources != null && sources.size() == 1 && sources.get(0).url.contains("username=demo&password=demo");
        });
        stop();

        start();
        // The login is stored by now, so the second start shows no dialog.
        assertNull(shownDialog());
        waitFor(() -> PlaylistUpdater.epgDatabase != null);
    }

    @Test
    public void secondStartPublishesTheCachedChannelsFirst() throws Exception {
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        // Preset as after a finished first start, so this start shows no login dialog.
        MainActivity.preferences.edit().putBoolean("mod_show_login", false).putBoolean("mod_urls_loaded", true).commit();
        Channel cached = new Channel();
        cached.name = "Cached";
        cached.url = "http://127.0.0.1/1.ts";
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(cached);
        PlaylistDatabase db = new PlaylistDatabase(MainActivity.appContext);
        db.open();
        db.init();
        cached.account = new Account();
        cached.account.number = 1;
        // The playlist's URL is the proxy's slow path, so the fresh load cannot publish before the
        // cached channels do.
        cached.account.url = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/slow";
        db.addPlaylist(cached.account);
        db.saveChannels(channels, null);
        db.close();

        PlayerOverlayView view = start();
        assertNull(shownDialog());
        // the first channels the view gets, before the load's
        for (int i = 0; i < 400 && view.publishedChannels == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(50);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, view.publishedChannels.size());
        assertEquals("Cached", view.publishedChannels.get(0).name);
    }
}
