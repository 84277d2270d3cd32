/*
 * Callbacks from ScrollWheel for selection changes and long presses.
 */
package com.valsano.perfectplayer.draw;

public interface WheelListener {
	public void onSelectionChanged(TouchWidget w, int itemIndex);
	public void	onLongPress();
}
