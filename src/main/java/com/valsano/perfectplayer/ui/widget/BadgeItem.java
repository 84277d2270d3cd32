/*
 * Menu item that wraps an AnimatedBadge built without an indicator and forwards layout, padding,
 * colors, press alpha, rebuild and release to it, so both share one set of bounds. The badge's
 * fill and stroke are zeroed, so only its icons draw over the row, and setTimeout decides when
 * they appear.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

public class BadgeItem extends MenuItem
{
   private AnimatedBadge badge = null;

   public BadgeItem()
   {
      super();
      badge = new AnimatedBadge();
      badge.backgroundColor = 0;
      badge.strokeColor = 0;
   }

   @Override
   public int draw(Canvas c, RectF clip)
   {
      int result = super.draw(c, clip);
      if(result == -1)
      {
         return result;
      }
      // Once the item has drawn, the badge's result is returned in place of the item's own.
      return badge.draw(c, clip);
   }

   @Override
   public void setFractions(float x, float y, float width, float height)
   {
      super.setFractions(x, y, width, height);
      badge.setFractions(x,y,width,height);
   }

   @Override
   public void setPadding(float[] newPadding)
   {
      super.setPadding(newPadding);
      badge.setPadding(newPadding);
   }

   @Override
   public void setLongPressColor(int color)
   {
      super.setLongPressColor(color);
      badge.setLongPressColor(color);
   }

   @Override
   public void rebuild()
   {
      super.rebuild();
      badge.rebuild();
   }

   @Override
   public void setPressAlpha(float alpha)
   {
      super.setPressAlpha(alpha);
      badge.setPressAlpha(alpha);
   }

   @Override
   public void setTapColor(int color)
   {
      super.setTapColor(color);
      badge.setTapColor(color);
   }

   @Override
   public void onRelease()
   {
      super.onRelease();
      badge.onRelease();
   }

   public void setTimeout(int timeoutMs)
   {
      badge.setTimeout(timeoutMs);
   }
}
