package com.valsano.perfectplayer.draw.timeline;

import android.graphics.Canvas;

import com.valsano.perfectplayer.draw.TimelineBar;

/**
 * The model 2 timeline: a line across the top of the bounds, the start and end texts at its ends
 * below it; the info bar places its badges beside the end text by the texts' widths.
 */
public class FlatTimeline extends TimelineBar {

  /**
   * On 100 px bounds with 30 px of text, the line is 70 px. With 90 px of text, the quarter
   * minimum raises it from 10 to 25 px.
   */
  @Override
  protected float layout(Canvas canvas, float x, float y, float right, float bottom) {
    // The line takes what the texts leave, at least a quarter of the bounds.
    float line = Math.max(bottom - y - textHeight * canvas.getHeight(), (bottom - y) / 4);
    bar.set(x, y, right, y + line);
    // The texts start right below the line.
    return (y + line) / canvas.getHeight();
  }

  /**
   * @return the width in pixels the start text takes with its gap, as last drawn
   */
  public float getLeftWidth() {
    return leftWidth;
  }

  /**
   * @return the width in pixels the end text takes with its gap, as last drawn
   */
  public float getRightWidth() {
    return rightWidth;
  }
}
