/*
 * Answers UDP discovery probes on port 18888 so that clients on the local network can find this
 * device, replying with its model name, a persistent UUID and a protocol version. The static
 * start() builds the single instance and hands it to the executor, where run() loops until stop()
 * raises the flag or the thread is interrupted. stop() also clears the static reference, so the
 * next start() builds and runs a fresh server. The UUID is read from private shared preferences,
 * or generated and saved there on first use, so it stays the same across restarts.
 */
package com.valsano.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.Executor;

public class DiscoveryServer implements Runnable {

    private static DiscoveryServer instance;
    private static final String TAG = "c";
    private String uuid;
    private DatagramSocket socket = null;
    /**
     * Volatile because stop() writes it on the caller's thread while run() reads it on the
     * executor's thread.
     */
    private volatile boolean stopRequested = false;

    private DiscoveryServer(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.valsano.ppremote.server_data", Context.MODE_PRIVATE);
        uuid = preferences.getString("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("UUID", uuid).apply();
        }
    }

    /**
     * A call while a server exists returns that instance and ignores the new context and executor.
     */
    public static DiscoveryServer start(Context context, Executor executor) {
        if (instance == null) {
            instance = new DiscoveryServer(context);
            executor.execute(instance);
        }
        return instance;
    }

    public static void stop() {
        // Only raises the flag; run() closes the socket when its loop next checks, so the port can
        // stay bound for up to about a second.
        if (instance == null) return;
        instance.stopRequested = true;
        instance = null;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void run() {
        byte[] receiveData = new byte[128];
        byte[] sendData;

        String deviceName = Build.MODEL;
        // The name is cut to 64 characters, and '=' and '"' are replaced so they cannot break the
        // KEY="value"; reply format; for example My"TV=1 becomes My'TV-1.
        if (deviceName.length() > 64) deviceName = deviceName.substring(0, 64);
        deviceName = deviceName.replaceAll("=", "-").replaceAll("\"", "'");

        Log.d(TAG, "PPR: DiscoveryServer THREAD STARTED.");
        while (!Thread.currentThread().isInterrupted() && !stopRequested) {
            try {
                try {
                    if (socket == null) {
                        // Opened lazily inside the loop so that, after an I/O error drops it, the
                        // next pass binds a new one.
                        socket = new DatagramSocket(18888, InetAddress.getByName("0.0.0.0"));
                        socket.setBroadcast(true);
                        // Short timeout so the loop can notice a stop request
                        socket.setSoTimeout(1000);
                    }

                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    // If nothing arrives within the timeout, receive throws
                    // SocketTimeoutException, an InterruptedIOException that the outer catch
                    // ignores, so the loop simply rechecks its stop conditions.
                    socket.receive(receivePacket);

                    Log.d(TAG, "PPR: Discovery request received from: " + receivePacket.getAddress().getHostAddress());

                    // Trimming lets a probe with a trailing newline still match; anything past 128
                    // bytes is lost to the buffer size.
                    String message = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8").trim();

                    if (message.equals("DISCOVER_PPSERVER_REQUEST")) {

                        // For a model "TV" this gives
                        // DISCOVER_PPSERVER_RESPONSE:NAME="TV";UUID="<uuid>";VER="4"; as UTF-8
                        // bytes.
                        sendData = new StringBuilder(128)
                                .append("DISCOVER_PPSERVER_RESPONSE:")
                                .append("NAME=\"").append(deviceName).append("\";")
                                .append("UUID=\"").append(uuid).append("\";")
                                .append("VER=\"").append(4).append("\";")
                                .toString()
                                .getBytes("UTF-8");

                        // The reply is sent unicast to the address and port the probe came from.
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, receivePacket.getAddress(), receivePacket.getPort());
                        socket.send(sendPacket);

                        Log.d(TAG, "PPR: Discovery reply sent to: " + sendPacket.getAddress().getHostAddress());
                    }

                } catch (SocketException ex) {

                    try {
                        // Waiting 2 s after a socket error, such as the port failing to bind,
                        // keeps the loop from spinning on repeated failures.
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }

                    Log.d(TAG, ex.toString());
                }
            } catch (InterruptedIOException ignored) {
            } catch (IOException ex) {
                Log.d(TAG, ex.toString());
                // Other I/O errors drop the socket so the next pass opens a new one.
                if (socket != null) socket.close();
                socket = null;
            }
        }

        // Closing on exit frees the port so a later start() can bind it again.
        if (socket != null) socket.close();
        socket = null;

        Log.d(TAG, "PPR: DiscoveryServer THREAD STOPPED.");
    }
}
