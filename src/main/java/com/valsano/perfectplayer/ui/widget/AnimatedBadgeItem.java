/*
 * Menu item that carries an AnimatedBadge and mirrors its layout, padding, colors, press alpha,
 * rebuild and release onto it, so the badge tracks the item's bounds. The badge's background and
 * stroke are cleared, so only its icons and indicator paint over the row. setBitmap, setTimeout
 * and setIndicatorActive pass straight through to the badge.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class AnimatedBadgeItem extends MenuItem
{
   private AnimatedBadge badge = null;

   public AnimatedBadgeItem(boolean hasIndicator)
   {
      super();
      badge = new AnimatedBadge(hasIndicator);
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
      // Unless the item returned -1, the badge result replaces the item's own, including a zero
      // result, and carries the offset hit code of a badge icon.
      return badge.draw(c, clip);
   }

   @Override
   public void setFractions(float x, float y, float width, float height)
   {
      super.setFractions(x,y,width,height);
      badge.setFractions(x,y,width,height);
   }

   @Override
   public void setLongPressColor(int l)
   {
      super.setLongPressColor(l);
      badge.setLongPressColor(l);
   }

   public void setBitmap(Bitmap bmp)
   {
      badge.setCenterBitmap(bmp);
   }

   @Override
   public void setPadding(float[] newPadding)
   {
      super.setPadding(newPadding);
      badge.setPadding(newPadding);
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

   public void setIndicatorActive(boolean isActive)
   {
      badge.setIndicatorActive(isActive);
   }
}
