/*
 * Implements a rectangular or rounded touch area laid out from fractions of the canvas, which
 * detects its own taps during drawing. Each draw recomputes bounds and checks the shared
 * TouchInputState. It returns 1 when the touch went down and up inside the bounds, within the clip
 * and under the drag threshold. It then paints a background, one state fill chosen from pressed,
 * tap or long press, and an outline. pressTime and holdTime carry fade timing across frames, and
 * onRelease is called when the widget falls outside the clip.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;

public class TouchWidget {
  protected float fracX = 0;
  protected float fracWidth = 0;
  protected float fracY = 0;
  protected float fracHeight = 0;
  public int backgroundColor = 0;
  public int pressedColor = 0;
  public boolean noFlash = false;
  protected int longPressColor = 0;
  protected int tapColor = 0;
  /**
   * Set by setPressed only when timedPress is on, so the pressed fill fades in; 0 draws the fill
   * at once.
   */
  private long pressTime = 0;
  /**
   * Marks when the current long-press fill began; 0 when no hold is in progress.
   */
  private long holdTime = 0;
  /**
   * Holds the top, left, bottom and right padding, each a fraction of the canvas height.
   */
  protected float[] padding = { 0.003f, 0.006f, 0.003f, 0.006f };
  protected float offsetTop = 0f;
  private float cornerSize = 0;
  private Path clipPath = new Path();
  private RectF bounds = new RectF();
  private boolean timedPress = false;
  protected boolean widthByHeight = false;
  protected boolean alignByHeight = false;
  protected float pressAlpha = 1f;
  private boolean rounded = false;
  protected boolean enabled = true;
  protected boolean pressed = false;
  public int strokeColor = ThemeLoader.windowItemBorder;

  private Paint paint = new Paint();

  public TouchWidget() {
  }

  public TouchWidget(float fracX, float fracY, float fracWidth, float fracHeight) {
    setFractions(fracX, fracY, fracWidth, fracHeight);
  }

  /**
   * Calculates how much time elapsed since a specified time (0-1).<br>
   * Fade duration is 400 milliseconds.
   * @param startTime start time since epoch
   * @return percentage
   */
  private float pressProgress(long startTime) {
    // Example: 200 ms after startTime the result is 0.5; from 400 ms on it stays at 1.
    if (startTime == 0)
      return 0f;
    float progress = (System.currentTimeMillis() - startTime) / 400f;
    if (progress < 0f)
      return 0f;
    else if (progress > 1f)
      return 1f;
    else
      return progress;
  }

  /**
   * Coordinates of -1 are treated as no point. The rounded path exists only between its rebuild
   * and rewind inside draw, so rounded hit tests are meaningful only there.
   */
  private boolean containsPoint(float touchX, float touchY) {
    if (touchX == -1f || touchY == -1f)
      return false;
    else if (rounded)
      return ColorFill.pathContains(clipPath, touchX, touchY);
    else
      return bounds.contains(touchX, touchY);
  }

  /**
   * With pressTime 0 the fill uses pressAlpha and returns 0; otherwise its alpha follows the 400
   * ms fade and the progress is returned. When the colour is 0 or noFlash is set, nothing is
   * painted, and the method returns 1 or the fade progress if draw is true, or 0 otherwise.
   */
  protected float drawFill(Canvas canvas, int color, long pressTime, boolean draw) {
    if (color != 0 && !noFlash) {
      paint.setStyle(Paint.Style.FILL);
      if (pressTime == 0) {
        ColorFill.applyColor(color, pressAlpha, paint);
        if (rounded)
          canvas.drawRoundRect(bounds, cornerSize, cornerSize, paint);
        else
          canvas.drawRect(bounds, paint);
        return 0;
      } else {
        float progress = pressProgress(pressTime);
        ColorFill.applyColor(color, progress, paint);
        if (rounded)
          canvas.drawRoundRect(bounds, cornerSize, cornerSize, paint);
        else
          canvas.drawRect(bounds, paint);
        return progress;
      }
    } else {
      if (draw) {
        if (pressTime == 0)
          return 1f;
        else
          return pressProgress(pressTime);
      } else
        return 0f;
    }
  }

  /**
   * Draws the widget.
   * @return 1 if the widget was tapped, 0 otherwise, -1 if it lies outside the clip rectangle
   */
  public int draw(Canvas canvas, RectF clip) {
    // Example: on a 1920x1080 canvas with fracX 0.1, fracWidth 0.2 and left and right padding
    // 0.006, each padding is 6.48, left is 192 + 6.48 = 198.48 and right is 384 + 198.48 - 12.96 =
    // 569.52.
    float paddingTop = canvas.getHeight() * padding[0];
    float paddingLeft = canvas.getHeight() * padding[1];
    float paddingBottom = canvas.getHeight() * padding[2];
    float paddingRight = canvas.getHeight() * padding[3];
    float height = (canvas.getHeight() * fracHeight) - (paddingBottom + paddingTop);
    // alignByHeight scales x by canvas height and widthByHeight scales width by canvas height, so
    // such widgets keep their proportions across aspect ratios.
    float left = ((alignByHeight ? canvas.getHeight() : canvas.getWidth()) * fracX) + paddingLeft;
    float top = canvas.getHeight() * (fracY - offsetTop) + paddingTop;
    float right = ((widthByHeight ? canvas.getHeight() : canvas.getWidth()) * fracWidth) + left - (paddingLeft + paddingRight);
    bounds.set(left, top, right, top + height);

    // Returning before canvas.save keeps save and restore balanced for off-clip widgets.
    if (clip != null && !RectF.intersects(clip, bounds)) {
      onRelease();
      return -1;
    }

    paint.setAntiAlias(true);

    if (clip != null) {
      canvas.save();
      canvas.clipRect(clip);
    }

    if (rounded) {
      clipPath.rewind();
      // Corners use a radius of one sixth of the padded height.
      cornerSize = height / 6f;
      clipPath.addRoundRect(bounds, cornerSize, cornerSize, Path.Direction.CW);
    }

    int result = 0;

    // Both the down and up points must lie inside the widget and the clip, and the drag must stay
    // within the threshold, so a swipe that starts on the widget is not a tap.
    if (enabled &&
          (TouchInputState.getDragDistance() <= PlayerOverlayView.getDragThreshold()) &&
          containsPoint(TouchInputState.getDownX(), TouchInputState.getDownY()) &&
          containsPoint(TouchInputState.getUpX(), TouchInputState.getUpY()) &&
          (clip == null || (clip.contains(TouchInputState.getDownX(), TouchInputState.getDownY()) &&
              clip.contains(TouchInputState.getUpX(), TouchInputState.getUpY())))
        )
      result = 1;

    if (backgroundColor != 0 || noFlash)
      drawFill(canvas, backgroundColor, 0, false);
    if (enabled) {
      // Only one state fill is drawn: pressed wins over tap, and tap wins over long press.
      if (pressed && pressedColor != 0)
        drawFill(canvas, pressedColor, pressTime, true);
      else
        if (tapColor != 0 && containsPoint(TouchInputState.getDownX(), TouchInputState.getDownY()) &&
              (TouchInputState.getDragDistance() <= PlayerOverlayView.getDragThreshold()) &&
              ((TouchInputState.getMoveX() == -1f && TouchInputState.getMoveY() == -1f) ||
                containsPoint(TouchInputState.getMoveX(), TouchInputState.getMoveY()))
            )
          drawFill(canvas, tapColor, 0, true);
        else
          if (longPressColor != 0) {
            // Long-press fill grows while the start point is held inside for at most 6 s; holdTime
            // marks when the fill started.
            if (TouchInputState.getPointerCount() == 1 && containsPoint(TouchInputState.getStartX(), TouchInputState.getStartY()) &&
                TouchInputState.getStartTime() >= System.currentTimeMillis() - 6000L) {
              if (holdTime == 0)
                holdTime = System.currentTimeMillis();
              drawFill(canvas, longPressColor, holdTime, true);
            } else {
              // When a hold ends because more pointers touched, one last fill is drawn before
              // holdTime is reset.
              if (holdTime != 0) {
                if (TouchInputState.getPointerCount() != 1)
                  drawFill(canvas, longPressColor, holdTime, true);
                holdTime = 0;
              }
            }
          }
    }

    if (strokeColor != 0) {
      paint.setStyle(Paint.Style.STROKE);
      ColorFill.applyColor(strokeColor, pressAlpha, paint);
      if (rounded)
        canvas.drawRoundRect(bounds, cornerSize, cornerSize, paint);
      else
        canvas.drawRect(bounds, paint);
    }

    // Rewinding here keeps later hit tests from using a path from a past layout.
    if (rounded)
      clipPath.rewind();

    if (clip != null)
      canvas.restore();

    return result;
  }

  public void rebuild() {
  }

  public void setOffsetTop(float offsetTop) {
    this.offsetTop = offsetTop;
  }

  public void setFractions(float fracX, float fracY, float fracWidth, float fracHeight) {
    this.fracX = fracX;
    this.fracWidth = fracWidth;
    this.fracY = fracY;
    this.fracHeight = fracHeight;
  }

  public void setLongPressColor(int longPressColor) {
    this.longPressColor = longPressColor;
  }

  public void setWidthByHeight(boolean widthByHeight) {
    this.widthByHeight = widthByHeight;
  }

  public void setPadding(float[] padding) {
    this.padding = padding;
  }

  /**
   * Returns a new array each call, ordered as setFractions takes its arguments.
   */
  public float[] getFractions() {
    return new float[] {fracX, fracY, fracWidth, fracHeight};
  }

  public void setPressAlpha(float pressAlpha) {
    this.pressAlpha = pressAlpha;
  }

  public void setTapColor(int tapColor) {
    this.tapColor = tapColor;
  }

  public void setAlignByHeight(boolean alignByHeight) {
    this.alignByHeight = alignByHeight;
  }

  public void setTimedPress(boolean timedPress) {
    this.timedPress = timedPress;
  }

  /**
   * Enabling clears any pressed state left from before.
   */
  public void setEnabled(boolean enabled) {
    if (enabled)
      pressed = false;
    this.enabled = enabled;
  }

  public boolean isWidthByHeight() {
    return widthByHeight;
  }

  /**
   * Ignored while disabled. pressTime is stamped only on a change from not pressed to pressed, so
   * repeated calls do not restart the fade.
   */
  public void setPressed(boolean pressed) {
    if (!enabled)
      return;

    if (this.timedPress && pressed && !this.pressed)
      pressTime = System.currentTimeMillis();

    this.pressed = pressed;
  }

  public boolean isAlignByHeight() {
    return alignByHeight;
  }

  public void setRounded(boolean rounded) {
    this.rounded = rounded;
  }

  public void onRelease() {
  }

  /**
   * Returns the live array, so changes made by callers affect the next draw.
   */
  public float[] getPadding() {
    return padding;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns the live rectangle, which each draw overwrites.
   */
  public RectF getBounds() {
    return bounds;
  }

}
