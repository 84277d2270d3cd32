/*
 * Menu item that shows its checked state in the icon area in one of two ways. When the theme has
 * no checkbox foreground color, it swaps in a cached checkbox image. Otherwise it paints a square
 * box whose inner fill grows briefly when the item is checked with animation. setChecked updates
 * the state and image, and drawExtra lays out and paints the box through layoutBox each frame.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ColorFill;

// a menu item with a checkbox

public class CheckboxItem extends MenuItem
{
   private boolean      checked = false;
   private long         checkTime = 0;
   private RectF        boxBounds = new RectF();
   private Paint        boxPaint = new Paint();
   /**
    * Shared by all instances; clearBitmapCache makes the next check load the image again.
    */
   private static Bitmap checkedBitmap = null;

   public CheckboxItem()
   {
      super();
      hasIconResource = true;
      needsCustomDraw = true;
   }

   private void layoutBox(Canvas c, float sizeRatio)
   {
      // The box side is a ratio of the icon area's height. With a 1000 px canvas, fracHeight 0.1
      // and vertical icon bounds of 0.02, innerSize is 80, so a ratio of 0.5 gives a 40 px box
      // inset 20 px.
      float innerSize = c.getHeight() * (fracHeight - (iconBounds[0] + iconBounds[2]));
      float boxSize = innerSize * sizeRatio;
      float inset = (innerSize - boxSize) / 2;
      float x, y;
      if(PlayerOverlayView.isRightToLeft)
      {
         x = c.getWidth() * (fracX + fracWidth) -
            c.getHeight() * iconBounds[3] - inset - boxSize;
      }
      else
      {
         x = c.getWidth() * fracX + c.getHeight() * iconBounds[1] + inset;
      }
      y = c.getHeight() * (fracY - offsetTop + iconBounds[0]) + inset;
      boxBounds.set(x, y, x + boxSize, y + boxSize);
   }

   public static void clearBitmapCache()
   {
      checkedBitmap = null;
   }

   private float getAnimationProgress()
   {
      // Zero marks a change made without animation, so the full size shows at once.
      if(checkTime == 0)
      {
         return 1f;
      }
      long now = System.currentTimeMillis();
      float progress = (now - checkTime) / 25f;
      if(progress < 0)
      {
         return 0;
      }
      if(progress > 1)
      {
         return 1;
      }
      return progress;
   }

   public void setChecked(boolean checked, boolean animated)
   {
      // The image changes only on a real state change with no foreground color; unchecking sets a
      // null icon.
      if(this.checked != checked && ThemeLoader.checkboxFg == 0x0)
      {
         Bitmap b = null;
         if(checked)
         {
            if(checkedBitmap == null)
            {
               b = checkedBitmap = ThemeLoader.loadThemeBitmap("checkbox.png");
            }
            else
            {
               b = checkedBitmap;
            }
         }
         setIcon(b);
      }
      this.checked = checked;
      // The timestamp is refreshed even when the state did not change.
      checkTime = (animated ? System.currentTimeMillis() : 0);
   }

   @Override
   protected void drawExtra(Canvas c, RectF clip)
   {
      // With neither a stroke nor a box color there is nothing to paint.
      if(strokeColor == 0 && ThemeLoader.checkboxBg == 0)
      {
         return;
      }

      boxPaint.setAntiAlias(true);

      if(clip != null)
      {
         c.save();
         c.clipRect(clip);
      }

      // draw layout box
      layoutBox(c, 0.5f);

      if(ThemeLoader.checkboxBg != 0)
      {
         ColorFill.applyColor(ThemeLoader.checkboxBg, pressAlpha, boxPaint);
         boxPaint.setStyle(Paint.Style.FILL);
         c.drawRect(boxBounds, boxPaint);
      }

      if(strokeColor != 0)
      {
         ColorFill.applyColor(strokeColor, pressAlpha, boxPaint);
         boxPaint.setStyle(Paint.Style.STROKE);
         c.drawRect(boxBounds, boxPaint);
      }

      if(checked && ThemeLoader.checkboxFg != 0)
      {
         // The inner square grows from 0.165 to 0.33 of the icon area over 25 ms; at progress 0.25
         // the ratio is 0.165 + 0.5 × 0.165 = 0.2475.
         layoutBox(c, 0.165f + (float)Math.sqrt(getAnimationProgress()) * 0.165f);
         ColorFill.applyColor(ThemeLoader.checkboxFg, pressAlpha, boxPaint);
         boxPaint.setStyle(Paint.Style.FILL);
         c.drawRect(boxBounds, boxPaint);
      }

      if(clip != null)
      {
         c.restore();
      }
   }

   public boolean isChecked()
   {
      return checked;
   }
}
