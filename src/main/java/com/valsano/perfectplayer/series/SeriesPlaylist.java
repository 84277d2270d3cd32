/*
 * Browses a series catalogue from an account's server in three levels: the series list, the
 * seasons of one series, and the episodes of one season. The fetch method downloads the JSON for
 * the current stage into response, and reload parses it into five parallel lists that the getters
 * expose by index. The openItem and leaveFolder methods move between stages and keep the selected
 * series, season, cover and plot so that lower levels can be rebuilt. The episodes level reuses
 * the seasons response, so moving between stages 2 and 3 needs no new download.
 */
package com.valsano.perfectplayer.series;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesPlaylist implements Playlist {
	private static final String TAG = "g";
	// 1 -> series
	// 2 -> seasons
	// 3 -> episodes
	private int stage = 1;
	/**
	 * Series id sent as series_id in the stage 2 and 3 request; null at stage 1.
	 */
	private String selectedSeries = null;
	/**
	 * Season key picked at stage 2 and compared with the keys under "episodes"; parseEpisodes
	 * lists nothing while it is null.
	 */
	private String selectedSeason = null;
	/**
	 * Cover of the chosen series, replaced by the chosen season's cover when that is not null;
	 * seasons without their own cover and all episodes show it.
	 */
	private String cover = null;
	/**
	 * Info text of the chosen season, copied into every episode's description.
	 */
	private String plot = null;

	private String response = "";
	/**
	 * The five lists run in parallel, so position i in each describes the same item; storeItems
	 * fills them together and search removes from all of them, which keeps their sizes equal.
	 */
	private ArrayList<String> names = null;
	private ArrayList<String> ids = null;
	private ArrayList<Integer> types = null;
	private ArrayList<String> infos = null;
	private ArrayList<String> covers = null;

	private String title;
	private Account account;

	/**
	 * One parsed row that is sorted by order before its fields go into the parallel lists.
	 */
	private class SeriesEntry implements Comparable<SeriesEntry> {
		public int order = 0;
		public String name = null;
		public String id = null;
		public int type = 0;
		public String info = null;
		public String coverUrl = null;

		/**
		 * Compares instead of subtracting, so orders near the int limits cannot overflow into the
		 * wrong sign.
		 */
		public int compareOrder(SeriesEntry other) {
			if (order == other.order) {
				return 0;
			} else if (order < other.order) {
				return -1;
			}
			return 1;
		}

		@Override
		public int compareTo(SeriesEntry another) {
			return compareOrder(another);
		}

	}

	/**
	 * Loads the account before any URL is built from its server and credentials.
	 */
	public SeriesPlaylist(Account aAccount, String aTitle) {
		account = aAccount;
		if (account != null) {
			account.load();
		}
		title = aTitle;
	}

	/**
	 * Drops the current lists first, so a response that yields no items leaves them null and
	 * getTitles returns null instead of the previous level.
	 */
	private void reload() {
		names = null;
		ids = null;
		types = null;
		infos = null;
		covers = null;
		if (response == null) {
			return;
		}
		if (account == null) {
			return;
		}
		switch (stage) {
			case 1:
				parseSeriesList();
				break;
			case 2:
				parseSeasonsObject();
				break;
			case 3:
				parseEpisodes();
				break;
			default:
				return;
		}

	}

	/**
	 * Builds one line per non-empty field in a fixed order, joined by newlines, each label wrapped
	 * in braces; for example only genre and rating present gives "{Genre: }Drama\n{Rating: }7".
	 */
	private void appendVideoInfo(SeriesEntry seriesEntry, JSONObject jsonVideo)
			throws JSONException {

		boolean comma = false;
		// In right-to-left mode the text opens with U+202B, right-to-left embedding, and is closed
		// by U+202C at the end.
		seriesEntry.info = (PlayerOverlayView.isRightToLeft ? "\u202B" : "");

		if (jsonVideo.has("genre")
				&& !jsonVideo.isNull("genre")
				&& !TextUtils.isEmpty(jsonVideo.getString("genre"))) {
			seriesEntry.info += "{" + MainActivity.appContext.getString(R.string.text_video_genre)
					+ ": }"
					+ jsonVideo.getString("genre");
			comma = true;
		}
		if (jsonVideo.has("plot") && !jsonVideo.isNull("plot")
				&& !TextUtils.isEmpty(jsonVideo.getString("plot"))) {
			seriesEntry.info += (comma ? "\n" : "")
					+ "{" + MainActivity.appContext.getString(R.string.text_video_plot)
					+ ": }"
					+ jsonVideo.getString("plot");
			comma = true;
		}
		if (jsonVideo.has("cast") && !jsonVideo.isNull("cast")
				&& !TextUtils.isEmpty(jsonVideo.getString("cast"))) {
			seriesEntry.info += (comma ? "\n" : "")
					+ "{" + MainActivity.appContext.getString(R.string.text_video_cast)
					+ ": }"
					+ jsonVideo.getString("cast");
			comma = true;
		}
		if (jsonVideo.has("rating") && !jsonVideo.isNull("rating")
				&& !TextUtils.isEmpty(jsonVideo.getString("rating"))) {
			seriesEntry.info += (comma ? "\n" : "")
					+ "{" + MainActivity.appContext.getString(R.string.text_video_rating)
					+ ": }"
					+ jsonVideo.getString("rating");
			comma = true;
		}
		if (jsonVideo.has("director")
				&& !jsonVideo.isNull("director")
				&& !TextUtils.isEmpty(jsonVideo.getString("director"))) {
			seriesEntry.info += (comma ? "\n" : "")
					+ "{" + MainActivity.appContext.getString(R.string.text_video_director)
					+ ": }"
					+ jsonVideo.getString("director");
			comma = true;
		}
		// As the last field it does not set comma, since nothing follows it.
		if (jsonVideo.has("releasedate") && !jsonVideo.isNull("releasedate")
				&& !TextUtils.isEmpty(jsonVideo.getString("releasedate"))) {
			seriesEntry.info += (comma ? "\n" : "")
					+ "{" + MainActivity.appContext.getString(R.string.text_video_release_date)
					+ ": }"
					+ jsonVideo.getString("releasedate");
		}
		if (PlayerOverlayView.isRightToLeft)
			seriesEntry.info += "\u202C";
	}

	/**
	 * Sorting uses Collections.sort, which is stable, so entries with equal order keep their JSON
	 * order; with an empty input nothing is created and the lists stay null.
	 */
	private void storeItems(ArrayList<SeriesEntry> series) {
		if (series.size() > 0) {
			Collections.sort(series);
			if (names == null) {
				names = new ArrayList<String>(series.size());
			}
			if (ids == null) {
				ids = new ArrayList<String>(series.size());
			}
			if (types == null) {
				types = new ArrayList<Integer>(series.size());
			}
			if (covers == null) {
				covers = new ArrayList<String>(series.size());
			}
			if (infos == null) {
				infos = new ArrayList<String>(series.size());
			}
			for (int i = 0; i < series.size(); i++) {
				try {
					names.add(series.get(i).name);
				} catch (Exception e) {
					names.add("-");
				}
				try {
					ids.add(series.get(i).id);
				} catch (Exception e) {
					ids.add(null);
				}
				try {
					types.add(series.get(i).type);
				} catch (Exception e) {
					// fall back to a playable item
					types.add(1);
				}
				try {
					covers.add(series.get(i).coverUrl);
				} catch (Exception e) {
					covers.add(null);
				}
				try {
					infos.add(series.get(i).info);
				} catch (Exception e) {
					infos.add(null);
				}
			}
		}
	}

	/**
	 * A season without season_number is skipped; otherwise its number becomes both the sort order
	 * and the id, so season 3 gets id "3" and sorts before season 10.
	 */
	private void parseSeason(JSONObject seasonObject, ArrayList<SeriesEntry> series)
			throws JSONException {
		SeriesEntry entry = new SeriesEntry();
		// folder
		entry.type = 2;
		entry.order = seasonObject.has("season_number")
				&& !seasonObject.isNull("season_number")
				? seasonObject.getInt("season_number") : -1;
		if (entry.order == -1) {
			return;
		}
		entry.name = (seasonObject.has("name") && !seasonObject.isNull("name")
				? seasonObject.getString("name") : null);
		entry.id = Integer.toString(entry.order);
		entry.coverUrl = seasonObject.has("cover_big") && !seasonObject.isNull("cover_big") ?
				seasonObject.getString("cover_big") : null;
		// Cover falls back from cover_big to cover to the chosen series' cover.
		if (entry.coverUrl == null) {
			entry.coverUrl = seasonObject.has("cover") && !seasonObject.isNull("cover") ?
					seasonObject.getString("cover") : null;
		}
		if (entry.coverUrl == null) {
			entry.coverUrl = cover;
		}
		appendSeasonInfo(entry, seasonObject);
		series.add(entry);
	}

	/**
	 * Same layout as appendVideoInfo, but reads the season fields overview and air_date.
	 */
	private void appendSeasonInfo(SeriesEntry seriesEntry, JSONObject jsonVideo)
			throws JSONException {

		boolean comma = false;
		seriesEntry.info = (PlayerOverlayView.isRightToLeft ? "\u202B" : "");

		if (jsonVideo.has("overview") && !jsonVideo.isNull("overview")
				&& !TextUtils.isEmpty(jsonVideo.getString("overview"))) {
			seriesEntry.info += "{" + MainActivity.appContext.getString(R.string.text_video_plot)
					+ ": }"
					+ jsonVideo.getString("overview");
			comma = true;
		}
		if (jsonVideo.has("air_date")
				&& !jsonVideo.isNull("air_date")
				&& !TextUtils.isEmpty(jsonVideo.getString("air_date"))) {
			seriesEntry.info += (comma ? "\n" : "")
					+ "{" + MainActivity.appContext.getString(R.string.text_video_release_date)
					+ ": }"
					+ jsonVideo.getString("air_date");
		}
		if (PlayerOverlayView.isRightToLeft)
			seriesEntry.info += "\u202C";
	}

	/**
	 * Expects the response to be a JSON array of series objects; if parsing fails partway, the
	 * entries read so far are still stored.
	 */
	private void parseSeriesList() {
		ArrayList<SeriesEntry> series = new ArrayList<SeriesEntry>();
		try {
			JSONArray seriesArray = new JSONArray(response);
			for (int i = 0; i < seriesArray.length(); i++) {
				JSONObject seriesObject = seriesArray.getJSONObject(i);
				SeriesEntry entry = new SeriesEntry();
				// folder
				entry.type = 2;
				if (seriesObject.has("num")
						&& !seriesObject.isNull("num")) {
					try {
						// A missing or non-numeric num leaves order 0, so such series sort before
						// numbered ones.
						entry.order = Integer.parseInt(seriesObject.getString("num"));
					} catch (Exception e) {
						Log.w(TAG, e.getMessage(), e);
					}
				}
				entry.name = (seriesObject.has("name")
						&& !seriesObject.isNull("name")
						? seriesObject.getString("name") : null);
				entry.id = seriesObject.has("series_id")
						&& !seriesObject.isNull("series_id")
						? seriesObject.getString("series_id") : null;
				entry.coverUrl = (seriesObject.has("cover")
						&& !seriesObject.isNull("cover")
						? seriesObject.getString("cover") : null);
				appendVideoInfo(entry, seriesObject);
				series.add(entry);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		storeItems(series);
	}

	/**
	 * The seasons may come as an array or as an object keyed by anything; both forms go through
	 * parseSeason.
	 */
	private void parseSeasonsObject() {
		ArrayList<SeriesEntry> series = new ArrayList<SeriesEntry>();
		try {
			JSONObject episodesObject = new JSONObject(response);
			if (episodesObject.has("seasons")) {
				Object seasonsObject = episodesObject.get("seasons");
				if (seasonsObject instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) seasonsObject).length(); i++) {
						parseSeason(((JSONArray) seasonsObject).getJSONObject(i), series);
					}
				} else if (seasonsObject instanceof JSONObject) {
					Iterator<String> seasonsIterator = ((JSONObject) seasonsObject).keys();
					while (seasonsIterator.hasNext()) {
						String seasonKey = seasonsIterator.next();
						parseSeason(((JSONObject) seasonsObject).getJSONObject(seasonKey), series);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		storeItems(series);
	}

	/**
	 * Reads the seasons response again and lists only the array under the key equal to
	 * selectedSeason.
	 */
	private void parseEpisodes() {
		if (selectedSeason == null) {
			return;
		}
		ArrayList<SeriesEntry> series = new ArrayList<SeriesEntry>();
		try {
			JSONObject episodesObject = new JSONObject(response);
			if (episodesObject.has("episodes")) {
				JSONObject selectedSeasonObject = episodesObject.getJSONObject("episodes");
				Iterator<String> seasonsIterator = selectedSeasonObject.keys();
				while (seasonsIterator.hasNext()) {
					String seasonKey = seasonsIterator.next();
					if (!selectedSeason.equals(seasonKey)) {
						continue;
					}
					JSONArray episodesArray = selectedSeasonObject.getJSONArray(seasonKey);
					for (int i = 0; i < episodesArray.length(); i++) {
						JSONObject episode = episodesArray.getJSONObject(i);
						// Stops at the first episode whose season field is missing or names
						// another season, dropping the ones after it.
						if (!episode.has("season") || episode.isNull("season")
								|| !selectedSeason.equals(episode.getString("season"))) {
							break;
						}
						String videoId = episode.has("id") && !episode.isNull("id")
								? episode.getString("id") : null;
						if (TextUtils.isEmpty(videoId)) {
							continue;
						}
						String ext = episode.has("container_extension")
								&& !episode.isNull("container_extension")
								? episode.getString("container_extension") : null;
						if (TextUtils.isEmpty(ext)) {
							// With no container_extension, an episode with id "42" ends up
							// addressed as "42.mp4".
							ext = "mp4";
						}
						SeriesEntry entry = new SeriesEntry();
						// playable item
						entry.type = 1;
						try {
							// Every episode gets the same order from the season key, so the stable
							// sort keeps the server's episode order.
							entry.order = Integer.parseInt(seasonKey);
						} catch (Exception e) {
							Log.w(TAG, e.getMessage(), e);
						}
						entry.name = (episode.has("title")
								&& !episode.isNull("title")
								? episode.getString("title") : null);
						// The id is the stream address built from the server, the encoded
						// credentials, the episode id and its extension.
						entry.id = String.format(Locale.US,
								"%s/series/%s/%s/%s.%s",
								account.serverUrl,
								Uri.encode(account.username),
								Uri.encode(account.password),
								videoId,
								ext);
						// Episodes show the cover and plot of the season that was chosen in
						// openItem().
						entry.coverUrl = cover;
						entry.info = plot;
						series.add(entry);
					}
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		storeItems(series);
	}

	@Override
	public String getDescription(int index) {
		// Returns null unless infos lines up with names.
		return infos != null && names != null && infos.size() == names.size()
				&& index < infos.size() ? infos.get(index) : null;
	}

	/**
	 * Keeps the items whose name holds the query, in any case; the next fetch or leaveFolder reads
	 * the whole level again.
	 */
	@Override
	public boolean search(String query) {
		if (names == null) {
			return false;
		}
		// Both sides are lowercased with Locale.ROOT, so matching does not depend on the device
		// language.
		String lowerQuery = query.toLowerCase(Locale.ROOT);
		// Walks from the end so that removing an item does not shift the indices still to be
		// checked.
		for (int i = names.size() - 1; i >= 0; i--) {
			if (names.get(i) == null || !names.get(i).toLowerCase(Locale.ROOT).contains(lowerQuery)) {
				names.remove(i);
				ids.remove(i);
				types.remove(i);
				infos.remove(i);
				covers.remove(i);
			}
		}
		return true;
	}

	@Override
	public void setSelection(String[] urls) {
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public void rename(String aTitle) {
	}

	/**
	 * Only folder items open; playable items (type 1) and everything at stage 3 return false.
	 */
	@Override
	public boolean openItem(int index) {
		if (names == null
				|| index < 0
				|| names.size() <= index
				|| types == null) {
			return false;
		}
		if (types.get(index) == 1) {
			return false;
		}
		switch (stage) {
			// Stage 1 falls through to default: remember the series and its cover, then fetch its
			// seasons; if the fetch fails, stage and selection are restored so the series list
			// stays usable.
			default:
				try {
					selectedSeries = ids.get(index);
				} catch (Exception e) {
					selectedSeries = null;
					return false;
				}
				try {
					cover = covers.get(index);
				} catch (Exception e) {
				}
				plot = null;
				// stage 2 : get seasons from selected series
				stage = 2;
				if (fetch()) {
					return true;
				} else {
					stage = 1;
					selectedSeries = null;
					cover = null;
				}
				return false;
			// No download here: the episodes come from the response already holding the series
			// info.
			case 2:
				if (selectedSeries == null) {
					return false;
				}
				try {
					selectedSeason = ids.get(index);
				} catch (Exception e) {
					return false;
				}
				String seasonCover = null;
				try {
					seasonCover = covers.get(index);
					// The season's info becomes the plot shown on each of its episodes.
					plot = infos.get(index);
				} catch (Exception e) {
				}
				if (seasonCover != null) {
					cover = seasonCover;
				}
				// stage 3 : get episodes from selected season
				stage = 3;
				reload();
				return true;
			case 3:
				return false;
		}
	}

	@Override
	public int getPluginVersionCode() {
		return 6;
	}

	/**
	 * The item's name, id, type, info and cover, as PluginUtils keeps a flagged item; null past
	 * the end.
	 */
	@Override
	public String[] getExtras(int index) {
		if (names == null || index < 0 || index >= names.size()) {
			return null;
		}
		// The type goes out as text, so a folder yields "2" and a playable item "1".
		return new String[] {names.get(index), ids.get(index), Integer.toString(types.get(index)),
				infos.get(index), covers.get(index)};
	}

	public Object getPlaceholder() {
		return ThemeLoader.getIcon(2024);
	}

	@Override
	public boolean fetch() {
		if (account == null) {
			return false;
		}
		String url = null;
		try {
			switch (stage) {
				// Stages 2 and 3 ask for the same series info, and parseEpisodes picks the season
				// from it.
				case 2:
				case 3:
					// stage 2 : get seasons from selected series
					// stage 3 : get episodes from selected season
					url = String.format(Locale.US,
							"%s/player_api.php?username=%s&password=%s&action=get_series_info&series_id=%s",
							account.serverUrl,
							Uri.encode(account.username),
							Uri.encode(account.password),
							selectedSeries);
					break;
				case 1:
				default:
					// stage 1 : get series
					url = String.format(Locale.US,
							"%s/player_api.php?username=%s&password=%s&action=get_series",
							account.serverUrl,
							Uri.encode(account.username),
							Uri.encode(account.password));
					break;
			}
			// The new response replaces the old one before reload parses it for the current stage.
			response = UrlReader.read(url, "UTF-8");
			reload();
		} catch (Exception e) {
			// the URL carries the account credentials, so it is not logged
			Log.e(TAG, "Error reading from URL", e);
			return false;
		}
		return true;
	}

	@Override
	public String[] getTitles() {
		// Returns null when no items were stored, as after a failed parse or an empty level.
		return names != null ? names.toArray(new String[names.size()]) : null;
	}

	@Override
	public String[] getIds() {
		return (ids != null && names != null && ids.size() == names.size()) ? ids
				.toArray(new String[ids.size()]) : null;
	}

	@Override
	public String[] getCovers() {
		return (covers != null && names != null && covers.size() == names.size()) ? covers
				.toArray(new String[covers.size()]) : null;
	}

	@Override
	public int[] getTypes() {
		// Size checks guard against lists that do not match names, so a caller never reads past
		// one list.
		if (types == null || names == null || types.size() != names.size()) {
			return null;
		}
		int[] result = new int[types.size()];
		for (int i = 0; i < types.size(); i++) {
			result[i] = types.get(i);
		}
		return result;
	}

	@Override
	public boolean hasDetails() {
		return true;
	}

	@Override
	public boolean leaveFolder() {
		// reset selections that get back with more than one stage
		selectedSeason = null;
		plot = null;
		switch (stage) {
			case 2:
				// back from season -> series
				stage = 1;
				String previousSeries = selectedSeries;
				String previousCover = cover;
				selectedSeries = null;
				cover = null;
				// If the series list cannot be fetched, the previous series and cover come back,
				// so the seasons view is still consistent.
				if (fetch()) {
					return true;
				} else {
					stage = 2;
					selectedSeries = previousSeries;
					cover = previousCover;
				}
				return false;
			case 3:
				// back from episodes -> season
				stage = 2;
				reload();
				return true;
			// At stage 1 it reloads the series list from the server.
			default:
				stage = 1;
				selectedSeries = null;
				cover = null;
				return fetch();
		}
	}

	@Override
	public boolean enterFolder() {
		return false;
	}

	@Override
	public boolean supportsSearch() {
		return true;
	}

	@Override
	public boolean supportsEdit() {
		return false;
	}

	/**
	 * Two null accounts count as the same; otherwise both keys must be equal and non-null.
	 */
	public boolean sameAccount(Account aAccount) {
		if (account == null) {
			return aAccount == null;
		} else if (aAccount != null && account.key != null
				&& account.key.equals(aAccount.key)) {
			return true;
		}
		return false;
	}
}
