/*
 * Shows a player state icon whose bitmap is chosen each frame from the mode given to setMode: a
 * four-frame loading loop, an idle image, or a play or pause icon. isActive runs at the start of
 * every draw and sets the mode back to 0 once its timeout has run out. Mode 0 draws nothing.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ImageWidget;

public class StateIcon extends ImageWidget {
	
	private Bitmap frame1 = null;
	private Bitmap frame2 = null;
	private Bitmap frame3 = null;
	private Bitmap frame4 = null;
	private Bitmap idleBitmap = null;
	private Bitmap playIcon = null;
	private Bitmap pauseIcon = null;
	private int mode = 0;
	/**
	 * Mode drawn in the previous frame; it tells the play and pause branches when their mode has
	 * just been entered.
	 */
	private int lastMode = 0;
	private int timeout = 0;
	private long startTs = 0;
	
	public StateIcon(float left, float top, float width, float height, boolean rounded) {
		super(left, top, width, height, true);
		this.setAlignX(2);
		this.setScaleByHeight(false);
		this.frame1 = ThemeLoader.getIcon(rounded ? 1101 : 2200);
		this.frame2 = ThemeLoader.getIcon(rounded ? 1102 : 2201);
		this.frame3 = ThemeLoader.getIcon(rounded ? 1103 : 2202);
		this.frame4 = ThemeLoader.getIcon(rounded ? 1104 : 2203);
		this.idleBitmap = ThemeLoader.getIcon(1100);
		if(ThemeLoader.model == 2){
			this.pauseIcon = null;
			this.playIcon = null;
		}else{
			this.playIcon = ThemeLoader.getIcon(rounded ? 1105 : 2204);
			this.pauseIcon = ThemeLoader.getIcon(rounded ? 1106 : 2205);
		}

	}
	
	public void setMode(int mode, int timeout) {
		this.mode = mode;
		this.timeout = timeout;
		this.startTs = System.currentTimeMillis();
	}
	
	@Override
	public void drawDefault(Canvas canvas) {
		if (!this.isActive()) return;
		long ts = System.currentTimeMillis();
		if (this.mode == 1) {
			// Loading animation: four frames over a two-second cycle
			long mod = ts % 2000;
			// For example, a remainder of 1200 selects frame3.
			if (mod < 500) this.setBitmap(this.frame1);
			else if (mod < 1000) this.setBitmap(this.frame2);
			else if (mod < 1500) this.setBitmap(this.frame3);
			else if (mod < 2000) this.setBitmap(this.frame4);
		} else if (this.mode == 2) {
			this.setBitmap(this.idleBitmap);
		} else if (this.mode == 3) {
			if (this.mode != this.lastMode) {
				if (this.playIcon != null) {
					this.setBitmap(this.playIcon);
				} else {
					// Without a play icon, the bitmap is loaded from the theme file; the next
					// frame in this mode stores it in playIcon, so later entries reuse it.
					this.setBitmap(ThemeLoader.loadThemeBitmap("play.png"));
				}
			} else {
				if (this.playIcon == null) {
					this.playIcon = this.getBitmap();
				}
			}
		} else if (this.mode == 4) {
			if (this.mode != this.lastMode) {
				if (this.pauseIcon != null) {
					this.setBitmap(this.pauseIcon);
				} else {
					this.setBitmap(ThemeLoader.loadThemeBitmap("pause.png"));
				}
			} else {
				if (this.pauseIcon == null) {
					this.pauseIcon = this.getBitmap();
				}
			}
		} else if (this.mode == 0) {
			// Returns before lastMode is updated, so lastMode keeps the earlier mode, and
			// returning to that same mode keeps the current bitmap instead of setting it again.
			return;
		}
		this.lastMode = this.mode;
		super.drawDefault(canvas);
	}

	public int getMode() {
		return this.mode;
	}

	public boolean isActive() {
		long ts = System.currentTimeMillis();
		// A timeout of 0 keeps the icon active with no limit, and -1 ends it at once. A positive
		// value ends it after that many milliseconds: setMode(1, 3000) shows the loading loop for
		// 3 seconds, then resets the mode to 0.
		if (this.timeout != 0) {
			if (this.timeout == -1 || (ts - this.startTs) > this.timeout) {
				this.mode = 0;
				return false;
			}
		}
		return true;
	}
}
