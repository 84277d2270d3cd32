/*
 * Shows a playlist plugin's entries in a scrolling overlay window, either one row per entry (list
 * mode) or as rows of two- or three-cell groups (table mode), beside an info panel with the
 * selected entry's title, description and cover. Plugin calls that can block run in PluginTask on
 * a background thread. While one runs, busy is set and the public entry points that check busy
 * return early; finishTask clears it and rebuilds the rows on the UI thread. Flat entry indexes
 * map to group and cell by the group width, 2 when info is shown and 3 otherwise, so rebuildItems,
 * currentIndex and selectIndex all read showInfo the same way. View mode and info visibility are
 * saved to shared preferences.
 */
package com.valsano.perfectplayer.overlay;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.decoder.MediaInfoCache;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.draw.WheelListener;
import com.valsano.perfectplayer.ui.widget.AnimatedBadgeItem;
import com.valsano.perfectplayer.ui.widget.ItemGroup;
import com.valsano.perfectplayer.ui.widget.MenuItem;
import com.valsano.perfectplayer.ui.widget.TableItem;
import com.valsano.perfectplayer.series.Playlist;
import com.valsano.perfectplayer.series.PluginUtils;
import com.valsano.perfectplayer.series.WrappedPlugin;

import java.util.ArrayList;

public class PluginWindow extends ScrollWheel {
	private static final String TAG = "t";
	// 1 = list, 2 = table
	private int viewMode = 1;
	/**
	 * Sized by setBounds to the horizontal space the wheel leaves free.
	 */
	private ItemInfoPanel infoPanel = null;
	private Bitmap iconPlain = null;
	private Bitmap iconWarn = null;
	private Bitmap iconHighlight = null;
	private Bitmap headerIcon = null;
	private Bitmap loadingIcon = null;
	private Playlist plugin= null;
	private AnimatedBadgeItem headerItem= null;
 	/**
 	 * Besides showing the panel, this sets the table group width: 2 cells when true, 3 when false.
 	 */
 	private boolean showInfo = false;
 	private RectF backgroundRect = new RectF();
	/**
	 * Stack of subText values of entered items; leaving a folder reselects the top entry and pops
	 * it.
	 */
	private ArrayList<String> history = new ArrayList<String>();
	/**
	 * Kept so it can be detached around programmatic selection and reattached afterwards.
	 */
	WheelListener listener = null;
	/**
	 * True from PluginTask construction until finishTask.
	 */
	private boolean busy = false;
	private Paint backgroundPaint = new Paint();
	
	public PluginWindow(final PlayerOverlayView overlay)
	{
		// Bounds start at zero; the real layout comes from setBounds.
		super(overlay, 0, 0, 0, 0, 0,
				ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
		
		infoPanel = new ItemInfoPanel(overlay);
		
		// Load item icons
		iconPlain = ThemeLoader.getIcon(1009);
		iconWarn = ThemeLoader.getIcon(2018);
		iconHighlight = ThemeLoader.getIcon(2019);
		
		// Initialize info panel
		setInfoSelected(MainActivity.preferences.getBoolean("pref_key_plugin_window_info_selected", false));
		
		// List view
		if ("table".equals(MainActivity.preferences.getString("pref_key_plugin_list_view_mode", "list")))
		{
			viewMode = 2;
			// In table mode each cell gets its cover through setDetail, so the panel image is
			// hidden.
			infoPanel.setImageVisible(false);
		} else {
			viewMode = 1;
			infoPanel.setImageVisible(true);
		}
		
		PluginUtils.init();
		
		listener = new WheelListener() {
			@Override
			public void onLongPress() {
				TouchInputState.reset(); TouchInputState.setEnabled(true); overlay.onMenuKey(false);
			}
			
			@Override
			public void onSelectionChanged(TouchWidget object, int index) {
				updateInfo();
				} };
		
		setListener(listener);
	}
	
	/**
	 * Reads titles, ids and types as parallel arrays indexed by entry, so ids and types must be at
	 * least as long as titles.
	 */
	private void rebuildItems()
	{
		// No plugin specified
		if (plugin == null) return;
		
		// Rebuild items from plugin
		String[] titles = plugin.getTitles();
		String[] subTitles = plugin.getIds();
		int[] states = plugin.getTypes();
		
		// No playlist
		if (titles == null || subTitles == null || states == null) { setItems((ArrayList<TouchWidget>) null); return; }
		
		// Initial capacity only: rows in list mode, groups in table mode; e.g. 7 titles at width 3
		// gives (7-1)/3+1 = 3.
		ArrayList<TouchWidget> rows = new ArrayList<TouchWidget>(viewMode == 1 ?
				titles.length : (titles.length - 1) / (showInfo ? 2 : 3) + 1);
		
		ArrayList<TouchWidget> rowItems = null;
		
		MenuItem item = null;
		
		// Create items
		for (int i = 0; i < titles.length; i ++)
		{
			// TableItem is assigned to a MenuItem, so both modes share the label, icon and
			// extraIndex fields set below.
			item = viewMode == 1?
					new MenuItem() : new TableItem();
			item.labelText = titles[i];
			item.labelSize = ThemeLoader.windowItem;
			item.textDirection = PlayerOverlayView.isRightToLeft?
					2 : 0;
			item.subText = subTitles[i];
			// Type 1 marks a playable entry (extraIndex 3), which styleItem decorates with
			// progress and getSelectedMediaItem returns directly; any other type leaves extraIndex
			// at its default.
			if (states[i] == 1) { item.extraIndex = 3; item.icon = iconWarn; }
			else if (states[i] == 2) { item.extraIndex = 1; item.icon = iconPlain; }
			if (viewMode == 2) item.backgroundColor = ThemeLoader.windowItemBg;
			// Check if item is flagged
			if (PluginUtils.isFlagged(plugin.getName(), subTitles[i]))
			{
				ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();
				if (loadingIcon == null) loadingIcon = ThemeLoader.getIcon(3000);
				thumbs.add(loadingIcon);
				item.setThumbnails(thumbs);
			}
			if (viewMode == 2)
			{
				if (plugin.hasDetails() && plugin.getCovers() != null)
					((TableItem) item).setDetail(plugin.getCovers()[i]);
				if (rowItems == null) { rowItems = new ArrayList<TouchWidget>(showInfo ? 2 : 3); }
				rowItems.add(item);
				// A group is closed as soon as it holds width cells; the last partial one is
				// handled after the loop.
				if (rowItems.size() == (showInfo ? 2 : 3))
				{
					ItemGroup group = new ItemGroup(rowItems);
					rows.add(group);
					rowItems = null;
				}
			} else {
				rows.add(item);
			}
		}
		
		// The last group is not full
		if (rowItems != null)
		{
			// Pads the last group with nulls, e.g. 7 entries at width 3 give
			// [0,1,2],[3,4,5],[6,null,null]; selectIndex and handleAction treat null cells as not
			// selectable.
			for (int j = rowItems.size(); j < (showInfo ? 2 : 3); j ++) rowItems.add(null);
			ItemGroup group = new ItemGroup(rowItems);
			rows.add(group);
			rowItems = null;
		}
		
		// Table rows are four row units tall to fit the cell content.
		setItemHeight(viewMode == 1?
				PlayerOverlayView.rowUnit : PlayerOverlayView.rowUnit * 4);
		
		// Set new items
		setItems(rows);
		// Runs after setItems because updateIcons walks the new items list.
		updateIcons();
	}
	
	/**
	 * In table mode the selected row is a group, so the focused cell is taken from it.
	 */
	private TouchWidget currentItem()
	{
		TouchWidget item = getSelectedItem();
		if (item instanceof ItemGroup) return ((ItemGroup) item).getSelectedChild();
		else return item;
	}
	
	/**
	 * Converts the wheel selection to a flat entry index; e.g. with info shown, group 4 cell 1
	 * gives 4*2+1 = 9. Returns -1 in table mode when the selected row is not a group.
	 */
	private int currentIndex()
	{
		// No selection
		int index = getSelectedIndex();
		if (index < 0) return index;
		if (viewMode == 2)
		{
			TouchWidget item = getSelectedItem();
			if (item instanceof ItemGroup)
			{
				index = index * (showInfo ? 2 : 3) + ((ItemGroup) item).getSelectedIndex();
			} else {
				index = -1;
			}
		}
		
		return index;
	}
	
	private void updateInfo()
	{
		int index = currentIndex();
		if (index < 0) return;
		// The flat index feeds the plugin's parallel title, description and cover arrays.
		if (plugin != null && plugin.hasDetails()) infoPanel.setContent(
				plugin.getTitles() != null ? plugin.getTitles()[index] : null,
				plugin.getDescription(index), plugin.getCovers() != null ?
						plugin.getCovers()[index] : null);
	}
	
	/**
	 * getDeclaredMethod looks only at methods declared by the plugin's own runtime class; if it
	 * throws, the version is 0. Callers gate features on this: extras need 3, search 5, edit 6.
	 */
	private int pluginVersion()
	{
		try { plugin.getClass().getDeclaredMethod("getPluginVersionCode"); }
		catch (Exception e) { Log.w(TAG, "getPluginVersionCode() method is not implemented in '" +
					getPluginName() + "' plugin"); return 0; }
		return plugin.getPluginVersionCode();
	}

	/**
	 * Only playable entries change; progress comes from MediaInfoCache keyed by subText. E.g. 0.97
	 * shows the highlight icon with a bar, 0.5 the warn icon with a bar, 0 sets progress to -1 and
	 * shows the warn icon.
	 */
	private void styleItem(TouchWidget item)
	{
		if (!(item instanceof MenuItem)) return;
		MenuItem subItem = (MenuItem) item;
		if (subItem.extraIndex == 3)
		{
			boolean highlight = false;
			float progress = MediaInfoCache.getProgress(subItem.subText);
			if (progress > 0) { subItem.progress = progress; if (progress > 0.95f) { highlight = true; } }
			else { subItem.progress = -1f; highlight = false; }
			subItem.setIcon(highlight? iconHighlight : iconWarn);
		}
	}
	
	/**
	 * Returns whether the flat index was selected. In table mode, e.g. index 7 at width 3 selects
	 * group 2 cell 1; a null padding cell returns false.
	 */
	private boolean selectIndex(int index)
	{
		// Busy now
		if (busy) return false;
		
		// Deselect all items of this window
		if (index < 0) { setSelectedIndex(-1); return true; }
		
		// No items or selection is out of range
		if (viewMode == 2)
		{
			// Calculate item group index
			int groupIndex = index / (showInfo ? 2 : 3);
			if (items != null)
			{
				if (groupIndex >= items.size()) return false;
				// The listener is detached so the group change does not call updateInfo before the
				// cell is chosen; updateInfo runs once the cell is set.
				setListener(null);
				boolean state = setSelectedIndex(groupIndex);
				setListener(listener);
				if (state)
				{
					TouchWidget item = getSelectedItem();
					if (item instanceof ItemGroup)
					{
						int subIndex = index % (showInfo ? 2 : 3);
						ItemGroup group = ((ItemGroup) item);
						if (group.getChildren() != null && subIndex < group.getChildren().size())
						{
							if (group.getChildren().get(subIndex) == null) return false;
							group.selectChild(subIndex);
							updateInfo();
							return true;
						}
					}
				} else return state;
			} else return false;
		} else {
			if (items == null) return false;
			if (index >= items.size()) return false;
			return setSelectedIndex(index);
		}
		return false;
	}
	
	private void setViewMode(int mode)
	{
		// Busy now
		if (busy) return;
		
		// The flat index is read before viewMode changes, because currentIndex interprets the
		// selection using the current mode.
		super.release();
		
		// Rebuild items keeping the selection
		int index = currentIndex();
		viewMode = mode;
		rebuildItems();
		selectIndex(index);
		
		// Save preferences
		SharedPreferences.Editor editor = MainActivity.preferences.edit();
		editor.putString("pref_key_plugin_list_view_mode",
				mode == 2 ? "table" : "list");
		editor.apply();
		
		if (mode == 2)
			infoPanel.setImageVisible(false);
		else if (mode == 1)
			infoPanel.setImageVisible(true);
	}
	
	public void toggleViewMode()
	{
		if (viewMode == 1) setViewMode(2);
		else setViewMode(1);
	}
	
	public int getViewMode()
	{
		return viewMode;
	}
	
	/**
	 * The flag is read using the second extra string and written with the whole extras array.
	 */
	public void toggleFlagged()
	{
		// Busy now
		if (busy) return;
		
		String[] items = getPluginItems();
		if (items == null) return;
		
		// Toggle flag of the item and save
		PluginUtils.setFlagged(plugin.getName(), items,
				!PluginUtils.isFlagged(plugin.getName(), items[1]));
		PluginUtils.save();
		
		int index = -1;
		// In the wrapped view the list is fetched again so the change shows; when no flagged
		// entries remain, it switches back to the unwrapped plugin instead of rebuilding.
		if (isWrapped())
		{
			if (PluginUtils.countFlagged(getPluginName()) > 0)
			{
				index = currentIndex();
				plugin.setSelection(null);
				plugin.fetch();
			} else {
				wrapPlugin();
				return;
			}
		} else index = currentIndex();
		
		rebuildItems();
		selectIndex(index);
	}
	
	/**
	 * Styles cells inside groups as well as plain rows; styleItem ignores anything that is not a
	 * MenuItem.
	 */
	public void updateIcons()
	{
		if (items == null) return;
		for (TouchWidget item : items)
		{
			if (item instanceof ItemGroup)
			{
				ArrayList<TouchWidget> children = ((ItemGroup) item).getChildren();
				if (children != null) for (TouchWidget subItem : children)
				{ styleItem(subItem); };
			}
			styleItem(item);
		}
	}
	
	public void setPlugin(Playlist plugin)
	{
		// Busy now
		if (busy) return;
		
		// Clears the selection on the outgoing wrapped plugin before it is replaced.
		if (isWrapped()) this.plugin.setSelection(null);
		
		// Set playlist object
		this.plugin = plugin;
		history.clear();
		
		// Build new header
		if (headerItem == null) {
			headerItem = new AnimatedBadgeItem(true);
			headerItem.labelSize = ThemeLoader.windowTitle;
			headerItem.backgroundColor = ThemeLoader.windowTitleBg;
			headerItem.textDirection = 1;
		}
		
		if (plugin != null) headerItem.labelText = plugin.getName();
		else headerItem.labelText = null;
		
		if (headerIcon == null) headerIcon = ThemeLoader.getIcon(2314);
		headerItem.setBitmap(headerIcon);
		
		// Clear items
		setHeader(headerItem);
		setItems((ArrayList<TouchWidget>) null);
		infoPanel.setContent(null, null, null);
		
		if (plugin != null) {
			// Editable plugins first get their saved header through renameItem, which starts the
			// load itself; others load directly.
			if (canEdit()) renameItem(PluginUtils.loadHeader(plugin.getName()));
			else (new PluginTask()).execute(PluginTask.LOAD_PLUGIN);
		}
	}
	
	public void searchItems(String query)
	{
		// Busy now, wrapped plugin or empty query
		if (busy || isWrapped() || TextUtils.isEmpty(query)) return;
		
		// Do not search if plugin doesn't support it
		if (!canSearch()) return;
		
		// Clear history stack
		history.clear();
		PluginTask task = new PluginTask();
		task.setName(query);
		task.execute(PluginTask.SEARCH_PLUGIN);
	}

	/**
	 * Bounds are fractions of the canvas. In right-to-left layout the wheel is mirrored to the
	 * right edge and the panel fills the rest, e.g. left 0 and width 0.4 put the wheel at 0.6–1.0
	 * and the panel at 0–0.6.
	 */
	@Override
	public boolean setBounds(float left, float top, float width, float height)
	{
		// Right-to-left layout
		if (PlayerOverlayView.isRightToLeft)
		{
			float rev = 1.0f - width;
			boolean state = super.setBounds(rev - left, top, width, height);
			infoPanel.setBounds(0.0f, top, rev, height);
			return state;
		}
		// Left-to-right layout
		else
		{
			boolean state = super.setBounds(left, top, width, height);
			infoPanel.setBounds(left + width, top, 1.0f - width, height);
			return state;
		}
	}
	
	/**
	 * The background covers the panel area as well when the info panel is visible. The returned
	 * state array drives selection and overlay changes: state[0] is a row to select, state[2] a
	 * cell within a group, and state[1] and state[4] pick the overlay call.
	 */
	@Override
	public int[] draw(Canvas canvas)
	{
		// Background area
		if (isScrollActive())
		{
			backgroundPaint.setAntiAlias(true);
			float[] pos = { 0, 0, 0, 0 };
			if (PlayerOverlayView.isRightToLeft)
			{
				if (plugin != null && plugin.hasDetails() &&
									  showInfo) {
					pos[0] = 0; pos[2] = pos[0] + 1.0f * canvas.getWidth();
				} else {
					pos[0] = left * canvas.getWidth();
					pos[2] = pos[0] + width * canvas.getWidth();
				}
			} else {
				pos[0] = left * canvas.getWidth();
				if (plugin != null && plugin.hasDetails() &&
									  showInfo) {
					pos[2] = pos[0] + (1.0f - left) * canvas.getWidth();
				} else {
					pos[2] = pos[0] + width * canvas.getWidth();
				}
			}
			pos[1] = top * canvas.getHeight();
			pos[3] = pos[1] + height * canvas.getHeight();
			backgroundRect.set(pos[0], pos[1], pos[2], pos[3]);
			ColorFill.applyColor(ThemeLoader.windowBg, animationProgress, backgroundPaint);
			backgroundPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(backgroundRect, backgroundPaint);
		}
		
		// Draw scroll wheel
		int[] state = super.draw(canvas);
		
		// Draw info pane if visible
		if (plugin != null && plugin.hasDetails() && showInfo)
		{
			if (isScrollActive()) infoPanel.draw(canvas);
		}
		
		if(state != null)
		{
			if (state[2] >= 0 && getSelectedItem() instanceof ItemGroup)
			{
				if (!busy && state[0] >= 0) {
					// Extract select group
					boolean scrollState = selectItem(state[0]);
					ItemGroup group = ((ItemGroup) getSelectedItem());
					// Select child item
					group.selectChild(state[2]);
					
					if (!scrollState) updateInfo(); else
					overlayView.setState(0);
				}
			} else
			// Standard action
			if (state[0] >= 0)
			if (selectItem(state[0]))
			{
				overlayView.setState(0);
			}
			
			// Thresholds are checked highest first, so a value above 300 deactivates the overlay
			// and skips the others.
			if (state[1] > 300) {
				overlayView.setActive(false);
			} else if (state[1] > 200 || state[4] == 2) {
				overlayView.switchState(1, false);
			} else if (state[1] > 100 || state[4] == 1) {
				overlayView.applyState(1, false);
			}
		}
		
		return state;
	}
	
	public void renameItem(String title)
	{
		// Skip if busy
		if (busy) return;
		
		// Check if plugin supports rename
		if (!canEdit()) return;
		// The reload is needed for the new title to show in the list.
		plugin.rename(title);
		(new PluginTask()).execute(PluginTask.LOAD_PLUGIN);
	}
	
	@Override
	public void release() {
		// Releases the info panel too, since it is drawn alongside the wheel.
		super.release();
		infoPanel.release();
	}
	
	@Override
	public boolean setSelectedIndex(int index) {
		// Short-circuits so the wheel selection cannot move while a task runs.
		return !busy && super.setSelectedIndex(index);
	}
	
	@Override
	public void selectNext() {
		if (busy) return;
		super.selectNext();
	}
	
	@Override
	public void selectPrevious() {
		if (busy) return;
		super.selectPrevious();
	}
	
	public void setHeaderValue(int value)
	{
		if (header != null && header instanceof AnimatedBadgeItem)
		{
			((AnimatedBadgeItem) header).setTimeout(value);
		}
	}
	
	// Keys: 1 previous, 2 next, 3 skip forward, 4 skip backward, 5 parent folder, 6 open item
	public void handleAction(int key)
	{
		// Block if plugin is busy
		if (busy) return;
		// In list mode keys map directly to wheel moves; in table mode 1 to 4 change rows, 5 and 6
		// move within a row.
		if (viewMode == 1)
		switch(key) {
			case 1:
				selectPrevious(); break;
			case 2:
				selectNext(); break;
			case 3:
				skipForward(); break;
			case 4:
				skipBackward(); break;
			case 5:
				loadParent(); break;
			case 6:
				enterSelected(); }
		else if (viewMode == 2)
		{
			TouchWidget item = getSelectedItem();
			// The current item is standard, i.e. not item group
			if (!(item instanceof ItemGroup))
			{
				// Go to parent folder
				if (key == 5) loadParent();
				// Open selected item
				else if (key == 6) enterSelected();
			} else {
				ItemGroup group = (ItemGroup) item;
				int index = group.getSelectedIndex();
				switch(key)
				{
					case 1:
						// Each row move keeps the same column: the listener is off during the
						// move, then the previous cell index is applied to the new group and info
						// updated once.
						setListener(null);
						selectPrevious();
						setListener(listener);
						// Restore child selection in the new group
						item = getSelectedItem();
						if (item instanceof ItemGroup) ((ItemGroup) item).selectChild(index);
						updateInfo();
						break;
						
					case 2:
						setListener(null);
						selectNext();
						setListener(listener);
						// Restore child selection in the new group
						item = getSelectedItem();
						if (item instanceof ItemGroup) ((ItemGroup) item).selectChild(index);
						updateInfo();
						break;
						
					case 3:
						setListener(null);
						skipForward();
						setListener(listener);
						// Restore child selection in the new group
						item = getSelectedItem();
						if (item instanceof ItemGroup) ((ItemGroup) item).selectChild(index);
						updateInfo();
						break;
						
					case 4:
						setListener(null);
						skipBackward();
						setListener(listener);
						// Restore child selection in the new group
						item = getSelectedItem();
						if (item instanceof ItemGroup) ((ItemGroup) item).selectChild(index);
						updateInfo();
						break;
						
					case 5:
						// At the first cell, moving back goes to the parent folder.
						if (index <= 0) { loadParent(); break; }
						group.selectPrevious();
						updateInfo();
						break;
						
					// Moving forward from the last real cell opens the entry instead.
					case 6:
						ArrayList<TouchWidget> children = group.getChildren();
						// Current item is like the last one of the group
						if (children == null ||
							children.size() == 0 ||
							index == children.size() - 1 ||
							children.get(index + 1) == null)
							enterSelected();
						else { group.selectNext(); updateInfo(); }
						break;
				}
			}
		}
	}
	
	/**
	 * Only playable entries are returned. Others, when requestFamilies is set, are opened in the
	 * background (OPEN_ITEM pushes them to history on success) and null is returned.
	 */
	public TouchWidget getSelectedMediaItem(boolean requestFamilies)
	{
		// Return null when busy or selected item not found
		if (busy) return null;
		TouchWidget item = currentItem();
		if (item == null) return null;
		
		if (item instanceof MenuItem)
		{
			MenuItem subItem = (MenuItem) item;
			if (subItem.extraIndex == 3) return item;
			else if (requestFamilies) {
				// Open the item in background
				PluginTask task = new PluginTask();
				task.setTarget(item, currentIndex());
				task.execute(PluginTask.OPEN_ITEM);
			}
		}
		
		return null;
	}
	
	public void setInfoSelected(boolean value)
	{
		// Changing the width regroups the table, so the flat index is kept across a rebuild; e.g.
		// flat 4 is group 1 cell 1 at width 3, then group 2 cell 0 at width 2.
		if (viewMode == 2)
		{
			if (busy) return;
			int index = currentIndex();
			// Show info panel
			showInfo = value;
			rebuildItems();
			selectIndex(index);
		} else {
			// Show info panel
			showInfo = value;
		}
		
		// Save preferences
		SharedPreferences.Editor editor = MainActivity.preferences.edit();
		editor.putBoolean("pref_key_plugin_window_info_selected", value);
		editor.apply();
	}
	
	public Playlist getPlugin()
	{
		return plugin;
	}
	
	public String getPluginName()
	{
		return plugin != null ? plugin.getName() : null;
	}
	
	public boolean isBusy()
	{
		return busy;
	}
	
	public void enterSelected()
	{
		if (busy) return;
		else
		// Add current item to history
		if (plugin != null)
		{
			TouchWidget item = currentItem();
			if (item instanceof MenuItem)
			{
				// Pushed before the task starts; a failed enter pops it again in finishTask.
				history.add(((MenuItem) item).subText);
				// try to open subfolder
				(new PluginTask()).execute(PluginTask.ENTER_FOLDER);
			}
		}
	}
	
	public void loadParent()
	{
		// Busy now or no plugin
		if (busy || plugin == null) return;
		
		// Go back to the parent folder
		(new PluginTask()).execute(PluginTask.LEAVE_FOLDER);
	}
	
	public void toggleInfo()
	{
		setInfoSelected(!showInfo);
	}
	
	public boolean isInfoSelected()
	{
		return showInfo;
	}
	
	public boolean isWrapped()
	{
		return plugin instanceof WrappedPlugin;
	}
	
	public void wrapPlugin()
	{
		// Toggles between the wrapped view and the plugin it wraps.
		setPlugin(isWrapped()? ((WrappedPlugin) plugin).unwrap() :
			new WrappedPlugin(plugin));
	}
	
	public boolean canSearch()
	{
		// Returns false with no plugin or while busy.
		return plugin == null || busy? false : pluginVersion() >= 5 &&
				plugin.supportsSearch();
	}
	
	public boolean canEdit()
	{
		return plugin == null || busy? false : pluginVersion() >= 6 &&
				plugin.supportsEdit();
	}
	
	public Bitmap getThumb()
	{
		return infoPanel.getImageBitmap();
	}
	
	/**
	 * Returns null while busy, with no selection, or for plugins below version 3.
	 */
	public String[] getPluginItems()
	{
		// Busy now?
		if (busy) return null;
		
		// No item selected
		if (currentIndex() < 0) return null;
		
		// Plugin version is too low
		if (pluginVersion() < 3) return null;
		
		// Get item data from plugin
		String[] items = plugin.getExtras(currentIndex());
		if (items == null) return null;
		
		// Return item list on success
		return items;
	}
	
	/**
	 * The execute parameter is an action code; the result is [action code, 1 on success or 0].
	 */
	private class PluginTask extends AsyncTask<Integer, Void, Integer[]>
	{
		public final static int OPEN_ITEM = 2;
		public final static int LOAD_PLUGIN = 1;
		public final static int ENTER_FOLDER = 3;
		public final static int LEAVE_FOLDER = 4;
		public final static int SEARCH_PLUGIN = 5;
		private TouchWidget selectedItem = null;
		private int selectedIndex = -1;
		private String pendingName = null;
		
		public PluginTask()
		{
			// Marks the window busy at construction, before execute, so every guarded entry point
			// rejects new actions at once. With no plugin the flag stays false; no caller starts a
			// task without one.
			if (overlayView == null || plugin == null) return;
			busy = true;
			headerItem.setIndicatorActive(true);
		}
		
		public void setTarget(TouchWidget item, int index)
		{
			selectedItem = item; selectedIndex = index;
		}
		
		public void setName(String title)
		{
			pendingName = title;
		}
		
		/**
		 * Runs on the background thread and calls the plugin only; UI changes wait for finishTask.
		 */
		protected Integer[] runTask(Integer... params)
		{
			int param = params[0];
			
			Integer[] result = new Integer[2];
			result[0] = param;
			
			switch (param)
			{
				case OPEN_ITEM:
					result[1] = plugin.openItem(selectedIndex) ? 1 : 0;
					break;
					
				case LOAD_PLUGIN:
					plugin.fetch();
					result[1] = 0;
					break;
				
				case ENTER_FOLDER:
					result[1] = plugin.enterFolder() ? 1 : 0;
					break;
					
				case LEAVE_FOLDER:
					result[1] = plugin.leaveFolder() ? 1 : 0;
					break;
					
				case SEARCH_PLUGIN:
					result[1] = plugin.search(pendingName) ? 1 : 0;
					break;
			}

			return result;
		}
		
		/**
		 * Runs on the UI thread. busy is cleared first because setSelectedIndex and selectIndex
		 * refuse to act while it is set.
		 */
		protected void finishTask(Integer[] result)
		{
			int param = result[0];
			
			busy = false;
			headerItem.setIndicatorActive(false);
			
			switch (param)
			{
				case OPEN_ITEM:
					if (result[1] == 1 && selectedItem instanceof MenuItem)
					{
						history.add(((MenuItem) selectedItem).subText);
					}
					break;
					
				case LOAD_PLUGIN:
				case SEARCH_PLUGIN:
					break;
				
				case ENTER_FOLDER:
					// Couldn't enter the folder so remove last item from the list
					if (result[1] == 1) break;
					
					if (history.size() > 0) history.remove(history.size() - 1);
					
					return;
				
				case LEAVE_FOLDER:
					// On success the rows are rebuilt and the entry matching the top of history is
					// reselected, then popped. This case always returns before the empty-list
					// message.
					if (result[1] == 1)
					{
						rebuildItems();
						
						if (history.size() > 0)
						{
							String item = history.get(history.size() - 1);
							
							if (item != null && items != null)
							{
								if (viewMode == 1)
								{
									for (int i = 0; i < items.size(); i ++)
									{
										if (item.equals(((MenuItem) items.get(i)).subText))
										{
											setSelectedIndex(i);
											break;
										}
									}
								} else if (viewMode == 2)
								{
									// Counts groups so a match at cell i maps to flat index
									// group*width+i.
									int index = 0;
									for (TouchWidget object : items)
									{
										if (object instanceof ItemGroup)
										{
											ArrayList<TouchWidget> array = ((ItemGroup) object).getChildren();
											if (array != null) for (int i = 0; i < array.size(); i ++)
											{
												TouchWidget item2 = array.get(i);
												if (!(item2 instanceof MenuItem)) continue;
												if (item.equals(((MenuItem) item2).subText))
												{
													selectIndex(index * (showInfo ? 2 : 3) + i);
													break;
												}
											}
										}
										index ++;
									}
								}
							}
							
							history.remove(history.size() - 1);
							return;
						}
					}
					return;
					
				default:
					return;
			}
			
			// Build all items
			rebuildItems();
			// Shown after OPEN_ITEM, LOAD_PLUGIN, SEARCH_PLUGIN and a successful ENTER_FOLDER when
			// no rows were built.
			if (items == null || items.isEmpty()) overlayView.showOsdMessage(getPluginName(),
					MainActivity.appContext.getString(R.string.text_list_empty), 2314, 3000);
		}
		
		/**
		 * AsyncTask runs doInBackground off the UI thread and onPostExecute back on it.
		 */
		@Override
		protected Integer[] doInBackground(Integer... params) { return runTask(params); }
		@Override
		protected void onPostExecute(Integer[] result) { finishTask(result); }
	}
}
