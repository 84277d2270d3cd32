package com.valsano.perfectplayer.draw;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Paint helpers shared by the widgets.
 */
public class ColorFill {

  /**
   * Sets the paint to the colour with the colour's own alpha scaled by alpha (0-1).
   */
  public static void applyColor(int color, float alpha, Paint paint) {
    paint.setColor(color);
    // The colour's own alpha is scaled, not replaced. A colour at alpha 200 with alpha 0.5 gives
    // 100, and alpha 1 keeps 200.
    paint.setAlpha(Math.round(Color.alpha(color) * alpha));
  }

  /**
   * True when the point lies inside the path's filled area.
   */
  public static boolean pathContains(Path path, float x, float y) {
    RectF bounds = new RectF();
    path.computeBounds(bounds, true);
    Rect clip = new Rect();
    // Rounding out keeps the pixels on the path's fractional edges inside the clip region.
    bounds.roundOut(clip);
    Region region = new Region();
    region.setPath(path, new Region(clip));
    // The point is rounded to the nearest pixel before the test.
    return region.contains(Math.round(x), Math.round(y));
  }
}
