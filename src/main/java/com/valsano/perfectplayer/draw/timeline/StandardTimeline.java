package com.valsano.perfectplayer.draw.timeline;

import android.graphics.Canvas;

import com.valsano.perfectplayer.draw.TimelineBar;

/**
 * The model 1 timeline: the start text, a thin bar and the end text in one row, in the middle of
 * the bounds.
 */
public class StandardTimeline extends TimelineBar {

  @Override
  protected float layout(Canvas canvas, float x, float y, float right, float bottom) {
    // The bar is a third as thick as the text row.
    float middle = (y + bottom) / 2, thickness = textHeight * canvas.getHeight() / 3;
    // The bar fills the space between the start and end texts with their gaps.
    bar.set(x + leftWidth, middle - thickness / 2, right - rightWidth, middle + thickness / 2);
    // The text row is centred on the bounds' middle, like the bar.
    return middle / canvas.getHeight() - textHeight / 2;
  }
}
