package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;

/**
 * The info bar's timeline: a bar filled as far as the item or programme has played, with a start and
 * an end text at its ends; a tap on the bar gives the point tapped. Each subclass lays the bar and
 * the texts out in its theme model's way.
 */
public abstract class TimelineBar {
  // The bounds, as fractions of the canvas
  protected float left, top, width, height;
  // Height of the row of texts, as a fraction of the canvas height
  protected float textHeight;
  // Widths in pixels the start and end texts take with their gap, as last drawn
  protected float leftWidth, rightWidth;
  // The bar, in pixels, as the subclass lays it out
  protected RectF bar = new RectF();
  private float progress = 0f;
  private boolean timed = false;
  private long start = 0, end = 0, current = -1;
  private int foregroundColor = 0;
  private float alpha = 1f;
  private TextLabel startLabel = new TextLabel();
  private TextLabel endLabel = new TextLabel();
  private RectF touchArea = new RectF();
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  protected TimelineBar() {
    // The end text is aligned to the bar's far end.
    endLabel.setAlignment(2);
  }

  public void setBounds(float left, float top, float width, float height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }

  /**
   * @param textHeight the height of the row of texts, as a fraction of the canvas height
   */
  public void setStyle(float textHeight) {
    this.textHeight = textHeight;
  }

  /**
   * @param progress the part played, 0 to 1, which fills the bar where the range gives no part
   * @param timed the range holds a programme's times, whose current point, when not given, is now
   */
  public void setProgress(float progress, boolean timed) {
    this.progress = progress;
    this.timed = timed;
  }

  /**
   * The bar runs from start to end with current on it. An end of 0 gives no range, so the progress
   * fills the bar; an end below 0 is a stream with no end, shown full.
   */
  public void setRange(long start, long end, long current) {
    this.start = start;
    this.end = end;
    this.current = current;
  }

  public void setStartText(String text) {
    startLabel.setText(text, ThemeLoader.infoBarNowDate);
  }

  public void setEndText(String text) {
    endLabel.setText(text, ThemeLoader.infoBarNowDate);
  }

  /**
   * @param color the fill's colour; 0 takes the theme's
   */
  public void setForegroundColor(int color) {
    foregroundColor = color;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  /**
   * Sets the bar for the bounds given in pixels, by leftWidth and rightWidth.
   * @return the top of the row of texts, as a fraction of the canvas height
   */
  protected abstract float layout(Canvas canvas, float x, float y, float right, float bottom);

  /**
   * Draws the texts and the bar.
   * @return where a tap or drag on the bar ended, in percent of the bar, else 0
   */
  public float draw(Canvas canvas) {
    // The gap between a text and the bar is 1% of the canvas height.
    float gap = canvas.getHeight() * 0.01f;
    leftWidth = startLabel.measure(canvas);
    // An empty text takes no gap.
    leftWidth = leftWidth > 0 ? leftWidth + gap : 0;
    rightWidth = endLabel.measure(canvas);
    rightWidth = rightWidth > 0 ? rightWidth + gap : 0;
    float x = left * canvas.getWidth(), y = top * canvas.getHeight();
    float right = x + width * canvas.getWidth(), bottom = y + height * canvas.getHeight();
    // layout reads leftWidth and rightWidth, so both must be measured first. It returns the text
    // top that the label bounds below need.
    float textTop = layout(canvas, x, y, right, bottom);

    // Both labels span the whole width; the end label's alignment puts it at the far end.
    startLabel.setBounds(left, textTop, width, textHeight);
    endLabel.setBounds(left, textTop, width, textHeight);
    startLabel.setAlpha(alpha);
    endLabel.setAlpha(alpha);
    startLabel.draw(canvas);
    endLabel.draw(canvas);

    float part;
    if (end > start)
      part = ((current >= 0 || !timed ? current : System.currentTimeMillis()) - start) / (float) (end - start);
    else
      part = end < 0 ? 1 : progress;
    part = Math.max(0, Math.min(1, part));
    paint.setStyle(Paint.Style.FILL);
    ColorFill.applyColor(ThemeLoader.epgNowBg, alpha, paint);
    canvas.drawRect(bar, paint);
    ColorFill.applyColor(foregroundColor != 0 ? foregroundColor : ThemeLoader.epgNow1, alpha, paint);
    canvas.drawRect(bar.left, bar.top, bar.left + bar.width() * part, bar.bottom, paint);

    // The bar takes touches over the whole height of the bounds.
    touchArea.set(bar.left, y, bar.right, bottom);
    float tapX = TouchInputState.getUpX();
    // The press and the release must both lie in the area. A release three quarters along the bar
    // gives 75. A tap at the bar's left edge also gives 0.
    if (bar.width() > 0 && touchArea.contains(TouchInputState.getDownX(), TouchInputState.getDownY())
        && touchArea.contains(tapX, TouchInputState.getUpY()))
      return (tapX - bar.left) * 100 / bar.width();
    return 0;
  }
}
