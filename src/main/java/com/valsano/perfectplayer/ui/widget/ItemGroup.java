/*
 * Lays child widgets side by side across the group's own fractions, in equal shares or by weights,
 * and passes offset, press alpha, press state, release and rebuild colours down to them. It also
 * keeps a selected index that selectNext and selectPrevious move while skipping null and disabled
 * slots. Only the selected child shows a press. draw reports which child, if any, returned 1.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.TouchWidget;

import java.util.ArrayList;

public class ItemGroup extends TouchWidget {
	/**
	 * Padding order is top, left, bottom, right. The first child gets a wider left gap, the last a
	 * wider right gap, and a lone child gets both.
	 */
	private static final float[] firstMargins = new float[] { 0.003f, 0.006f,
			0.003f, 0.003f };
	private static final float[] middleMargins = new float[] { 0.003f, 0.003f,
			0.003f, 0.003f };
	private static final float[] lastMargins = new float[] { 0.003f, 0.003f,
			0.003f, 0.006f };
	private static final float[] soloMargins = new float[] { 0.003f, 0.006f,
			0.003f, 0.006f };

	private ArrayList<TouchWidget> children;
	/**
	 * Per-child fractions of the group width; they are used only when there is exactly one weight
	 * per child, and they fill the group exactly when they sum to 1.
	 */
	private float[] weights;
	/**
	 * -1 means there are no children to select.
	 */
	private int selectedIndex = -1;

	public ItemGroup() {
		children = null;
		weights = null;
	}

	public ItemGroup(final ArrayList<TouchWidget> children) {
		setChildren(children);
	}

	private boolean hasSelectableChild() {
		if (children == null)
			return false;

		final int n = children.size();
		int i;
		for (i = 0; i < n; i++)
			if (children.get(i) != null && children.get(i).isEnabled())
				return true;
		return false;
	}

	/** Returns 100 + index of the last child whose draw returned 1, else 0. */
	@Override
	public int draw(final Canvas canvas, final RectF clip) {
		// A -1 from the base draw skips the children and is passed straight back.
		final int oldType = super.draw(canvas, clip);
		if (oldType == -1)
			return oldType;
		int type = 0;
		if (children != null) {
			TouchWidget cv;
			int i;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null && cv.draw(canvas, clip) == 1)
					type = i + 100;
			}
		}
		return type;
	}

	@Override
	public void setOffsetTop(final float offsetTop) {
		super.setOffsetTop(offsetTop);

		if (children != null) {
			TouchWidget cv;
			int i;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null)
					cv.setOffsetTop(offsetTop);
			}
		}
	}

	@Override
	public void setFractions(final float fracX, final float fracY,
			final float fracWidth, final float fracHeight) {
		super.setFractions(fracX, fracY, fracWidth, fracHeight);

		if (children != null) {
			TouchWidget cv;
			float accumulated = 0f;
			int i;
			float width;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null) {
					// Equal split: child i starts at i*fracWidth/n and is fracWidth/n wide.
					if (weights == null || weights.length != n) {
						accumulated = i * fracWidth / n;
						width = fracWidth / n;
					} else {
						// Weighted split: each child starts after the sum of the earlier weights.
						// Weights {0.25, 0.75} over fracWidth 0.8 give widths 0.2 and 0.6, with
						// the second starting 0.2 in.
						width = fracWidth * weights[i];
						if (i > 0)
							accumulated += fracWidth * weights[i - 1];
					}
					cv.setFractions(fracX + accumulated, fracY, width,
							fracHeight);
				}
			}
		}
	}

	public void setChildren(final ArrayList<TouchWidget> children) {
		setChildrenWithMargins(children, null);
	}

	public void setChildrenWithMargins(final ArrayList<TouchWidget> children,
			final float[][] margins) {
		// Runs while this.children still holds the old list, so the previous children are released
		// before being replaced.
		onRelease();
		this.children = children;
		if (children == null || children.size() == 0) {
			selectedIndex = -1;
			return;
		}
		// Selection restarts at 0 even if that child is null or disabled.
		selectedIndex = 0;
		final int n = children.size();
		int i;
		for (i = 0; i < n; i++) {
			if (children.get(i) == null)
				continue;
			// Caller margins apply only when there is one array per child and this child's array
			// has four values. Otherwise the child's position picks one of the four preset arrays.
			if (margins != null && margins.length == n
					&& margins[i].length == 4)
				children.get(i).setPadding(margins[i]);
			else if (n == 1)
				children.get(i).setPadding(soloMargins);
			else if (i == 0)
				children.get(i).setPadding(firstMargins);
			else if (i == n - 1)
				children.get(i).setPadding(lastMargins);
			else
				children.get(i).setPadding(middleMargins);
		}
	}

	@Override
	public void rebuild() {
		super.rebuild();
		if (children != null && children.size() > 0) {
			int i;
			TouchWidget cv;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null) {
					// A child inherits the group background only if it has none. Enabled children
					// copy the group's pressedColor before the group zeroes its own below, so a
					// second rebuild hands them 0 unless pressedColor is set again.
					if (cv.backgroundColor == 0)
						cv.backgroundColor = backgroundColor;
					if (cv.isEnabled()) {
						cv.pressedColor = pressedColor;
						cv.setLongPressColor(ThemeLoader.rolloverBg);
					}
					cv.rebuild();
				}
			}
		}
		// The group itself then draws no padding, stroke or press feedback; the children carry all
		// of it.
		setPadding(new float[] {0f, 0f, 0f, 0f});
		setLongPressColor(0);
		setTapColor(0);
		strokeColor = 0;
		pressedColor = 0;
	}

	@Override
	public void setPressAlpha(final float alpha) {
		super.setPressAlpha(alpha);
		if (children != null) {
			int i;
			TouchWidget cv;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null)
					cv.setPressAlpha(alpha);
			}
		}
	}

	public void setWeights(final float[] weights) {
		this.weights = weights;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (children != null) {
			int i;
			TouchWidget cv;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null)
					cv.onRelease();
			}
		}
	}

	public boolean selectChild(final int index) {
		selectedIndex = index;

		// Landing on a null slot steps back to the previous usable child. An out-of-range index is
		// stored as given, and getSelectedChild then returns null.
		if (children != null && selectedIndex >= 0
				&& selectedIndex < children.size()
				&& children.get(selectedIndex) == null)
			selectPrevious();

		return true;
	}

	@Override
	public void setPressed(final boolean pressed) {
		super.setPressed(pressed);

		if (children != null) {
			TouchWidget cv;
			int i;
			final int n = children.size();
			for (i = 0; i < n; i++) {
				cv = children.get(i);
				if (cv != null) {
					// Only the selected child shows the press; every other child is explicitly
					// unpressed.
					if (pressed && i == selectedIndex)
						cv.setPressed(true);
					else
						cv.setPressed(false);
				}
			}
		}
	}

	public ArrayList<TouchWidget> getChildren() {
		return children;
	}

	public void selectNext() {
		if (children == null || children.size() == 0) {
			selectedIndex = -1;
			return;
		}
		selectedIndex += 1;
		if (selectedIndex >= children.size())
			selectedIndex = 0;
		final TouchWidget selectedChild = children.get(selectedIndex);
		// Recurses one more step past null slots, and past disabled children as long as any
		// enabled child exists.
		if (selectedChild == null
				|| (!selectedChild.isEnabled() && hasSelectableChild()))
			selectNext();
	}

	public void selectPrevious() {
		if (children == null || children.size() == 0) {
			selectedIndex = -1;
			return;
		}
		selectedIndex -= 1;
		if (selectedIndex < 0)
			selectedIndex = children.size() - 1;
		final TouchWidget selectedChild = children.get(selectedIndex);
		// Same rule as selectNext, but wrapping from the first child to the last.
		if (selectedChild == null
				|| (!selectedChild.isEnabled() && hasSelectableChild()))
			selectPrevious();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public TouchWidget getSelectedChild() {
		if (children != null && selectedIndex >= 0
				&& selectedIndex < children.size())
			return children.get(selectedIndex);
		return null;
	}
}
