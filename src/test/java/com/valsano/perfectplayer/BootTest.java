/*
 * Checks the boot path end to end. With the remote and autostart preferences on, a boot-completed
 * broadcast to BootupReceiver must start StandbyService and MainActivity. The service is then
 * created directly, and a UDP discovery request over the loopback must get an answer carrying a
 * name and a UUID. Last, the receiver's disable action must switch the remote preference off.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsano.perfectplayer.remote.StandbyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** The boot start, the remote control service and its discovery answer. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceAndTheProgramWhichAnswersDiscoveryUntilTheRemoteIsDisabled() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Both flags are set before the broadcast; the assertions below expect the receiver to
        // start both components once they are on.
        preferences.edit().putBoolean("pref_key_enable_perfect_remote", true).putBoolean("pref_key_autostart_at_bootup", true).commit();
        BootupReceiver receiver = new BootupReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // peek leaves the service intent queued, while getNextStartedActivity below takes the
        // activity intent off its own queue.
        assertEquals(StandbyService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Intent program = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), program.getComponent().getClassName());
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, so that bit
        // must be set.
        assertTrue((program.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the service runs: a discovery request on its UDP port is answered
        ServiceController<StandbyService> service = Robolectric.buildService(StandbyService.class).create();
        // Port 0 binds any free local port on the loopback, so the service's reply comes back to
        // this socket.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Each receive waits at most one second, so the twenty tries below bound the whole
            // wait to about twenty seconds.
            socket.setSoTimeout(1000);
            byte[] request = "DISCOVER_PPSERVER_REQUEST".getBytes(StandardCharsets.UTF_8);
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            // the server may still be opening its port: the request is sent again until answered
            for (int i = 0; answer.getLength() == 256 && i < 20; i++) {
                socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), 18888));
                try {
                    socket.receive(answer);
                } catch (java.net.SocketTimeoutException ignored) {
                }
            }
            // Only the received length is decoded; the rest of the 256-byte buffer is unused.
            String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("DISCOVER_PPSERVER_RESPONSE:NAME=\""));
            assertTrue(text.contains("UUID=\""));
        } finally {
            // Destroyed in finally so the service's port is released even when an assertion fails.
            service.destroy();
        }

        // The same receiver handles the disable action; the default of true in the read means a
        // missing key also fails the check.
        receiver.onReceive(app, new Intent("disable_perfect_remote"));
        assertFalse(preferences.getBoolean("pref_key_enable_perfect_remote", true));
    }
}
