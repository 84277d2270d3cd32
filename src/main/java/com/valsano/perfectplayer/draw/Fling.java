package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;

import java.util.ArrayList;

/**
 * Inertia of a scroll wheel: a finger dragged over the wheel scrolls it, and on release the scroll
 * goes on and slows down. While it moves, a scroll bar is drawn in a strip at the wheel's side.
 */
public class Fling {
  // Width of the scroll bar strip, as a fraction of the canvas width
  static final float STRIP = 0.012999999f;
  // Share of the speed kept after each 16 ms
  private static final float FRICTION = 0.95f;

  private float left, top, width, height;
  private float animationProgress = 1f;
  private float lastY = -1f;
  private long lastTime = 0;
  // Scroll speed in fractions of the canvas height per millisecond
  private float velocity = 0f;
  private RectF bar = new RectF();
  private Paint paint = new Paint();

  /**
   * @param mode the kind of wheel; 1, a vertical list, is the only kind
   */
  public Fling(int mode, float left, float top, float width, float height) {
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

  public void stop() {
    velocity = 0f;
    lastY = -1f;
  }

  /**
   * Scrolls the wheel by this frame's drag or inertia and draws the scroll bar.
   * @return true while the wheel is dragged or still moving
   */
  public boolean draw(ScrollWheel wheel, Canvas canvas, ArrayList<TouchWidget> items, float topPadding, float itemHeight) {
    long now = System.currentTimeMillis();
    // The first frame counts as 16 ms. The minimum of 1 ms keeps the velocity division from
    // dividing by zero when two frames share a millisecond.
    float elapsed = lastTime == 0 ? 16f : Math.max(1f, now - lastTime);
    lastTime = now;
    if (items == null || items.isEmpty()) {
      stop();
      return false;
    }

    float x = TouchInputState.getDownX(), y = TouchInputState.getStartY();
    // A drag counts only while the finger is still down (up X is -1), the press began inside the
    // wheel's box and it has passed the drag threshold, so a tap never scrolls.
    boolean held = TouchInputState.getUpX() == -1f && x >= canvas.getWidth() * left && x <= canvas.getWidth() * (left + width)
        && TouchInputState.getDownY() >= canvas.getHeight() * top && TouchInputState.getDownY() <= canvas.getHeight() * (top + height)
        && TouchInputState.getDragDistance() > PlayerOverlayView.getDragThreshold();
    if (held) {
      // The content follows the finger: moving it up scrolls on.
      if (lastY >= 0f) {
        float delta = (lastY - y) / canvas.getHeight();
        velocity = delta / elapsed;
        wheel.scrollBy(delta);
      }
      lastY = y;
    } else {
      lastY = -1f;
      // Below 0.05 px per ms the inertia stops, so the wheel does not creep on forever.
      if (Math.abs(velocity) * canvas.getHeight() < 0.05f)
        velocity = 0f;
      else {
        wheel.scrollBy(velocity * elapsed);
        // Friction is scaled to the frame's length: a 32 ms frame keeps 0.95² ≈ 0.90 of the speed,
        // just as two 16 ms frames would.
        velocity *= (float) Math.pow(FRICTION, elapsed / 16f);
      }
    }
    // Nothing is drawn when the wheel is neither held nor moving.
    if (!held && velocity == 0f)
      return false;

    // The bar shows which share of the list is in view, and where.
    float total = itemHeight * items.size();
    float view = height - topPadding;
    // With a view of 0.5 and the offset at half the total, the bar starts 0.25 below the padding.
    float barTop = canvas.getHeight() * (top + topPadding + view * Math.min(1f, wheel.getScrollOffset() / total));
    // A list twice as tall as the view gives a bar half the view's height. A list that fits gives
    // a bar the full view height.
    float barHeight = canvas.getHeight() * view * Math.min(1f, view / total);
    // In right-to-left layouts the strip moves to the wheel's left edge.
    float stripLeft = canvas.getWidth() * (PlayerOverlayView.isRightToLeft ? left : left + width - STRIP);
    bar.set(stripLeft, barTop, stripLeft + canvas.getWidth() * STRIP, barTop + barHeight);
    ColorFill.applyColor(ThemeLoader.selectionBg, animationProgress, paint);
    canvas.drawRect(bar, paint);
    return true;
  }
}
