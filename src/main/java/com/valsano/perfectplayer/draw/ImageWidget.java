/*
 * Shows a bitmap in a box given as fractions of the canvas, either set directly or requested from
 * ImageLoader for a text label, initial or URL. setLabel and setUrl only record the source and
 * raise needsLayout. The next draw then computes the wanted pixel size and asks the loader once,
 * so loading waits for a canvas to exist. On each draw without an explicit target, layout
 * recomputes destRect from the fractions, padding and alignment. A new bitmap can fade in over 250
 * ms, and a non-zero tint recolours the bitmap through a cached SRC_ATOP filter.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valsano.perfectplayer.util.ImageLoader;

import java.net.URL;

public class ImageWidget {
  private boolean keepAspect = true;
  private Bitmap bitmap = null;
  private String label = null;
  private Character initial = null;
  private URL imageUrl = null;
  private float fracX;
  private float fracY;
  private float fracWidth;
  private float fracHeight;
  /**
   * A value of 0 means no tint. The cached filter is dropped only when setTint changes the colour.
   */
  private int tint = 0;
  private ColorFilter colorFilter = null;
  /**
   * Non-zero only while a fade-in runs; drawing clears it once the fade completes.
   */
  private long fadeStartTime = 0;
  /**
   * Holds the top, left, bottom and right padding, each a fraction of the canvas height.
   */
  protected float[] padding = { 0f, 0f, 0f, 0f };
  private float offsetY = 0f;
  // Horizontal placement of a bitmap narrower than its box: 0 = left, 1 = centre, 2 = right
  private int alignX = 1;
  // Horizontal padding shift: 0 = none, 1 = left padding, 2 = left and right padding
  private int alignY = 1;
  private boolean scaleByHeight = true;
  private boolean offsetByHeight = false;
  private boolean paddingInverted = false;
  /**
   * Reused by measure, so each call overwrites the array returned by the previous one.
   */
  private float[] sizeBuffer = new float[2];
  protected float alpha = 1f;
  private Rect srcRect = new Rect();
  protected RectF destRect = new RectF();
  private Paint paint = new Paint();
  /**
   * When true, the next draw requests a bitmap sized to the box instead of drawing.
   */
  private boolean needsLayout = false;
  private boolean asyncLoad = false;
  private int[] boundsCache;

  public ImageWidget(boolean keepAspect) {
    this.keepAspect = keepAspect;
  }

  public ImageWidget(float x, float y, float width, float height, boolean keepAspect) {
    this.fracX = x;
    this.fracY = y;
    this.fracWidth = width;
    this.fracHeight = height;
    this.keepAspect = keepAspect;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public void setBounds(float x, float y, float width, float height) {
    this.fracX = x;
    this.fracY = y;
    this.fracWidth = width;
    this.fracHeight = height;
  }

  public void setTint(int color) {
    if (this.tint != color) {
      this.colorFilter = null;
      this.paint.setColorFilter(null);
      this.tint = color;
    }
  }

  /**
   * Clearing needsLayout keeps a pending label or URL request from running over a bitmap set
   * directly; any running fade is cancelled.
   */
  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.needsLayout = false;
    this.fadeStartTime = 0;
  }

  public void drawDefault(Canvas canvas) {
    drawInto(canvas, null, null);
  }

  public void draw(Canvas canvas, RectF clip) {
    drawInto(canvas, clip, null);
  }

  /**
   * A non-null target replaces the computed destRect, and layout is skipped; a non-null clip
   * limits drawing for this call only.
   */
  public void drawInto(Canvas canvas, RectF clip, RectF target) {
    if (needsLayout) {
      int[] dim = this.computeSize(canvas);
      needsLayout = false;
      // The flag is cleared before loading, so a false result paints nothing now and the request
      // is not repeated until setLabel, setUrl or release raises the flag again. On true, whatever
      // bitmap is set by then is drawn.
      if (!loadForSize(dim[0], dim[1]))
        return;
    }

    if (bitmap == null)
      return;

    if (target == null)
      layout(canvas);

    paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    if (clip != null) {
      canvas.save();
      canvas.clipRect(clip);
    }

    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

    if (fadeStartTime == 0)
      paint.setAlpha(Math.round(alpha * 0xff));
    else {
      // The fade ignores the alpha field. Example: 125 ms after the start, alpha is 0.5 and the
      // paint alpha is round(127.5) = 128.
      float alpha = (System.currentTimeMillis() - fadeStartTime) / 250f;
      if (alpha < 0f)
        alpha = 0f;
      else if (alpha > 1f) {
        alpha = 1f;
        fadeStartTime = 0;
      }
      paint.setAlpha(Math.round(alpha * 0xff));
    }

    // The filter is created on first use and reused until setTint changes the colour.
    if (tint != 0) {
      if (colorFilter == null)
        colorFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
      paint.setColorFilter(colorFilter);
    }

    if (target == null)
      canvas.drawBitmap(bitmap, srcRect, destRect, paint);
    else
      canvas.drawBitmap(bitmap, srcRect, target, paint);

    if (clip != null)
      canvas.restore();
  }

  /**
   * Padding on every side is scaled by the canvas height. With keepAspect the bitmap is fitted
   * inside the padded box and centred on the short axis; otherwise it is stretched to fill the
   * box.
   */
  public void layout(Canvas canvas) {
    float paddingTop = canvas.getHeight() * padding[0];
    float paddingLeft = canvas.getHeight() * padding[1];
    float paddingBottom = canvas.getHeight() * padding[2];
    float paddingRight = canvas.getHeight() * padding[3];

    float paddingOffsetX;
    if (alignY == 0)
      paddingOffsetX = 0f;
    else if (alignY == 2)
      paddingOffsetX = paddingLeft + paddingRight;
    else
      paddingOffsetX = paddingLeft;

    float alignOffsetY = 0f;

    if (keepAspect) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      float[] size = measure(canvas);
      float destWidth = size[0] - (paddingLeft + paddingRight);
      float destHeight = size[1] - (paddingBottom + paddingTop);
      // Example: a 400x100 bitmap in a 200x100 box gives expectedHeight 50, so it is 200x50 and
      // shifted down 25. A 100x100 bitmap gives expectedHeight 200, too tall, so it is 100x100 and
      // alignOffsetX is 50, which becomes 0 for alignX 0 and 100 for alignX 2.
      float expectedHeight = destWidth / width * height;
      float alignOffsetX;
      if (expectedHeight <= destHeight) {
        alignOffsetY = (destHeight - expectedHeight) / 2f;
        destHeight = expectedHeight;
        alignOffsetX = 0f;
      } else {
        float expectedWidth = width * (destHeight / height);
        alignOffsetX = (destWidth - expectedWidth) / 2f;
        destWidth = expectedWidth;
        if (alignX == 0)
          alignOffsetX = 0f;
        else if (alignX == 2)
          alignOffsetX *= 2f;
      }

      float left = (offsetByHeight ? canvas.getHeight() : canvas.getWidth()) * fracX + alignOffsetX + paddingOffsetX;
      // offsetY is subtracted in height fractions, so a positive value moves the image up.
      float top = canvas.getHeight() * (fracY - this.offsetY) + alignOffsetY + paddingTop;
      destRect.set(left, top, destWidth + left, destHeight + top);
    } else {
      float left = (offsetByHeight ? canvas.getHeight() : canvas.getWidth()) * fracX + paddingOffsetX;
      float top = canvas.getHeight() * (fracY - this.offsetY) + paddingTop;
      float right = (scaleByHeight ? canvas.getHeight() : canvas.getWidth()) * fracWidth + left - (paddingLeft + paddingRight);
      float bottom = canvas.getHeight() * fracHeight + top - (paddingTop + paddingBottom);
      destRect.set(left, top, right, bottom);
    }
  }

  public void setText(String text) {
    setLabel(text, null);
  }

  /**
   * The initial is the first letter or digit of the string, upper-cased, or failing that its first
   * character; for example "(abc)" gives 'A' and an empty string gives none. A load is requested
   * only when a label or an initial remains.
   */
  public void setLabel(String label, String initial) {
    this.bitmap = null;
    this.label = label;
    this.initial = null;
    if (initial != null && initial.length() > 0) {
      for (int i = 0; i < initial.length(); i++) {
        if (Character.isLetterOrDigit(initial.charAt(i))) {
          this.initial = Character.toUpperCase(initial.charAt(i));
          break;
        }
      }
      if (this.initial == null)
        this.initial = Character.toUpperCase(initial.charAt(0));
    }
    this.imageUrl = null;
    this.needsLayout = (label != null || this.initial != null);
  }

  /**
   * A null URL leaves nothing to load, so needsLayout stays false and draw shows nothing.
   */
  public void setUrl(URL url) {
    this.bitmap = null;
    this.imageUrl = url;
    this.label = null;
    this.initial = null;
    this.needsLayout = (url != null);
  }

  public void setScaleByHeight(boolean scaleByHeight) {
    this.scaleByHeight = scaleByHeight;
  }

  public void setPadding(float[] padding) {
    this.padding = padding;
  }

  /**
   * The width is scaled by the canvas height or width according to scaleByHeight; the height is
   * always scaled by the canvas height.
   */
  public float[] measure(Canvas canvas) {
    sizeBuffer[0] = (scaleByHeight ? canvas.getHeight() : canvas.getWidth()) * fracWidth;
    sizeBuffer[1] = canvas.getHeight() * fracHeight;
    return sizeBuffer;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  public void setAlignX(int alignX) {
    this.alignX = alignX;
  }

  /**
   * Starting the clock after setBitmap matters, since setBitmap resets fadeStartTime to 0.
   */
  public void setBitmapFaded(Bitmap bitmap) {
    this.setBitmap(bitmap);
    this.fadeStartTime = System.currentTimeMillis();
  }

  public void setOffsetByHeight(boolean offsetByHeight) {
    this.offsetByHeight = offsetByHeight;
  }

  public boolean isKeepAspect() {
    return keepAspect;
  }

  /**
   * Acts only once a label, initial or URL has been requested. It cancels any pending load and
   * drops the bitmap, and the next draw requests it again at the then-current size.
   */
  public void release() {
    if ((label != null || initial != null || imageUrl != null) && !needsLayout) {
      ImageLoader.cancelLoad(this);
      bitmap = null;
      needsLayout = true;
      fadeStartTime = 0;
    }
  }

  public void setAlignY(int alignY) {
    this.alignY = alignY;
  }

  public void setPaddingInverted(boolean paddingInverted) {
    this.paddingInverted = paddingInverted;
  }

  public RectF getDestRect() {
    return destRect;
  }

  public void setAsyncLoad(boolean asyncLoad) {
    this.asyncLoad = asyncLoad;
  }

  /**
   * A label or initial takes precedence over the URL. Returns false when no source is set;
   * otherwise it returns whatever the loader reports.
   */
  private boolean loadForSize(int width, int height) {
    if (label != null || initial != null)
      return ImageLoader.loadLabelImage(label, this, width, height, asyncLoad, initial);
    else if (imageUrl != null)
      return ImageLoader.loadUrlImage(imageUrl, this, width, height, asyncLoad);
    else
      return false;
  }

  /**
   * Example: canvas height 1000, fracHeight 0.1 and top and bottom padding 0.01 request a height
   * of 100 - 20 = 80 px.
   */
  private int[] computeSize(Canvas canvas) {
    // paddingInverted drops padding from the requested size.
    float paddingTop = paddingInverted ? 0 : canvas.getHeight() * padding[0];
    float paddingLeft = paddingInverted ? 0 : canvas.getHeight() * padding[1];
    float paddingBottom = paddingInverted ? 0 : canvas.getHeight() * padding[2];
    float paddingRight = paddingInverted ? 0 : canvas.getHeight() * padding[3];
    float width = ((scaleByHeight ? canvas.getHeight() : canvas.getWidth()) * fracWidth) - (paddingLeft + paddingRight);
    float height = (canvas.getHeight() * fracHeight) - (paddingTop + paddingBottom);
    return new int[] {Math.round(width), Math.round(height)};
  }

  /**
   * Fills and returns one reused array of the rounded left, top, width and height of destRect, so
   * the values change after the next layout.
   */
  public int[] getBounds() {
    if (boundsCache == null)
      boundsCache = new int[4];
    boundsCache[0] = Math.round(destRect.left);
    boundsCache[1] = Math.round(destRect.top);
    boundsCache[2] = Math.round(destRect.width());
    boundsCache[3] = Math.round(destRect.height());
    return boundsCache;
  }
}
