/*
 * Presents a playlist's flagged items as one flat list. fetch copies them from PluginUtils under
 * the wrapped playlist's name, and each getter reads one column of those field arrays. So every
 * getter returns null until fetch has run, and again after setSelection drops the copy. Name,
 * details and version code come from the wrapped playlist. Renaming does nothing, and opening,
 * leaving, entering and searching all return false.
 */
package com.valsano.perfectplayer.series;

import java.util.ArrayList;

/**
 * The favourites view of a playlist: only its flagged items, as PluginUtils keeps them (name, id,
 * type, info, cover), under the same name. Its items are not folders to open.
 */
public class WrappedPlugin implements Playlist {
	private final Playlist plugin;
	/**
	 * Null until fetch and after setSelection; the getters treat null as no items.
	 */
	private ArrayList<String[]> items = null;

	public WrappedPlugin(Playlist plugin) {
		this.plugin = plugin;
	}

	public Playlist unwrap() {
		return plugin;
	}

	/**
	 * One column of the fetched rows, in the order the items were flagged. For example, field(0)
	 * over two rows gives their two titles.
	 */
	private String[] field(int field) {
		if (items == null) {
			return null;
		}
		String[] values = new String[items.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = items.get(i)[field];
		}
		return values;
	}

	@Override
	public String getName() {
		return plugin.getName();
	}

	@Override
	public void rename(String title) {
	}

	@Override
	public boolean fetch() {
		items = PluginUtils.getFlagged(getName());
		return true;
	}

	@Override
	public String[] getTitles() {
		return field(0);
	}

	@Override
	public String[] getIds() {
		return field(1);
	}

	@Override
	public int[] getTypes() {
		// The type is kept as text in the field array and is parsed back to an int here, so a
		// stored "1" becomes 1.
		String[] values = field(2);
		if (values == null) {
			return null;
		}
		int[] types = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			types[i] = Integer.parseInt(values[i]);
		}
		return types;
	}

	@Override
	public String getDescription(int index) {
		// Past the last row, or before fetch, there is no description.
		return items != null && index < items.size() ? items.get(index)[3] : null;
	}

	@Override
	public String[] getCovers() {
		return field(4);
	}

	@Override
	public boolean hasDetails() {
		return plugin.hasDetails();
	}

	@Override
	public String[] getExtras(int index) {
		// The whole field array, as PluginUtils returns it, so a flagged item can be unflagged by
		// its id at position 1.
		return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public boolean openItem(int index) {
		return false;
	}

	@Override
	public boolean enterFolder() {
		return false;
	}

	@Override
	public boolean leaveFolder() {
		return false;
	}

	@Override
	public boolean search(String query) {
		return false;
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public boolean supportsEdit() {
		return false;
	}

	@Override
	public void setSelection(String[] selection) {
		items = null;
	}

	@Override
	public int getPluginVersionCode() {
		return plugin.getPluginVersionCode();
	}
}
