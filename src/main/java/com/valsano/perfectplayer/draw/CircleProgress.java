/*
 * Draws a pie-style progress circle by scaling a cached square bitmap into a box placed by
 * fractions of the canvas. The draw method repaints the cache through renderBitmap only when the
 * size changes, the cache is older than three seconds or progress has moved more than 0.03 since
 * the last paint, so small steady updates reuse the old picture for a while. Callers set the
 * fractions, margin and progress before drawing and call release to free the bitmap.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.valsano.perfectplayer.ThemeLoader;

public class CircleProgress {

  private float fracX;
  private float fracY;
  private float fracSize;
  private float offsetX = 0;
  private float marginFrac = 0f;
  /**
   * The default of -1 hides the circle: draw returns 0 and paints nothing. A value of 1 sweeps the
   * full 360 degrees.
   */
  private float progress = -1f;
  private float alpha = 1f;
  private Bitmap cache = null;
  private long cacheTime = 0;
  /**
   * Holds the progress the cached bitmap was painted with, so draw can skip repaints for small
   * changes.
   */
  private float cachedProgress = -1f;

  private Path arcPath = new Path();
  private Rect srcRect = new Rect();
  private RectF destRect = new RectF();
  private Paint paint = new Paint();

  /**
   * Reuses the bitmap, cleared to transparent, when its width already matches; otherwise it
   * recycles the old one and allocates a new square. It then paints an optional background disc, a
   * foreground wedge clockwise from 270 degrees (twelve o'clock), and an optional 2 px ring.
   */
  private void renderBitmap(int size) {
    if (cache != null && cache.getWidth() == size)
      cache.eraseColor(0);
    else {
      if (cache != null)
        cache.recycle();
      cache = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(cache);

    destRect.set(0f, 0f, size, size);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);

    paint.setAlpha(255);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1f);

    if (ThemeLoader.listItemProgressBarBg != 0) {
      paint.setColor(ThemeLoader.listItemProgressBarBg);
      canvas.drawOval(destRect, paint);
    }

    paint.setColor(ThemeLoader.listItemProgressBarFg);
    // Below API 21 the wedge is built as a path from the centre, along the arc and closed back to
    // the centre, which is the shape drawArc gives with useCenter set.
    if (Build.VERSION.SDK_INT < 21) {
      arcPath.rewind();
      arcPath.moveTo(size / 2f, size / 2f);
      arcPath.arcTo(destRect, 270, progress * 360);
      arcPath.close();
      canvas.drawPath(arcPath, paint);
    } else
      //noinspection MagicNumber
      canvas.drawArc(destRect, 270, 360 * progress, true, paint);

    if (ThemeLoader.listItemProgressBarStroke != 0) {
      paint.setColor(ThemeLoader.listItemProgressBarStroke);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2f);
      canvas.drawOval(destRect, paint);
    }

    cachedProgress = progress;
    cacheTime = System.currentTimeMillis();
  }

  /**
   * Draws the progress circle.
   * @return the actual width of the progress circle
   */
  public float draw(Canvas canvas) {
    if (progress < 0f)
      return 0f;

    // Example: with canvas height 1000, fracSize 0.1 and marginFrac 0.01, margin is 10 and size is
    // round(100 - 20) = 80 px.
    float margin = canvas.getHeight() * marginFrac;
    int size = Math.round((canvas.getHeight() * fracSize) - (2 * margin));
    // Example: a progress of 0.50 against a cached 0.48 differs by only 0.02, so the old bitmap is
    // shown until three seconds pass.
    if (cache == null || cache.getWidth() != size || cacheTime == 0 ||
          cacheTime < System.currentTimeMillis() - 3000 || Math.abs(progress - cachedProgress) > 0.03f)
      renderBitmap(size);

    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    // Alpha is applied only when blitting; the cache itself is always painted opaque.
    paint.setAlpha(Math.round(0xff * alpha));
    float top = margin + (canvas.getHeight() * fracY);
    float bottom = top + (canvas.getHeight() * fracSize) - (2 * margin);
    float left = (canvas.getWidth() * fracX) + offsetX;
    // The width is set to the height, which keeps the circle square, so the returned width equals
    // the drawn height.
    float right = left + bottom - top;
    destRect.set(left, top, right, bottom);
    srcRect.set(0, 0, size, size);
    canvas.drawBitmap(cache, srcRect, destRect, paint);
    return right - left;
  }

  public void release() {
    if (cache != null) {
      cache.recycle();
      cache = null;
    }
  }

  public void setOffsetX(float offsetX) {
    this.offsetX = offsetX;
  }

  public void setFractions(float fracX, float fracY, float size) {
    this.fracX = fracX;
    this.fracY = fracY;
    this.fracSize = size;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public void setMarginFrac(float marginFrac) {
    this.marginFrac = marginFrac;
  }

  public void setProgress(float progress) {
    this.progress = progress;
  }
}
