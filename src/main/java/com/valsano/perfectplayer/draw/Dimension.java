/*
 * Resolves a length to a float, optionally scaled by the canvas aspect ratio, and adds the
 * resolved value of a parent Dimension so offsets can be chained.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;

public class Dimension {

  private float value;
  // 1 = plain value, 2 = scaled by width / height, 3 = scaled by height / width
  private int unit;
  private Dimension parent = null;

  public Dimension(float value) {
    this(null, value, 1);
  }

  public Dimension(float value, int unit) {
    this(null, value, unit);
  }

  public Dimension(Dimension parent, float value) {
    this(parent, value, 1);
  }

  public Dimension(Dimension parent, float value, int unit) {
    this.parent = parent;
    this.value = value;
    this.unit = unit;
  }

  /**
   * With a null canvas the unit is ignored at every level and only the raw values are summed.
   * Example: value 0.1 with unit 2 on a 1920x1080 canvas gives 0.1 * 1920 / 1080 ≈ 0.178, plus the
   * parent's result.
   */
  public float resolve(Canvas canvas) {
    if (canvas == null) {
      if (parent != null)
        return parent.resolve(null) + value;
      else
        return value;
    } else {
      float result;
      switch (unit) {
        case 2:
          result = (value * canvas.getWidth()) / canvas.getHeight();
          break;
        case 3:
          result = (value * canvas.getHeight()) / canvas.getWidth();
          break;
        default:
          result = value;
      }
      if (parent != null)
        return result + parent.resolve(canvas);
      else
        return result;
    }
  }
}
