package com.valsano.perfectplayer.series;

import android.util.Log;

import com.valsano.perfectplayer.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flagged (favourite) items of each playlist, by its name, kept across starts in the app's
 * files: {name: {id: [name, id, type, info, cover]}}, in the order they were flagged.
 */
public class PluginUtils {
	private static final String TAG = "PluginUtils";
	/**
	 * This is the in-memory copy; changes reach the file only through save.
	 */
	private static JSONObject flagged = new JSONObject();

	private static File getFile() {
		return new File(MainActivity.appContext.getFilesDir(), "plugins.json");
	}

	/** Reads the kept items; none when the file is missing or unreadable. */
	public static void init() {
		// The reset matters when init runs again: a failed read then leaves no items, not the
		// earlier set.
		flagged = new JSONObject();
		try {
			flagged = new JSONObject(new String(Files.readAllBytes(getFile().toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.i(TAG, "No flagged items read: " + e.getMessage());
		}
	}

	public static void save() {
		try {
			// The whole map is rewritten as UTF-8 each time, the same charset init reads it with.
			Files.write(getFile().toPath(), flagged.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "Flagged items not saved", e);
		}
	}

	public static boolean isFlagged(String plugin, String id) {
		JSONObject items = flagged.optJSONObject(plugin);
		// A null id is never flagged.
		return items != null && id != null && items.has(id);
	}

	/** Flags or unflags the item, given as its fields, of which the second is its id. */
	public static void setFlagged(String plugin, String[] item, boolean flag) {
		try {
			JSONObject items = flagged.optJSONObject(plugin);
			if (items == null) {
				items = new JSONObject();
				flagged.put(plugin, items);
			}
			if (flag) {
				// Flagging an id again replaces its fields. Nothing is written until save.
				items.put(item[1], new JSONArray(item));
			} else {
				// Unflagging an id that is not flagged changes nothing.
				items.remove(item[1]);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static int countFlagged(String plugin) {
		JSONObject items = flagged.optJSONObject(plugin);
		return items != null ? items.length() : 0;
	}

	/** The flagged items' fields, in the order they were flagged. */
	public static ArrayList<String[]> getFlagged(String plugin) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		JSONObject items = flagged.optJSONObject(plugin);
		// A playlist with no entry yields an empty list.
		Iterator<String> ids = items != null ? items.keys() : new ArrayList<String>().iterator();
		while (ids.hasNext()) {
			JSONArray fields = items.optJSONArray(ids.next());
			String[] item = new String[fields.length()];
			for (int i = 0; i < item.length; i++) {
				// A JSON null stays null, because optString would turn it into the text "null".
				item[i] = fields.isNull(i) ? null : fields.optString(i);
			}
			list.add(item);
		}
		return list;
	}

	/** The header an editable playlist is loaded under: the name its items are kept by. */
	public static String loadHeader(String plugin) {
		return plugin;
	}
}
