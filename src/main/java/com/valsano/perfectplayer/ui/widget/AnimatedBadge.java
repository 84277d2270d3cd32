/*
 * Draws up to three small rounded icon buttons and an optional state indicator over a widget's
 * row, visible for a timed window with a fade-in and a fade-out. setTimeout opens or closes the
 * window, and isShowing and updateProgress turn the clock into visibility and an alpha. drawBadge
 * lays out the icons each frame and reports which one was hit. Icons are created lazily by
 * updateIcons, from rebuild or setCenterBitmap, and the indicator is created once in rebuild when
 * requested. draw returns the badge's hit code when it is positive, and the base widget's result
 * otherwise.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.overlay.StateIcon;

public class AnimatedBadge extends TouchWidget
{
   private IconItem topIcon = null;
   private IconItem bottomIcon = null;
   private IconItem centerIcon = null;
   private boolean hasIndicator = false;
   private StateIcon indicator = null;

   private Bitmap  topBitmap = null;
   private Bitmap  bottomBitmap = null;
   private Bitmap  centerBitmap = null;

   /**
    * -1 means hidden, 0 means shown with no expiry, and a positive value is the visible span in
    * milliseconds, counted from startTime.
    */
   private int  timeoutMs = -1;
   private long startTime = 0;
   /**
    * Set when the badge becomes visible from hidden; zero means no fade-in.
    */
   private long releaseTime = 0;
   /**
    * Alpha passed to each icon as its press alpha, recomputed on every badge draw.
    */
   private float progress = 1f;

   public AnimatedBadge()
   {
      this(false);
   }

   public AnimatedBadge(boolean hasIndicator)
   {
      this.hasIndicator = hasIndicator;
      topBitmap = ThemeLoader.getIcon(2316);
      bottomBitmap = ThemeLoader.getIcon(2317);
   }

   // returns the hit icon's result offset by 100, 200 or 300 for top, bottom and center
   private int drawBadge(Canvas c, RectF clip)
   {
      // A hidden badge draws nothing and reports no hit.
      if(!isShowing())
      {
         return 0;
      }

      updateProgress();

      int result = 0;

      // Checks run top, bottom, center, so the last icon that reports a hit wins; a bottom hit of
      // 3 gives 203 unless the center icon also reports one.
      if(topIcon != null)
      {
         topIcon.setFractions(fracX, fracY, fracHeight, fracHeight);
         topIcon.setPressAlpha(progress);

         int offset = topIcon.draw(c, clip);
         if(offset > 0)
         {
            result = offset + 100;
         }
      }

      if(bottomIcon != null)
      {
         // Multiplying the height fraction by height/width turns the square's side into a width
         // fraction, so the icon's right edge meets the badge's right edge; on a 1920x1080 canvas
         // a fracHeight of 0.05 becomes 0.028 of the width.
         bottomIcon.setFractions(fracX + fracWidth - (fracHeight * c.getHeight() / c.getWidth()), fracY, fracHeight, fracHeight);
         bottomIcon.setPressAlpha(progress);

         int offset = bottomIcon.draw(c, clip);
         if(offset > 0)
         {
            result = offset + 200;
         }
      }

      if(centerIcon != null)
      {
         // Right-to-left puts the center icon one square in from the left; otherwise it sits two
         // squares in from the right.
         if(PlayerOverlayView.isRightToLeft)
         {
            centerIcon.setFractions(fracX + (fracHeight * c.getHeight() / c.getWidth()),
            fracY, fracHeight, fracHeight);
         }
         else
         {
            centerIcon.setFractions(fracX + fracWidth - (fracHeight * 2 * c.getHeight() / c.getWidth()),
            fracY, fracHeight, fracHeight);
         }
         centerIcon.setPressAlpha(progress);

         int offset = centerIcon.draw(c, clip);
         if(offset > 0)
         {
            result = offset + 300;
         }
      }

      return result;
   }

   private void updateIcons()
   {
      if(topIcon == null)
      {
         // The flag is 2 for theme model 2 and 1 otherwise; 1 keeps flashing and rounds the icon,
         // 2 turns flashing off.
         topIcon = new IconItem(fracX, fracY, fracHeight, fracHeight,
            (ThemeLoader.model == 2 ? 2 : 1));
         // Padding indices 1 and 3 always add up to 0.02; a base padding of 0.004 makes both 0.01.
         float topInset = getPadding()[1] + 0.006f;
         topIcon.setPadding(new float[] {0.01f, topInset, 0.01f, 0.02f - topInset});
         topIcon.setWidthByHeight(true);
         topIcon.bitmap = topBitmap;
         topIcon.gravity = 0x1;
         topIcon.backgroundColor = ThemeLoader.buttonBg;
         topIcon.setTapColor(ThemeLoader.buttonPressed);
         topIcon.setLongPressColor(ThemeLoader.buttonRollover);
         topIcon.setRounded(true);
         topIcon.rebuild();
      }
      if(bottomIcon == null)
      {
         bottomIcon = new IconItem(0,0,0,0,
            (ThemeLoader.model == 2 ? 2 : 1));
         float bottomInset = getPadding()[3] + 0.006f;
         bottomIcon.setPadding(new float[] {0.01f, 0.02f - bottomInset, 0.01f, bottomInset});
         bottomIcon.setWidthByHeight(true);
         bottomIcon.bitmap = bottomBitmap;
         bottomIcon.gravity = 0x1;
         bottomIcon.backgroundColor = ThemeLoader.buttonBg;
         bottomIcon.setTapColor(ThemeLoader.buttonPressed);
         bottomIcon.setLongPressColor(ThemeLoader.buttonRollover);
         bottomIcon.setRounded(true);
         bottomIcon.rebuild();
      }
      if(centerBitmap != null)
      {
         if(centerIcon == null)
         {
            centerIcon = new IconItem(0,0,0,0,
            (ThemeLoader.model == 2 ? 2 : 1));
            float [] insets;
            // Reads the padding of the top or bottom icon, which the blocks above have just made
            // sure exists.
            if(PlayerOverlayView.isRightToLeft)
            {
               float centerInset = 0.006f - topIcon.getPadding()[3];
               insets = new float[] {0.01f, centerInset, 0.01f, 0.02f - centerInset};
            }
            else
            {
               float centerInset = 0.006f - bottomIcon.getPadding()[1];
               insets = new float[] {0.01f, 0.02f - centerInset, 0.01f, centerInset};
            }
            centerIcon.setPadding(insets);
            centerIcon.setWidthByHeight(true);
            centerIcon.bitmap = centerBitmap;
            centerIcon.gravity = 0x1;
            centerIcon.backgroundColor = ThemeLoader.buttonBg;
            centerIcon.setTapColor(ThemeLoader.buttonPressed);
            centerIcon.setLongPressColor(ThemeLoader.buttonRollover);
            centerIcon.setRounded(true);
            centerIcon.rebuild();
         }
      }
      else
      {
         // Dropping the center bitmap also releases and discards its icon, so a later bitmap
         // builds a fresh one.
         if(centerIcon != null)
         {
            centerIcon.onRelease();
            centerIcon = null;
         }
      }
   }

   // a timeout of 0 keeps the badge shown, -1 hides it
   private boolean isShowing()
   {
      // Expiry resets the state to hidden, so later calls stay false until setTimeout runs again;
      // with 3000 ms the badge hides 3001 ms after startTime.
      long now = System.currentTimeMillis();
      if(timeoutMs != 0 && (timeoutMs == -1 || now - startTime > timeoutMs))
      {
         timeoutMs = -1;
         startTime = 0;
         return false;
      }
      return true;
   }

   private void updateProgress()
   {
      progress = 1f;
      long now = System.currentTimeMillis();
      // Fade-in lasts 250 ms; 125 ms after releaseTime the alpha is 0.5.
      if(releaseTime != 0)
      {
         progress = (now - releaseTime) / 250f;
         if(progress < 0)
         {
            progress = 0;
         }
         else if(progress > 1)
         {
            progress = 1;
         }
      }
      else
      {
         progress = 1;
      }
      // Fade-out starts only after fade-in ends and covers the last 250 ms of a positive timeout;
      // with 3000 ms, at 2875 ms the alpha is -(2875-3000)/250 = 0.5, and at 3000 ms it is 0.
      if(progress == 1 && timeoutMs > 0 && startTime != 0)
      {
         if (now - startTime > timeoutMs - 250)
         {
            progress = -((now - startTime - timeoutMs) / 250f);
            if(progress < 0)
            {
               progress = 0;
            }
            else if(progress > 1)
            {
               progress = 1;
            }
         }
      }
   }

   @Override
   public int draw(Canvas c, RectF clip)
   {
      int result = super.draw(c, clip);
      // A -1 from the base draw skips the indicator and icons.
      if(result == -1)
      {
         return result;
      }

      if(indicator != null)
      {
         // Right-to-left bounds are recomputed each frame, two squares in from the right;
         // left-to-right bounds were fixed when the indicator was built.
         if(PlayerOverlayView.isRightToLeft)
         {
            indicator.setBounds(fracX + fracWidth - (fracHeight * 2 * c.getHeight() / c.getWidth()), fracY, fracHeight, fracHeight);
         }
         indicator.drawDefault(c);
      }

      int badgeResult = drawBadge(c, clip);
      if(badgeResult > 0)
      {
         return badgeResult;
      }

      return result;
   }

   /**
    * Swaps the center image in place when its icon exists and removes the icon on null; otherwise
    * updateIcons builds it, creating the top and bottom icons too if they are missing.
    */
   public void setCenterBitmap(Bitmap bitmap)
   {
      centerBitmap = bitmap;
      if(centerIcon != null)
      {
         if(bitmap == null)
         {
            centerIcon.onRelease();
            centerIcon = null;
         }
         else
         {
            centerIcon.bitmap = bitmap;
            centerIcon.updateRenderer();
         }
      }
      else if(bitmap != null)
      {
         updateIcons();
      }
   }

   @Override
   public void rebuild()
   {
      super.rebuild();
      updateIcons();
      // Built once; the right-to-left indicator starts with empty bounds because draw sets them
      // every frame.
      if(hasIndicator && indicator == null)
      {
         if(PlayerOverlayView.isRightToLeft)
         {
            indicator = new StateIcon(0,0,0,0,false);
         }
         else
         {
            indicator = new StateIcon(fracHeight, fracY, fracHeight, fracHeight, false);
            indicator.setOffsetByHeight(true);
         }
         indicator.setScaleByHeight(true);
         // Starts in the same mode that setIndicatorActive(false) sets.
         indicator.setMode(0, -1);
         float set = 0.01f;
         indicator.setPadding(new float [] {set, set, set, set});
      }
   }

   @Override
   public void onRelease()
   {
      super.onRelease();
      if(topIcon != null)
      {
         topIcon.onRelease();
      }
      if(bottomIcon != null)
      {
         bottomIcon.onRelease();
      }
      if(centerIcon != null)
      {
         centerIcon.onRelease();
      }
      if(indicator != null)
      {
         indicator.release();
      }
   }

   public void setTimeout(int timeoutMs)
   {
      long now = System.currentTimeMillis();
      // isShowing may first expire a stale window. A hidden badge given a non-negative timeout
      // records releaseTime and fades in, while one already showing keeps its alpha.
      if(!isShowing() && timeoutMs >= 0)
      {
         releaseTime = now;
      }
      else if(timeoutMs == -1)
      {
         // Hiding clears releaseTime, so the next show does not fade in.
         releaseTime = 0;
      }
      this.timeoutMs = timeoutMs;
      startTime = System.currentTimeMillis();
   }

   public void setIndicatorActive(boolean isActive)
   {
      // Does nothing when the badge has no indicator or rebuild has not run yet.
      if(indicator == null)
      {
         return;
      }
      if(isActive)
      {
         indicator.setMode(1, 0);
      }
      else
      {
         indicator.setMode(0, -1);
      }
   }
}
