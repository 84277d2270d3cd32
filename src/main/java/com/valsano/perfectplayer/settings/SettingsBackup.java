/*
 * Saves every shared preference as a JSON object mapping each key to a {type, value} pair, and
 * reads such a file back into a preferences editor. backupTo gathers the static
 * MainActivity.preferences, then adds each playlist and EPG source from the static PlaylistUpdater
 * databases under numbered keys. Each entry passes through put, which writes the type tag. restore
 * reads that tag back to choose the editor method, so put's tags and restore's cases must be kept
 * in step.
 */
package com.valsano.perfectplayer.settings;

import android.content.SharedPreferences;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.epg.EpgSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The settings file (.ppbck, JSON): every setting with its type, and the user's playlists and EPG
 * sources as the settings pref_key_playlist_N and pref_key_epg_N, which the updater moves back
 * into its databases when it starts.
 */
public class SettingsBackup {

    /** Writes the file into the folder; false when that fails. */
    public boolean backupTo(String dir) {
        try {
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, ?> entry : MainActivity.preferences.getAll().entrySet())
                put(settings, entry.getKey(), entry.getValue());
            // Either database may be null, and then its entries are left out of the file.
            if (PlaylistUpdater.playlistDatabase != null) {
                int i = 1;
                for (Account account : PlaylistUpdater.playlistDatabase.getPlaylists(1)) {
                    JSONObject playlist = new JSONObject().put("name", account.name).put("url", account.url)
                            .put("type", account.type).put("secondary", account.secondary).put("enabled", account.enabled)
                            .put("auto_update", account.autoUpdate).put("visible", account.visible);
                    // The playlist goes in as JSON text under the string type, so restore puts it
                    // back as a plain string and not as an object.
                    put(settings, "pref_key_playlist_" + i++, playlist.toString());
                }
            }
            if (PlaylistUpdater.epgDatabase != null) {
                int i = 1;
                for (EpgSource source : PlaylistUpdater.epgDatabase.listSources(2)) {
                    // A source whose format is 2 stores the jtv format value, and any other source
                    // stores the xmltv one.
                    String format = MainActivity.appContext.getString(source.format == 2 ? R.string.epg_format_value_jtv : R.string.epg_format_value_xmltv);
                    // The four fields are joined with ';', as url;format;downloadCase;timeShift,
                    // so a url holding ';' is not split apart here.
                    put(settings, "pref_key_epg_" + i++, source.url + ";" + format + ";" + source.downloadCase + ";" + source.timeShift);
                }
            }
            // Locale.US keeps the digits ASCII. Two backups made within the same second get the
            // same name.
            String name = "settings-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".ppbck";
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                // toString(1) indents each nesting level by one space.
                out.write(settings.toString(1).getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    private static void put(JSONObject settings, String key, Object value) throws JSONException {
        // Any value that is not a boolean, int, long, float or set is tagged as a string. A set is
        // written as a JSON array of its items.
        String type = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" : value instanceof Long ? "long"
                : value instanceof Float ? "float" : value instanceof Set ? "set" : "string";
        settings.put(key, new JSONObject().put("type", type).put("value", value instanceof Set ? new JSONArray((Set<?>) value) : value));
    }

    /** Puts the file's settings into the editor; false when the file is no settings file. */
    public static boolean restore(String path, SharedPreferences.Editor editor) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is read into memory before parsing, because JSONObject needs the
            // complete text.
            for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
            JSONObject settings = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each top-level value must be an object holding a type. If not, a JSONException
                // returns false, but the entries read before it stay in the editor.
                JSONObject entry = settings.getJSONObject(key);
                switch (entry.getString("type")) {
                    case "boolean":
                        editor.putBoolean(key, entry.getBoolean("value"));
                        break;
                    case "int":
                        editor.putInt(key, entry.getInt("value"));
                        break;
                    case "long":
                        editor.putLong(key, entry.getLong("value"));
                        break;
                    case "float":
                        // JSON holds numbers as doubles, so the value is narrowed back to float.
                        editor.putFloat(key, (float) entry.getDouble("value"));
                        break;
                    case "set":
                        JSONArray array = entry.getJSONArray("value");
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                        editor.putStringSet(key, set);
                        break;
                    // Both the string type and any unknown tag end up here.
                    default:
                        editor.putString(key, entry.getString("value"));
                }
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
