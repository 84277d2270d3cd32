/*
 * Dims everything on the canvas outside a rectangle given as fractions of the canvas, using a
 * translucent black whose alpha is scaled by the animation progress, so the shade fades along with
 * the wheel.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Backdrop of a scroll wheel: shades the canvas around the wheel's bounds, fading with the wheel.
 */
public class WheelOverlay {
  private static final int SHADE = 0x99000000;
  private float left, top, width, height;
  private float animationProgress = 1f;
  private RectF bounds = new RectF();
  private Paint paint = new Paint();

  public WheelOverlay(float left, float top, float width, float height) {
    setBounds(left, top, width, height);
  }

  public void setBounds(float left, float top, float width, float height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }

  public void setAnimationProgress(float progress) {
    animationProgress = progress;
  }

  public void draw(Canvas canvas) {
    bounds.set(canvas.getWidth() * left, canvas.getHeight() * top,
        canvas.getWidth() * (left + width), canvas.getHeight() * (top + height));
    ColorFill.applyColor(SHADE, animationProgress, paint);
    canvas.save();
    // Clipping out the bounds leaves the wheel's own area unshaded while drawPaint fills the rest,
    // and restore drops the clip for later drawing.
    canvas.clipOutRect(bounds);
    canvas.drawPaint(paint);
    canvas.restore();
  }
}
