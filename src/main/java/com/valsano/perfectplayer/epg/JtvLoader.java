/*
 * Unpacks every zip entry into memory, keyed by its bare file name. Then, in one transaction, it
 * clears the source's stored data and adds a channel and its programmes for each .ndx that has a
 * matching .pdt, publishing progress after each one. A zip that cannot be read stops the load
 * before the database is touched. A malformed record stops parsing, but the transaction is still
 * committed with whatever was inserted before it.
 */
package com.valsano.perfectplayer.epg;

import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads one stored JTV file (a zip holding NAME.ndx and NAME.pdt per channel) into the EPG database.
 * A .ndx holds a 16-bit count and 12-byte records: 2 unused bytes, the start as a Windows FILETIME
 * and the 16-bit offset of the title in the .pdt, where each title is a 16-bit length and CP1251
 * text. A programme ends where the next one starts, so the last record only closes the one before.
 */
public class JtvLoader {

    private static final String TAG = "j";
    private static final long FILETIME_EPOCH = 11644473600000L; // ms from 1601-01-01 to 1970-01-01

    public static void load(EpgSource source, PlaylistUpdater updater) {
        HashMap<String, byte[]> files = new HashMap<>();
        // JTV archives name their entries in the DOS Cyrillic code page
        try (ZipInputStream zip = new ZipInputStream(MainActivity.appContext.openFileInput(source.fileName()), Charset.forName("IBM866"))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = zip.read(buffer)) > 0) data.write(buffer, 0, count);
                String name = entry.getName();
                // The folder part is dropped, so a later entry with the same bare name replaces an
                // earlier one.
                files.put(name.substring(name.lastIndexOf('/') + 1), data.toByteArray());
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Error reading EPG JTV file: " + source.fileName(), e);
            return;
        }

        EpgDatabase db = PlaylistUpdater.epgDatabase;
        Charset titleCharset = Charset.forName("windows-1251");
        int channelCount = 0;
        int done = 0;
        db.database.beginTransaction();
        try {
            // Deleting inside the transaction makes the removal of old data and the inserts land
            // together.
            db.deleteSourceData(source.id);
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // done counts every entry, .pdt and other files included, so progress is measured
                // against all entries.
                ++done;
                String fileName = file.getKey();
                if (!fileName.toLowerCase().endsWith(".ndx")) continue;
                String name = fileName.substring(0, fileName.length() - 4);
                // Only an all-caps .NDX looks for .PDT; any other case of the extension, such as
                // .Ndx, looks for .pdt.
                byte[] pdt = files.get(name + (fileName.endsWith(".NDX") ? ".PDT" : ".pdt"));
                if (pdt == null) continue;

                Channel channel = new Channel();
                channel.xmltvId = name;
                channel.displayName = name.replace(' ', '_').toUpperCase();
                channel.id = db.insertChannel(source.id, channel);
                ++channelCount;

                ByteBuffer ndx = ByteBuffer.wrap(file.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer titles = ByteBuffer.wrap(pdt).order(ByteOrder.LITTLE_ENDIAN);
                // The count is read as unsigned, so values above 32767 do not turn negative.
                int records = ndx.getShort() & 0xFFFF;
                EpgEntry programme = null;
                for (int i = 0; i < records; i++) {
                    ndx.getShort();
                    // A FILETIME counts 100-ns units since 1601; dividing by 10000 gives ms since
                    // 1601, and subtracting the epoch gives Unix ms, so 116444736000000000 becomes
                    // 0.
                    long start = ndx.getLong() / 10000 - FILETIME_EPOCH;
                    int offset = ndx.getShort() & 0xFFFF;
                    // Each record supplies the previous programme's stop, so only then is that
                    // programme inserted; the last record's programme is never stored.
                    if (programme != null) {
                        programme.stop = start;
                        db.insertProgramme(channel.id, source.id, programme);
                    }
                    programme = new EpgEntry();
                    programme.startTime = start;
                    // The absolute getShort reads the length at the title's offset without moving
                    // the buffer's position.
                    int length = titles.getShort(offset) & 0xFFFF;
                    programme.title = new String(pdt, offset + 2, length, titleCharset);
                }
                FileDownloader.publishProgress(100.0F * done / files.size(), false, updater);
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            Log.w(TAG, "Corrupted EPG JTV file: " + source.fileName());
        } finally {
            FileDownloader.publishProgress(100.0F, true, updater);
            // Being in finally, this commits the deletion and any partial inserts even after a
            // corrupted file.
            db.database.setTransactionSuccessful();
            db.database.endTransaction();
            db.closeProgrammeStatement();
            db.closeChannelStatement();
        }
        Log.i(TAG, "EPG JTV parsed with " + channelCount + " channels");
    }
}
