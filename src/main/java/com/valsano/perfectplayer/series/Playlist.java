package com.valsano.perfectplayer.series;

/**
 * A media list that PluginWindow shows: items at parallel indexes (title, id, type 1 playable or 2
 * folder, description, cover URL), folders opened and left. fetch, openItem, leaveFolder and search
 * may read the network, so PluginWindow calls them off the UI thread.
 */
public interface Playlist {
	String getName();

	void rename(String title);

	/** Reads the current level's items; false when it could not be read. */
	boolean fetch();

	/**
	 * These match getIds, getTypes and getCovers in length and index order, and are read after a
	 * fetch of the current level.
	 */
	String[] getTitles();

	/** The items' ids: what they are kept and flagged under, a playable item's URL. */
	String[] getIds();

	int[] getTypes();

	/**
	 * The index is into the current level's arrays.
	 */
	String getDescription(int index);

	/** The covers' URLs. */
	String[] getCovers();

	boolean hasDetails();

	/** The item's fields (title, id, type, description, cover) as kept for a flagged item. */
	String[] getExtras(int index);

	/** Opens the folder at the index; false for a playable item or when it could not be read. */
	boolean openItem(int index);

	/** Opens the selected folder without an index; false where the list has no such folder. */
	boolean enterFolder();

	/** Goes up one level; false when that could not be read. */
	boolean leaveFolder();

	/** Narrows the current items to those whose title holds the query. */
	boolean search(String query);

	/**
	 * Search is reached from plugin version 5 on; see getPluginVersionCode.
	 */
	boolean supportsSearch();

	/**
	 * Edit is reached from plugin version 6 on; see getPluginVersionCode.
	 */
	boolean supportsEdit();

	/** The shown items are dropped and read again by the next fetch (null: no selection kept). */
	void setSelection(String[] selection);

	/** 3 or more: flagged items; 5: search; 6: edit. */
	int getPluginVersionCode();
}
