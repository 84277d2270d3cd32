/*
 * Draws a scrollable vertical list of TouchWidget rows on a Canvas each frame, with an optional
 * header row, background, overlay and fling strip. Positions are fractions of the canvas; draw
 * converts them to pixels, reads the shared TouchInputState to detect taps, long presses, swipes
 * and fling scrolls, and returns a five-int result array. Selection changes set needsLayout so
 * that the next draw's clampScroll eases the selected row into view. startAutoScroll opens a
 * visibility window, and draw returns null once it ends. updateAnimation ramps animationProgress
 * up after a show and down near the window's end. A WheelListener receives selection changes and
 * long presses.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.ui.widget.ItemGroup;

import java.util.ArrayList;

public class ScrollWheel {
	/**
	 * Only mode 1 runs fling handling, clampScroll and automatic row placement in draw.
	 */
	private int mode = 1;
	
	/**
	 * Fractions of the canvas: top and height of its height, left and width of its width unless
	 * alignByHeight or widthByHeight switch them to height units.
	 */
	protected float left, top, width, height;
	private int backgroundColor;
	/**
	 * Height reserved for the header, in canvas-height fractions; 0 when there is no header.
	 */
	protected float topPadding = 0f;
	protected float itemWidth = PlayerOverlayView.rowHeight;
	protected float itemHeight = PlayerOverlayView.rowUnit;
	protected float[] itemPadding = {.003f, .006f, .003f, .006f};
	protected float[] itemMargin = {.003f, .006f, .003f, .006f};
	private int itemPressedColor, itemLongPressColor;
	private int itemTapColor = 0;
	
	protected TouchWidget header = null;
	protected ArrayList<TouchWidget> items = null;
	/**
	 * Kept by clampScroll and scrollBy within 0 to itemHeight * item count - (height -
	 * topPadding).
	 */
	private float scrollOffset = 0f;
	/**
	 * Offset from the previous frame, compared with the current one to pick the drawing order
	 * while flinging.
	 */
	private float lastScrollOffset = 0f;
	private int selectedIndex = -1;
	protected RectF bounds = new RectF();
	private RectF itemsBounds = new RectF();
	private boolean headerPinned = false;
	protected boolean widthByHeight = false, alignByHeight = false;

	private Fling fling = null;
	/**
	 * Stays true until clampScroll finds the selected row fully on screen, so the easing keeps
	 * running across frames.
	 */
	private boolean needsLayout = true;
	private boolean inertiaEnabled = false;
	private boolean autoScaleItems = false;
	
	private long lastTouchTime = 0;
	/**
	 * 0 keeps the wheel active at all times, -1 hides it, and a positive value keeps it active for
	 * that many ms after lastTouchTime.
	 */
	private int autoScrollDuration = 0;
	/**
	 * Time of the last selection change, the start of clampScroll's 400 ms easing.
	 */
	private long lastScrollTime = 0;
	/**
	 * Time of the last single tap in selectItem; set back to 0 after a double tap so that a third
	 * tap starts over.
	 */
	private long lastClickTime = 0;
	
	protected PlayerOverlayView overlayView = null;
	private boolean hasOverlay = false;
	private WheelOverlay overlay = null;
	private boolean drawBackground = true;
	
	protected float animationProgress = 1f;
	/**
	 * 0 means no show ramp is running, so updateAnimation holds progress at 1.
	 */
	private long animationStart = 0;
	private boolean animationEnabled = false;
	
	private boolean followSelection = true;
	private boolean autoLayout = true;
	
	/**
	 * pendingSelection holds the index an item reported in this frame's draw, and
	 * previousSelection keeps the last non-negative one for selectItem's ItemGroup double-tap
	 * check.
	 */
	private int pendingSelection = -1, previousSelection = -1;

	private WheelListener listener = null;
	private Paint paint = new Paint();

	public ScrollWheel(PlayerOverlayView config, float left,
			float top, float width, float height,
			int backgroundColor, int itemPressedColor, int itemLongPressColor) {
		init(config, 1, left, top, width, height, backgroundColor, itemPressedColor, itemLongPressColor);
	}
	
	public ScrollWheel(PlayerOverlayView config, int mode, float left,
			float top, float width, float height,
			int backgroundColor, int itemPressedColor, int itemLongPressColor) {
		init(config, mode, left, top, width, height, backgroundColor, itemPressedColor, itemLongPressColor);
	}

	private void init(PlayerOverlayView config, int mode, float left,
			float top, float width, float height,
			int backgroundColor, int itemPressedColor, int itemLongPressColor) {
		this.overlayView = config; this.mode = mode;
		this.left = left; this.top = top;
		this.width = width; this.height = height;
		this.backgroundColor = backgroundColor;
		this.itemPressedColor = itemPressedColor;
		this.itemLongPressColor = itemLongPressColor;
	}
	
	private void resetScroll() {
		scrollOffset = 0f;
		needsLayout = true;
	}
	
	/**
	 * Show ramp: progress rises from 0 to 1 over 250 ms after animationStart. Once it is 1, the
	 * last 250 ms of a positive auto-scroll window ramp it down again.
	 */
	private void updateAnimation() {
		if (!animationEnabled)
			return;
		long time = System.currentTimeMillis();
		if (animationStart != 0) {
			animationProgress = (float)(time - animationStart)/250f;
			
			if (animationProgress < 0f)
				animationProgress = 0f;
			else if (animationProgress > 1f)
				animationProgress = 1f;
		} else {
			animationProgress = 1f;
		}
		if (animationProgress == 1f && autoScrollDuration > 0 &&
				lastTouchTime != 0 && time - lastTouchTime > autoScrollDuration - 250) {
			// Equals (duration - elapsed) / 250: with a 3000 ms window and 2900 ms elapsed it
			// gives 0.4.
			animationProgress = -(float)(time - lastTouchTime - autoScrollDuration)/250f;

			if (animationProgress < 0f) {
				animationProgress = 0f;
				return;
			}
			
			if (animationProgress > 1f)
				animationProgress = 1f;
		}
	}
	
	/**
	 * Callers must ensure items is non-null. Example: itemHeight .1, 10 items, height .6,
	 * topPadding .1 give a maximum offset of 1.0 - 0.5 = 0.5.
	 */
	private void clampScroll() {
		//   Make sure the scroll range is still logical for all of our items.
		float max = (itemHeight) * (float)items.size() - (height-topPadding);
		if (max < 0f)
			max = 0f;
		if (scrollOffset > max)
			scrollOffset = max;
		if (scrollOffset < 0f)
			scrollOffset = 0f;
		
		//   Scroll by a reasonable distance toward the newly-selected item.
		if (followSelection && needsLayout && selectedIndex >= 0) {
			
			// upper and lower are the selected row's edges on screen after scrolling, in
			// canvas-height fractions.
			float upper = top + topPadding + itemHeight * (float)selectedIndex;
			float lower = top + topPadding + itemHeight * (float)(selectedIndex+1);
			upper = upper - scrollOffset;
			lower = lower - scrollOffset;
			
			//   If the selected item appears partially off-screen, adjust the scroll position.
			long localTime = System.currentTimeMillis();
			if (lastScrollTime == 0) {
				lastScrollTime = localTime;
			}
			// Moves a growing share of the remaining distance each frame; after 400 ms the share
			// is 1 and the row snaps fully into view.
			float trans = (float)(localTime - lastScrollTime)/400f;
			if (trans > 1f)
				trans = 1f;
			
			if (upper < top + topPadding) {
				scrollOffset -= (top + topPadding - upper)*trans;
			}
			if (lower > top + height) {
				scrollOffset += (lower - (top + height))*trans;
			}
			
			//   Once the item lies fully on-screen, allow the adjusting to stop.
			if ((upper >= top+topPadding || Math.abs(upper - (top+topPadding)) < .00002f) &&
					(lower <= top+height || Math.abs(lower - (top+height)) < .00002f))
				needsLayout = false;
		}
	}
	
	public ArrayList<TouchWidget> getItems() {
		return items;
	}
	
	public void setItemHeight(float height) {
		this.itemHeight = height;
	}
	
	/**
	 * The padding array becomes itemMargin, which setItems passes to each row's setPadding; like
	 * the other item settings, it only affects lists given to setItems afterward.
	 */
	public void setItemSize(float width, float height, float[] padding) {
		this.itemWidth = width;
		this.itemHeight = height;
		this.itemMargin = padding;
	}
	
	public void setItemTapColor(int color) {
		this.itemTapColor = color;
	}
	
	//   The header sits at the top of this wheel, across its full width.
	public void setHeader(TouchWidget w) {
		header = w;
		
		if (header == null) {
			topPadding = 0;
			return;
		}
		
		// A header takes one row height, and the item area shrinks by the same amount; a null
		// header gives that space back.
		topPadding = PlayerOverlayView.rowHeight;
		w.setFractions(left, top, width, topPadding);
		w.setPadding(itemPadding);
		w.rebuild();
	}
	
	public void setListener(WheelListener listener) {
		this.listener = listener;
	}
	
	public void setItems(ArrayList<TouchWidget> list) {
		// Releases the current header and items, resets scroll and selects row 0, or -1 for an
		// empty or null list, which notifies the listener.
		resetScroll();
		
		//   Release system resources for things that will be removed from view.
		release();
		
		items = list;
		if (list == null || items.size() == 0) {
			setSelectedIndex(-1);
			return;
		}
		
		setSelectedIndex(0);
		
		//   Set the items to have a common background and highlight color.
		for (TouchWidget subItem : items) {
			if (subItem.backgroundColor == 0)
				subItem.backgroundColor = 0;
			// A row keeps its own pressed color when it sets one; only rows without one take the
			// wheel's.
			if (subItem.pressedColor == 0)
				subItem.pressedColor = itemPressedColor;
			subItem.setPadding(itemMargin);
			subItem.setWidthByHeight(widthByHeight);
			
			subItem.setAlignByHeight(alignByHeight);
			subItem.setLongPressColor(itemLongPressColor);
			subItem.setTapColor(itemTapColor);
			subItem.setTimedPress(autoScaleItems);
			
			subItem.rebuild();
	    }
		// With autoLayout off, draw does not place rows, so the onItemsChanged hook has to
		// position them.
		if (!autoLayout) onItemsChanged();
	}
	
	/**
	 * Adds the widget at the end of the items, as setItems would with the longer list.
	 */
	public void addItem(TouchWidget w) {
		// Builds a new list, so the previous list object is left unchanged.
		ArrayList<TouchWidget> list = items == null ? new ArrayList<TouchWidget>() : new ArrayList<TouchWidget>(items);
		list.add(w);
		setItems(list);
	}
	
	public void setFollowSelection(boolean enabled) {
		followSelection = enabled;
	}
	
	public void setItemPadding(float[] padding) {
		itemPadding = padding;
	}
	
	/**
	 * Returns false when nothing changed, so callers can skip relayout.
	 */
	public boolean setBounds(float left, float top, float width, float height) {
		if (this.left == left && this.width == width &&
				this.top == top && this.height == height)
			return false;
		this.left = left;
		// The header moves with the wheel.
		if (header != null)
			header.setFractions(left, top, width, topPadding);
		this.width = width; this.top = top;
		this.height = height;
		if (hasOverlay && overlay != null) {
			overlay.setBounds(left, top, width, height);
		}
		needsLayout = true;
		if (!autoLayout) onItemsChanged();
		return true;
	}
	
	/**
	 * Returns null while the auto-scroll window is closed. Otherwise it returns the pressed row,
	 * the header result, a pending selection, a tap flag and a swipe direction.
	 */
	public int [] draw(Canvas canvas) {
		if (!isScrollActive())
			return null;
		
		paint.setAntiAlias(true);
		
		//   Draw or update the wheel overlay.
		if (hasOverlay && backgroundColor != 0) {
			overlay.setAnimationProgress(animationProgress);
			overlay.draw(canvas);
		}
		
		// alignByHeight takes the left edge from the canvas height and widthByHeight the width
		// too, so fractions can be given in height units.
		float l = (float)(alignByHeight ? canvas.getHeight() : canvas.getWidth())*left;
		float t = (float)canvas.getHeight()*top;
		float r = l + (float)(widthByHeight ? canvas.getHeight() : canvas.getWidth())*width;
		float b = t + (float)canvas.getHeight()*height;
		bounds.set(l, t, r, b);
		
		int tap = 0;
		// Only presses that start inside the wheel count: tap is 1 once the finger is lifted
		// inside it.
		if (bounds.contains(TouchInputState.getDownX(), TouchInputState.getDownY())) {
			TouchInputState.setPressed(true);
	
			if (bounds.contains(TouchInputState.getUpX(), TouchInputState.getUpY())) {
				tap = 1;
			} else {
				//   Held still for over 600 ms: notify the listener.
				if (listener != null &&
						TouchInputState.getUpX() == -1 && TouchInputState.getUpY() == -1 &&
						TouchInputState.getDownTime() < System.currentTimeMillis()-600 &&
						Math.abs(TouchInputState.getDownX() -
								TouchInputState.getStartX()) <= PlayerOverlayView.getDragThreshold() &&
						Math.abs(TouchInputState.getDownY() -
								TouchInputState.getStartY()) <= PlayerOverlayView.getDragThreshold() &&
						TouchInputState.getPressure() <= PlayerOverlayView.getDragThreshold() &&
						TouchInputState.getDragDistance() <= PlayerOverlayView.getDragThreshold()) {
					listener.onLongPress();
				}
			}
		}
		
		//   Update the show/hide animation.
		updateAnimation();
		
		//   Draw background.
		if (backgroundColor != 0 && drawBackground) {
			ColorFill.applyColor(backgroundColor, animationProgress, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds, paint);
		}
		
		boolean isFlinging = false;
		
		if (mode == 1) {
			if (inertiaEnabled) {
				fling.setBounds(left, top, width, height);
				fling.setAnimationProgress(animationProgress);
				// fling.draw reports whether its strip is showing; header and rows then give up
				// Fling.STRIP of width, on the left in right-to-left layouts.
				isFlinging = fling.draw(this, canvas, items, topPadding, itemHeight);
			}
		}
		
		//   Draw the header, if there is one.
		int headerResult = 0;
		if (header != null) {
			header.setPressAlpha(animationProgress);
			if (headerPinned) {
				if (PlayerOverlayView.isRightToLeft) {
					header.setFractions(left + (isFlinging ? Fling.STRIP : 0f), top,
							width - (isFlinging ? Fling.STRIP : 0f), topPadding);
				} else {
					header.setFractions(left, top,
							width - (isFlinging ? Fling.STRIP : 0f), topPadding);
				}
			}
			headerResult = header.draw(canvas, null);
		}
		
		int pressedIndex = -1;
		
		// The index reported in the last frame is kept before this frame's rows report again.
		if (pendingSelection >= 0) previousSelection = pendingSelection;
		pendingSelection = -1;
		
		if (items != null) {
			if (mode == 1)
				clampScroll();
			
			l = (float)(alignByHeight ? canvas.getHeight() : canvas.getWidth())*left;
			t = (float)canvas.getHeight()*top + (float)canvas.getHeight()*topPadding;
			r = l + (float)(widthByHeight ? canvas.getHeight() : canvas.getWidth())*width;
			b = t + (float)canvas.getHeight()*height - (float)canvas.getHeight()*topPadding;
			itemsBounds.set(l, t, r, b);
			
			boolean increasing = true;
			// While flinging backward, rows are drawn last to first.
			if (isFlinging && !(scrollOffset - lastScrollOffset >= 0f))
				increasing = false;
			lastScrollOffset = scrollOffset;
			
			//   Draw the items, in reverse order while flinging backward.
			int index = increasing ? 0 : items.size()-1;
			while (increasing ? index < items.size() : index >= 0) {
				if (index == selectedIndex)
					items.get(index).setPressed(true);
				else
					items.get(index).setPressed(false);
				items.get(index).setOffsetTop(scrollOffset);
				
				if (mode == 1 && autoLayout) {
					if (!isFlinging) {
						// Row index rows below the header: top .2, topPadding .05, itemHeight .1
						// put row 3 at .55.
						items.get(index).setFractions(left, top + topPadding
								+ index*itemHeight, width, itemHeight);
					} else {
						if (PlayerOverlayView.isRightToLeft) {
							items.get(index).setFractions(left + Fling.STRIP, top + topPadding
									+ index*itemHeight, width - Fling.STRIP, itemHeight);
						} else {
							items.get(index).setFractions(left, top + topPadding
									+ index*itemHeight, width - Fling.STRIP, itemHeight);
						}
					}
				}
				
				items.get(index).setPressAlpha(animationProgress);
				
				// The list area below the header, in pixels, is passed to each row's draw.
				int result = items.get(index).draw(canvas, itemsBounds);
				if (result > 0) {
					pressedIndex = index;
				}
				// A result of 100 or more encodes a selected index: 103 yields pendingSelection 3.
				if (result >= 100) {
					result -= 100;
					pendingSelection = result;
				}
				index += increasing ? 1 : -1;
			}
		}
		
		//   Process flinging.
		boolean wasInside = bounds.contains(TouchInputState.getStartX(), TouchInputState.getStartY());
		boolean isInside = bounds.contains(TouchInputState.getDownX(), TouchInputState.getDownY());
		
		// While flinging, the zoom value is read as a count of rows to scroll and then consumed.
		if (isFlinging && TouchInputState.getZoom() != 0f && wasInside) {
			//   Apply the pending scroll, measured in items.
			scrollByItems(Math.round(TouchInputState.getZoom()));
			TouchInputState.setZoom(0f);
			if (fling != null) fling.stop();
		}
		
		float dx = 0;
		int swipe = 0;
		// A swipe needs a drag that starts and ends inside, travels no more than one row height,
		// has been released, and moves horizontally by more than 30% of the wheel's width: 300 px
		// on a 1000 px wheel. Moving right gives 1 and moving left gives 2.
		if (wasInside && isInside && TouchInputState.getDragDistance() <= (float)canvas.getHeight()*itemHeight &&
				TouchInputState.getUpX() != -1f && TouchInputState.getUpY() != -1f) {
			dx = TouchInputState.getDownX() - TouchInputState.getUpX();
			if (Math.abs(dx) > (float)canvas.getWidth()*width*0.3f) {
				if (fling != null) fling.stop();
				swipe = dx < 0f ? 1 : 2;
			}
		}
		
		int [] results = new int[5];
		// With animation on and a window of 250 ms or less, no press, selection, tap or swipe is
		// reported.
		if (animationEnabled && autoScrollDuration != 0 && autoScrollDuration <= 250)
			return new int[] { -1, 0, -1, 0, 0 };
		
		// A swipe suppresses both the pressed row and the pending selection.
		results[0] = swipe != 0 ? -1 : pressedIndex;
		results[1] = headerResult;
		results[2] = swipe == 0 ? pendingSelection : -1;
		results[3] = tap;
		results[4] = swipe;
		return results;
	}
	
	/**
	 * Empty hook that setItems and setBounds call when autoLayout is off; subclasses can place
	 * rows here.
	 */
	public void onItemsChanged() {
		;
	}
	
	public void setAnimationProgress(float progress) {
		this.animationProgress = progress;
	}

	public void setAutoLayout(boolean autoLayout) {
		this.autoLayout = autoLayout;
	}

	public void setItemMargin(float[] margin) {
		this.itemMargin = margin;
	}
	
	/**
	 * Returns true when the same index is selected twice within 800 ms. For ItemGroup rows, the
	 * index the item reported must also match the previous one, and the listener is detached so
	 * the reselect sends no onSelectionChanged.
	 */
	public boolean selectItem(int index) {
		boolean doubleTap = index >= 0 && index == getSelectedIndex();
		
		WheelListener oldListener = null;
		if (getSelectedItem() instanceof ItemGroup) {
			doubleTap = doubleTap && pendingSelection >= 0 && pendingSelection == previousSelection;
			
			oldListener = getListener();
			setListener(null);
		}
		
		if (setSelectedIndex(index) == false)
			return false;
		
		if (oldListener != null)
			setListener(oldListener);
		
		long clickTime = System.currentTimeMillis();
		//   The item is only "double-tapped" if the user taps on the item itself.
		if (doubleTap && clickTime - lastClickTime < 800) {
			doubleTap = true;
			lastClickTime = 0;
		} else {
			doubleTap = false;
			lastClickTime = clickTime;
		}
		
		return doubleTap;
	}
	
	public void release() {
		//   Release resources held by the header and items.
		if (header != null)
			header.onRelease();
		if (items != null) {
			for (int i = 0; i < items.size(); ++i) {
				TouchWidget tmp = items.get(i);
				if (tmp != null) {
					tmp.onRelease();
				}
			}
		}
	}
	
	public void setDrawBackground(boolean enabled) {
		drawBackground = enabled;
	}
	
	/**
	 * Not clamped here; in mode 1 the next draw's clampScroll brings it back into range.
	 */
	public void setScrollOffset(float offset) {
		scrollOffset = offset;
	}
	
	/**
	 * Does not check the range; getSelectedItem returns null for an index outside the list. It
	 * restarts the 400 ms easing toward the row.
	 */
	public boolean setSelectedIndex(int index) {
		lastScrollTime = System.currentTimeMillis();
		selectedIndex = index;
		needsLayout = true;
		if (listener != null)
			listener.onSelectionChanged(getSelectedItem(), selectedIndex);
		return true;
	}
	
	public void selectNext() {
		lastScrollTime = System.currentTimeMillis();
		needsLayout = true;
		if (items == null || items.size() == 0) {
			selectedIndex = -1;
			if (listener != null) listener.onSelectionChanged(null, selectedIndex);
			return;
		}
		
		// Wraps from the last row to row 0.
		++selectedIndex;
		if (selectedIndex >= items.size())
			selectedIndex = 0;
		if (listener != null) listener.onSelectionChanged(getSelectedItem(), selectedIndex);
	}
	
	/**
	 * Needs a non-null items list; it clamps to the same range as clampScroll.
	 */
	void scrollBy(float delta) {
		scrollOffset += delta;
		
		//   Make sure the scroll range is still logical for all of our items.
		float max = (itemHeight) * (float)items.size() - (height-topPadding);
		if (max < 0f)
			max = 0f;
		if (scrollOffset > max)
			scrollOffset = max;
		if (scrollOffset < 0f)
			scrollOffset = 0f;
	}
	
	void scrollByItems(int change) {
		scrollBy(change*itemHeight);
	}
	
	public void setInertiaEnabled(boolean enabled) {
		inertiaEnabled = enabled;
		if (inertiaEnabled && fling == null) {
			// Created once; draw updates its bounds each frame.
			fling = new Fling(1, left, top, width, height);
		}
	}
	
	public void selectPrevious() {
		lastScrollTime = System.currentTimeMillis();
		needsLayout = true;
		if (items == null || items.size() == 0) {
			selectedIndex = -1;
			if (listener != null) listener.onSelectionChanged(null, selectedIndex);
			return;
		}
		
		// Wraps from row 0, or from no selection, to the last row.
		--selectedIndex;
		if (selectedIndex < 0)
			selectedIndex = items.size()-1;
		if (listener != null) listener.onSelectionChanged(getSelectedItem(), selectedIndex);
	}

	public void setAutoScaleItems(boolean enabled) {
		autoScaleItems = enabled;
	}
	
	/**
	 * A hidden wheel is shown with no time limit; an active one gets a window of the given length
	 * starting now.
	 */
	public void startAutoScrollTo(int duration) {
		if (!isScrollActive())
			startAutoScroll(0);
		else
			startAutoScroll(duration);
	}
	
	public void startAutoScroll(int duration) {
		long time = System.currentTimeMillis();
		// Only a hidden wheel restarts the show ramp; -1 hides it and clears the ramp, and an
		// active wheel just has its window restarted from now.
		if (!isScrollActive() && duration >= 0) {
			animationStart = time;
		} else if (duration == -1) {
			animationStart = 0;
		}
		autoScrollDuration = duration;
		lastTouchTime = time;
		needsLayout = true;
	}
	
	public TouchWidget getSelectedItem() {
		if (items != null && selectedIndex >= 0 && selectedIndex < items.size()) {
			return items.get(selectedIndex);
		}
		return null;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setHeaderPinned(boolean pinned) {
		headerPinned = pinned;
	}
	
	public void setOverlay(boolean enabled) {
		hasOverlay = enabled;
		if (hasOverlay && overlay == null)
			overlay = new WheelOverlay(left, top, width, height);
	}

	public void notifySelection() {
		if (listener != null) listener.onSelectionChanged(getSelectedItem(), selectedIndex);
	}
	
	public void setWidthByHeight(boolean enabled) {
		widthByHeight = enabled;
	}
	
	public WheelListener getListener() {
		return listener;
	}
	
	public void setAlignByHeight(boolean enabled) {
		alignByHeight = enabled;
	}
	
	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}

	public boolean isScrollActive() {
		long time = System.currentTimeMillis();
		// With a 3000 ms window, the wheel is active until 3000 ms after the last startAutoScroll.
		return autoScrollDuration == 0 || (autoScrollDuration != -1 && time - lastTouchTime <= autoScrollDuration);
	}

	public float getScrollOffset() {
		return scrollOffset;
	}

	public void skipForward() {
		if (items == null || items.size() == 0)
			return;
		if (getSelectedIndex() < 0)
			return;
		
		needsLayout = true;
		// One page is the number of rows that fit: (.6 - .1) / .1 gives 5, so row 2 goes to 7,
		// capped at the last row.
		int plus = (int)Math.round((height-topPadding)/itemHeight);
		int next = getSelectedIndex()+plus;
		
		if (next < 0)
			next = 0;
		if (next > items.size()-1)
			next = items.size()-1;
		
		setSelectedIndex(next);	
	}
	
	public void skipBackward() {
		if (items == null || items.size() == 0)
			return;
		if (getSelectedIndex() < 0)
			return;
		
		needsLayout = true;
		// Moves back one page of rows, stopping at row 0.
		int minus = (int)Math.round((height-topPadding)/itemHeight);
		int next = getSelectedIndex()-minus;
		
		if (next < 0)
			next = 0;
		
		setSelectedIndex(next);
	}

}
