/*
 * Draws a widget image that fades in, holds and fades out, with a rectangular progress bar painted
 * over it. start() only arms the timer; the first drawDefault call after it records the start
 * time. Each later frame moves through the fill, hold and fade phases by comparing elapsed
 * milliseconds with the duration fields, and sets each duration to zero as its phase ends. While
 * running, drawBar places the bar by theme fractions of the widget's destination rectangle; once
 * finished, it places it by overlay insets of the canvas. setProgress sets the filled width, and
 * release stops all further drawing.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.ImageWidget;

public class ProgressBar extends ImageWidget {

	/**
	 * Millisecond timestamp the current phase is measured from; while it is 0 and no start is
	 * pending, drawDefault draws nothing.
	 */
	private long startTime = 0;
	private int fillDuration = 0;
	private int fadeDuration = 0;
	private int holdDuration = 0;
	/**
	 * Set when the fade phase ends; drawDefault then returns at once, and drawBar draws only if
	 * alwaysShown is also set.
	 */
	private boolean finished = false;
	private boolean startPending = false;
	private boolean started = false;
	private boolean persistent = false;
	private boolean disposed = false;
	private boolean alwaysShown = false;
	/**
	 * Percentage kept between 0 and 100 by setProgress.
	 */
	private float progress = 0f;
	/**
	 * Reused by every drawBar call, together with tempPaint, instead of being allocated each
	 * frame.
	 */
	private RectF tempRect = new RectF();
	private Paint tempPaint = new Paint();

	public ProgressBar(float left, float top, float width, float height, boolean fullWidth) {
		super(left, top, width, height, fullWidth);
		this.setScaleByHeight(false);
	}

	public void setTimings(int fillDuration, int holdDuration, int fadeDuration) {
		this.fillDuration = fillDuration;
		this.holdDuration = holdDuration;
		this.fadeDuration = fadeDuration;
	}

	public void drawBar(Canvas canvas, float alpha) {
		if (this.finished && !this.alwaysShown) return;
		this.tempPaint.setAntiAlias(true);
		
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		
		RectF rect = this.getDestRect();

		if (!this.finished) {
			// Theme fractions of 0 or less fall back to defaults, and the left fraction centres
			// the bar, so a theme width of 0.6 gives a left fraction of 0.2. On a 1000 by 500
			// rectangle at the origin with all defaults, the bar spans x 250 to 750 and y 375 to
			// 387.5.
			float fLeft = ThemeLoader.splashProgressBarWidth > 0 ? (1 - ThemeLoader.splashProgressBarWidth) / 2 : .25f;
			float fTop = ThemeLoader.splashProgressBarTopPos > 0 ? ThemeLoader.splashProgressBarTopPos : .75f;
			float fWidth = ThemeLoader.splashProgressBarWidth > 0 ? ThemeLoader.splashProgressBarWidth : .5f;
			float fHeight = ThemeLoader.splashProgressBarHeight > 0 ? ThemeLoader.splashProgressBarHeight : .025f;

			x = rect.left + rect.width() * fLeft;
			y = rect.top + rect.height() * fTop ;
			width = rect.width() * fWidth;
			// height holds the bar's bottom coordinate, not its size, and every rectangle below
			// uses it that way.
			height = rect.height() * fHeight + y;
			if(ThemeLoader.splashProgressBarBg != 0) {
				this.tempRect.set(x, y, x + width, height);
				ColorFill.applyColor(ThemeLoader.splashProgressBarBg, alpha, this.tempPaint);
				this.tempPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(this.tempRect, this.tempPaint);
			}
		}else{
			float fLeft = PlayerOverlayView.isRightToLeft ? PlayerOverlayView.leftInset * canvas.getWidth() + .01f * canvas.getHeight(): PlayerOverlayView.leftInset * canvas.getWidth() + (PlayerOverlayView.rowUnit + .01f) * canvas.getHeight();
			float fTop = (PlayerOverlayView.topInset + .012999999f - .0060f) * canvas.getHeight();
			float fWidth = PlayerOverlayView.topPad * canvas.getWidth() -  (PlayerOverlayView.rowUnit + .025999999f) * canvas.getHeight();
			float fHeight =  .006f * canvas.getHeight();

			x= fLeft;
			y=fTop;
			width = fWidth;
			height = fHeight + y;

			this.tempRect.set(x,y,x+width,height);
			ColorFill.applyColor(ThemeLoader.splashProgressBarBgFinished, alpha, this.tempPaint);
			this.tempPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(this.tempRect, this.tempPaint);
		}

		// The filled part grows with progress: 40 percent of a 500-pixel bar fills 200 pixels from
		// x.
		this.tempRect.set(x, y, this.progress / 100F * width + x, height);
		if (this.finished) {
			ColorFill.applyColor(ThemeLoader.splashProgressBarFgFinished, alpha, this.tempPaint);
		} else {
			ColorFill.applyColor(ThemeLoader.splashProgressBarFg, alpha, this.tempPaint);
		}
		this.tempPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(this.tempRect, this.tempPaint);

		// The outline is drawn last, over both the background and the fill.
		this.tempRect.set(x, y, x + width, height);
		ColorFill.applyColor(ThemeLoader.splashProgressBarStroke, alpha, this.tempPaint);
		this.tempPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(this.tempRect, this.tempPaint);
	}

	@Override
	public void drawDefault(Canvas canvas) {
		if (this.finished) return;
		if (this.disposed) return;
		if (this.startTime == 0 && !this.startPending) return;
		if (this.startPending) {
			this.startPending = false;
			this.startTime = System.currentTimeMillis();
		}
		float alpha = 1;
		long currentTime = System.currentTimeMillis();
		// Fade-in phase: alpha grows with elapsed time, so 250 ms into a 500 ms fill gives 0.5.
		if (this.fillDuration != 0) {
			float duration = currentTime - this.startTime;
			alpha = duration / this.fillDuration;
			if (alpha > 1) {
				// Fade-in done: stay fully opaque from now on
				alpha = 1;
				this.fillDuration = 0;
				this.startTime = System.currentTimeMillis();
			}
		} else if (this.holdDuration == 0) {
			// With fill and hold both cleared, a zero fade ends the bar at once. Otherwise alpha
			// falls from 1 toward 0, and once it would go below zero, fadeDuration is cleared so
			// the next frame marks the bar finished.
			if (this.fadeDuration == 0) {
				this.startTime = 0;
				this.finished = true;
				return;
			}
			float duration = currentTime - this.startTime;
			alpha = 1 - duration / this.fadeDuration;
			if (alpha < 0) {
				this.fadeDuration = 0;
				alpha = 0;
			}
		} else {
			// Hold phase keeps alpha at 1. When holdDuration has passed, a persistent bar moves on
			// to the fade, while any other bar restarts its hold timer and stays held.
			float duration = currentTime - this.startTime;
			float mark = duration / this.holdDuration;
			if (mark > 1) {
				if (this.persistent) this.holdDuration = 0;
				this.startTime = System.currentTimeMillis();
			}
		}
		this.setAlpha(alpha);
		super.drawDefault(canvas);
		this.drawBar(canvas, alpha);
	}

	@Override
	public void release() {
		super.release();
		this.disposed = true;
	}

	public void setProgress(float progress) {
		// Clamps into 0..100, so 130 becomes 100 and -5 becomes 0.
		if (progress < 0) progress = 0;
		this.progress = progress > 100 ? 100 : progress;
	}

	public void setAlwaysShown(boolean alwaysShown) {
		this.alwaysShown  = alwaysShown;
	}

	public void start() {
		// Only the first call arms the timer; later calls do nothing, even after the bar has
		// finished.
		if (this.started) return;
		this.startPending = true;
		this.started = true;
	}

	public void makePersistent() {
		this.persistent = true;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public boolean isDisposed() {
		return this.disposed;
	}
	
	public boolean shouldDraw() {
		return ! this.disposed || ! finished || alwaysShown;
	}
}
