/*
 * Holds, for each item key, the decoder chosen and where playback stood, in a static map in memory
 * backed by media_info_cache.json in the app's files. load replaces the map with the file's
 * contents, put stores one entry and rewrites the whole file, and cleanup trims the map to the
 * entries with the newest timestamps and rewrites the file. get, getDelay and getProgress read
 * only the map, so entries saved by an earlier run are seen only after load.
 */
package com.valsano.perfectplayer.decoder;

import com.valsano.perfectplayer.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What is known per item key (PlaybackController.getItemKey, a URL or a menu's key): the decoder
 * chosen for it and where its playback was left. Kept in a file in the app's files.
 */
public class MediaInfoCache
{
    /**
     * One item's record; position and duration are in ms, and timestamp is the wall-clock time of
     * the write, which cleanup sorts by.
     */
    public static class CacheEntry
    {
        public String decoder;
        public long timestamp;
        public long position;
        public long duration;
    }

    // cleanup keeps the entries written last
    private static final int MAX_ENTRIES = 1000;

    /**
     * Shared by all methods; put replaces any entry already held under the same key.
     */
    private static final HashMap<String, CacheEntry> entries = new HashMap<>();

    private static File getFile()
    {
        return new File(MainActivity.appContext.getFilesDir(), "media_info_cache.json");
    }

    public static void load()
    {
        entries.clear();
        File file = getFile();
        if (!file.exists())
            return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            // The file is read whole, with its size cast to int.
            byte[] data = new byte[(int)file.length()];
            in.readFully(data);
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject item = json.getJSONObject(key);
                CacheEntry entry = new CacheEntry();
                // Fields missing from the file come back as null or 0.
                entry.decoder = item.optString("decoder", null);
                entry.timestamp = item.optLong("timestamp");
                entry.position = item.optLong("position");
                entry.duration = item.optLong("duration");
                entries.put(key, entry);
            }
        }
        catch (IOException | JSONException ex)
        {
            // Any read or parse failure leaves the map empty rather than half filled.
            entries.clear();
        }
    }

    private static void save()
    {
        // Writes over the old file; a failure is ignored and leaves the map unchanged.
        try (FileOutputStream out = new FileOutputStream(getFile()))
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheEntry> entry : entries.entrySet())
            {
                CacheEntry value = entry.getValue();
                // org.json drops a key that is put with a null value, so a null decoder is simply
                // absent and reads back as null.
                json.put(entry.getKey(), new JSONObject().put("decoder", value.decoder)
                    .put("timestamp", value.timestamp).put("position", value.position)
                    .put("duration", value.duration));
            }
            out.write(json.toString().getBytes("UTF-8"));
        }
        catch (IOException | JSONException ex)
        {
        }
    }

    public static CacheEntry get(String key)
    {
        return entries.get(key);
    }

    public static void put(String key, CacheEntry entry)
    {
        entries.put(key, entry);
        save();
    }

    public static void cleanup()
    {
        if (entries.size() <= MAX_ENTRIES)
            return;
        ArrayList<Map.Entry<String, CacheEntry>> list = new ArrayList<>(entries.entrySet());
        // Newest first, e.g. with 1003 entries the three with the oldest timestamps fall from
        // index 1000 on and are removed.
        Collections.sort(list, (a, b) -> Long.compare(b.getValue().timestamp, a.getValue().timestamp));
        for (Map.Entry<String, CacheEntry> entry : list.subList(MAX_ENTRIES, list.size()))
            entries.remove(entry.getKey());
        save();
    }

    /** Where playback of the item was left, in ms; 0 when unknown. */
    public static long getDelay(String key)
    {
        CacheEntry entry = entries.get(key);
        return entry != null ? entry.position : 0;
    }

    /** The part of the item played, 0 to 1; 0 when unknown. */
    public static float getProgress(String key)
    {
        CacheEntry entry = entries.get(key);
        // E.g. position 30000 of duration 120000 gives 0.25; a duration of 0 or less gives 0.
        return entry != null && entry.duration > 0 ? (float)entry.position / entry.duration : 0;
    }
}
