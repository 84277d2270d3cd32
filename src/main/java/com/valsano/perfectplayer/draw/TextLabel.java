package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.valsano.perfectplayer.ThemeLoader;

import java.util.ArrayList;

/**
 * Text drawn in a box given as fractions of the canvas and changed by pixel offsets, in a
 * ThemeLoader text style (a size and a colour): aligned in the box, faded by an alpha, wrapped over
 * several lines when asked to, and scrolled when it does not fit.
 */
public class TextLabel {
  private String text = "";
  private int style = 0;
  private boolean bold = false;
  // Replaces the style's colour when not 0
  private int color = 0;
  private float fracX, fracY, fracWidth, fracHeight;
  // Pixels added to the box's left, top, width and height
  private float offsetX, offsetY, offsetWidth, offsetHeight;
  // Pixels kept free at both ends of the box
  private int margin = 0;
  // 0 = left to right, 1 = centred, 2 = right to left
  private int direction = 0;
  // 0 = start, 1 = centre, 2 = end, in the text's direction
  private int alignment = 0;
  private float alpha = 1f;
  private int lines = 1;
  // Distance between lines as a fraction of the canvas height; 0 takes the font's spacing
  private float lineSpacing = 0f;
  private boolean scrolling = false;
  private int scrollDelay = 0;
  private int scrollPause = 0;
  private long scrollStart = 0;
  private boolean autoScroll = false;
  private float textWidth = 0f;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private RectF box = new RectF();

  public TextLabel() {
  }

  public TextLabel(String text, int style) {
    setText(text, style);
  }

  public TextLabel(String text, int style, boolean bold) {
    setText(text, style, bold);
  }

  public void setText(String text, int style) {
    setText(text, style, false);
  }

  public void setText(String text, int style, boolean bold) {
    // Null text is stored as empty, so the text is never null.
    if (text == null)
      text = "";
    // Another text scrolls from its start again.
    if (!text.equals(this.text))
      scrollStart = 0;
    this.text = text;
    this.style = style;
    this.bold = bold;
  }

  public void setBounds(float fracX, float fracY, float fracWidth, float fracHeight) {
    this.fracX = fracX;
    this.fracY = fracY;
    this.fracWidth = fracWidth;
    this.fracHeight = fracHeight;
  }

  public void setOffsets(float x, float y, float width, float height) {
    offsetX = x;
    offsetY = y;
    offsetWidth = width;
    offsetHeight = height;
  }

  public void setMargin(int margin) {
    this.margin = margin;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  public void setAlignment(int alignment) {
    this.alignment = alignment;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public void setLines(int lines) {
    this.lines = lines;
  }

  public void setLineSpacing(float lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  /**
   * With more than one line, lets text longer than the lines scroll up through them.
   */
  public void setAutoScroll(boolean autoScroll) {
    this.autoScroll = autoScroll;
  }

  /**
   * Text that does not fit waits delay ms, moves to its end, stays there pause ms and starts over;
   * switched off, the text shows its start.
   */
  public void setScrolling(boolean enabled, int delay, int pause) {
    // Switching scrolling on restarts the cycle. Calling again while it is already on keeps the
    // current position.
    if (enabled && !scrolling)
      scrollStart = 0;
    scrolling = enabled;
    scrollDelay = delay;
    scrollPause = pause;
  }

  public float getTextWidth() {
    return textWidth;
  }

  /**
   * @return the width of the whole text on one line, in pixels
   */
  public float measure(Canvas canvas) {
    layout(canvas);
    return textWidth;
  }

  /**
   * @return the height in pixels of the lines the text takes in its box, at most height
   */
  public float measure(Canvas canvas, float height) {
    layout(canvas);
    // A single-line label always counts one line. More lines are capped by both the line setting
    // and the wrapped rows.
    int count = lines > 1 ? Math.min(lines, wrap(box.width()).size()) : 1;
    return Math.min(height, count * lineHeight(canvas));
  }

  public float draw(Canvas canvas) {
    return draw(canvas, null);
  }

  /**
   * Draws the text inside its box and the clip, if one is given.
   * @return the width in pixels the drawn text takes in its box
   */
  public float draw(Canvas canvas, RectF clip) {
    layout(canvas);
    // An empty text or a collapsed box draws nothing and reports a width of 0.
    if (text.isEmpty() || box.width() <= 0 || box.height() <= 0)
      return 0f;

    ArrayList<String> rows;
    if (lines > 1)
      rows = wrap(box.width());
    else {
      rows = new ArrayList<String>(1);
      rows.add(text);
    }
    float lineHeight = lineHeight(canvas);
    // At least one row is shown, even when lines is 0 or less.
    int shown = Math.min(rows.size(), Math.max(1, lines));
    // Scrolls a tenth of the canvas height a second.
    float speed = canvas.getHeight() / 10000f;
    float scrollX = 0f, scrollY = 0f;
    // One line scrolls sideways by its overflow past the box width. More lines scroll up by the
    // rows beyond those shown.
    if (lines <= 1)
      scrollX = scrollOffset(textWidth - box.width(), speed);
    else if (autoScroll)
      scrollY = scrollOffset((rows.size() - shown) * lineHeight, speed);

    canvas.save();
    // The clip is cut to the shown lines, so rows scrolled in from below stay hidden until they
    // reach them.
    canvas.clipRect(box.left, box.top, box.right, lines > 1 ? Math.min(box.bottom, box.top + shown * lineHeight) : box.bottom);
    if (clip != null)
      canvas.clipRect(clip);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // One line is centred in the box's height; more lines start at its top.
    float y = lines > 1 ? box.top - metrics.ascent - scrollY : box.centerY() - (metrics.ascent + metrics.descent) / 2f;
    float drawn = 0f;
    for (String row : rows) {
      // "{label}" in a row marks a label drawn bold, as the info panels write it
      int open = row.indexOf('{'), close = row.indexOf('}', open + 1);
      boolean marked = open >= 0 && close > open;
      String prefix = marked ? row.substring(0, open) : row;
      String after = marked ? row.substring(close + 1) : "";
      // The prefix and after parts are measured before the bold switch below, so they get the
      // label's own typeface. Moving these calls would measure them bold.
      float prefixWidth = paint.measureText(prefix), afterWidth = paint.measureText(after);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      String label = marked ? row.substring(open + 1, close) : "";
      float labelWidth = paint.measureText(label);
      float width = prefixWidth + labelWidth + afterWidth;
      // The reported width is capped at the box width.
      drawn = Math.max(drawn, Math.min(width, box.width()));
      float x = lineX(width, scrollX);
      canvas.drawText(label, x + prefixWidth, y, paint);
      // This restores the label's typeface for the prefix and after parts, and for the next row's
      // measuring.
      paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      canvas.drawText(prefix, x, y, paint);
      canvas.drawText(after, x + prefixWidth + labelWidth, y, paint);
      y += lineHeight;
    }
    canvas.restore();
    return drawn;
  }

  /**
   * Lets go of the drawing state: scrolling starts over.
   */
  public void release() {
    scrollStart = 0;
  }

  private void layout(Canvas canvas) {
    // Text size is the style's size as a fraction of the canvas height.
    paint.setTextSize(ThemeLoader.getTextSize(style) * canvas.getHeight());
    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    ColorFill.applyColor(color != 0 ? color : ThemeLoader.getTextColor(style), alpha, paint);
    textWidth = paint.measureText(text);
    float left = canvas.getWidth() * fracX + offsetX + margin;
    float top = canvas.getHeight() * fracY + offsetY;
    // The margin moves the left edge in and takes twice its size off the width, one margin for
    // each end.
    box.set(left, top, left + canvas.getWidth() * fracWidth + offsetWidth - 2 * margin,
        top + canvas.getHeight() * fracHeight + offsetHeight);
  }

  private float lineHeight(Canvas canvas) {
    return lineSpacing > 0 ? lineSpacing * canvas.getHeight() : paint.getFontSpacing();
  }

  /**
   * Left edge of a line of the given width; a line wider than the box shows its start.
   */
  private float lineX(float width, float scroll) {
    boolean rightToLeft = direction == 2;
    // Direction 1 always centres. In right-to-left text, start alignment becomes the right edge
    // and end alignment the left, so direction 2 with alignment 0 gives 2.
    int align = (direction == 1 || alignment == 1) ? 1 : ((alignment == 2) != rightToLeft ? 2 : 0);
    // A line wider than the box always starts at its reading start, so scrolling reveals the rest.
    if (width > box.width())
      align = rightToLeft ? 2 : 0;
    float x = align == 0 ? box.left : align == 1 ? box.centerX() - width / 2f : box.right - width;
    // Scrolling moves right-to-left text rightward and other text leftward.
    return rightToLeft ? x + scroll : x - scroll;
  }

  /**
   * @return how far the text has scrolled now, in pixels, over an overflow of the given size
   */
  private float scrollOffset(float overflow, float speed) {
    if (!scrolling || overflow <= 0) {
      scrollStart = 0;
      return 0f;
    }
    long now = System.currentTimeMillis();
    // A scrollStart of 0 means the cycle has not started yet.
    if (scrollStart == 0)
      scrollStart = now;
    long elapsed = now - scrollStart;
    // A cycle lasts delay + travel + pause. An overflow of 200 px at 0.1 px/ms travels for 2000
    // ms, so with a 1000 ms delay and 1500 ms pause it restarts after 4500 ms.
    if (elapsed > scrollDelay + (long) (overflow / speed) + scrollPause) {
      scrollStart = now;
      elapsed = 0;
    }
    // During the delay the negative offset is clamped to 0. During the pause it stays at the full
    // overflow.
    return Math.max(0f, Math.min(overflow, (elapsed - scrollDelay) * speed));
  }

  /**
   * Splits the text at its line breaks and into lines no wider than width, at spaces where it can.
   */
  private ArrayList<String> wrap(float width) {
    ArrayList<String> rows = new ArrayList<String>();
    // An empty line between breaks becomes an empty row.
    for (String rest : text.split("\n")) {
      do {
        // Taking at least one character means a glyph wider than the width still advances, so the
        // loop always ends.
        int count = Math.min(rest.length(), Math.max(1, paint.breakText(rest, true, width, null)));
        // Only a space at or before the break point is used. A space at index 0 is not used, since
        // it would leave an empty row.
        int space = rest.lastIndexOf(' ', count);
        if (count < rest.length() && space > 0)
          count = space + 1;
        rows.add(rest.substring(0, count).trim());
        rest = rest.substring(count);
      } while (!rest.isEmpty());
    }
    return rows;
  }
}
