/*
 * Abstract base that holds a value, a visibility flag and a millisecond window; subclasses draw
 * within that window.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;

public abstract class TimedOverlay {
	protected int timeout = -1;
	protected float value = 0;
	protected boolean visible = false;
	protected long startTime = 0;
	
	public TimedOverlay(float initialValue, boolean initialVisible) {
		super();
		this.value = initialValue;
		this.visible = initialVisible;
	}
	
	public void startWithValue(float value, int timeout) {
		this.value = value;
		this.timeout = timeout;
		this.visible = false;
		this.startTime = System.currentTimeMillis();
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public abstract void draw(Canvas canvas);
	
	public void setVisibleFor(boolean status, int timeout) {
		this.visible = status;
		this.timeout = timeout;
		this.startTime = System.currentTimeMillis();
	}
	
	public boolean isActive() {
		long ts = System.currentTimeMillis();
		// A timeout of -1 means inactive and 0 means active with no limit. Any other value stays
		// active while less than that many milliseconds have passed since startTime, so at 2000 ms
		// a 1500 ms timeout reports false.
		if (this.timeout != -1) {
			if (this.timeout == 0 || (ts - this.startTime) < this.timeout) return true;
			else return false;
		}
		return false;
	}
}
