/*
 * Applies the index that the inherited scroll wheel draw reports as the selection at once. The
 * item at result[0] becomes selected, a child at result[2] of an ItemGroup is selected too, and
 * the overlay view state is set to 0.
 */
package com.valsano.perfectplayer.draw;

import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.ui.widget.ItemGroup;

public class AnchoredLayer extends ScrollWheel {

  public AnchoredLayer(PlayerOverlayView drawEngine, float x, float y, float width, float height) {
    super(drawEngine, x, y, width, height, ThemeLoader.windowBg, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
  }

  @Override
  public int[] draw(Canvas canvas) {
    int[] result = super.draw(canvas);
    if (result == null)
      return null;
    // A negative result[0] leaves the selection and the overlay state unchanged.
    if (result[0] >= 0) {
      selectItem(result[0]);
      if (result[2] >= 0 && getSelectedItem() instanceof ItemGroup) {
        ItemGroup item = (ItemGroup) getSelectedItem();
        item.selectChild(result[2]);
      }
      overlayView.setState(0);
    }
    return result;
  }

}
