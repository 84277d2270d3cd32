/*
 * Menu item that draws one text line or, in dual layout, a primary line above a second row that
 * holds a tertiary and a secondary line side by side. rebuild sizes the icon and splits the row
 * height between the lines. updateLabels then creates, updates or drops each TextLabel from the
 * public text, size, color and margin fields. drawExtra positions every label each frame from the
 * widget's fractions and padding, drives press-based scrolling when autoScrolling is set, and
 * shifts the secondary line past the tertiary one.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.draw.TextLabel;

public class LabelItem extends MenuItem
{
   private TextLabel primaryLabel = null;
   private TextLabel secondaryLabel = null;
   private TextLabel tertiaryLabel = null;

   /**
    * The public text fields take effect only on the next updateLabels or rebuild.
    */
   public int primaryMargin = 0;
   public int secondaryMargin = 0;
   public int tertiaryMargin = 0;

   public String primaryText = null;
   public int    primaryTextSize = 0;
   public int    primaryColor = 0;
   public float  primaryHeight = 0;

   /**
    * Scroll settings kept from setScrolling, -1 until it is called.
    */
   private boolean primaryScrolling = false;
   private int  primaryScrollDelay = -1;
   private int  primaryScrollPause = -1;

   public String tertiaryText = null;
   public int    tertiaryTextSize = 0;
   public int    tertiaryColor = 0;
   public float  tertiaryHeight = 0;

   public String secondaryText = null;
   public int    secondaryTextSize = 0;
   public int    secondaryColor = 0;
   public float  secondaryHeight = 0;

   private boolean secondaryScrolling = false;
   private int  secondaryScrollDelay = -1;
   private int  secondaryScrollPause = -1;

   /**
    * Fixed at construction; when false, the tertiary and secondary lines are never created or
    * drawn.
    */
   private boolean dualLayout = false;

   public LabelItem(boolean dualLayout)
   {
      super();
      this.dualLayout = dualLayout;
      hasIconResource = true;
      needsCustomDraw = true;
   }

   @Override
   public void setScrolling(boolean enabled, int delay, int pause)
   {
      // The scrolling settings are kept so updateLabels can pass them on to labels created later.
      super.setScrolling(enabled, delay, pause);
      primaryScrolling = enabled;
      primaryScrollDelay = delay;
      primaryScrollPause = pause;
      if(dualLayout)
      {
         // Only dual layouts store settings for the secondary line.
         secondaryScrolling = enabled;
         secondaryScrollDelay = delay;
         secondaryScrollPause = pause;
      }
   }

   @Override
   public void rebuild()
   {
      super.rebuild();
      if(dualLayout)
      {
         // Dual rows are two row units tall, and the primary line takes 64% of what remains after
         // heightRatio; with rowUnit 0.05 and heightRatio 0.01, 0.09 remains, split as 0.0576 and
         // 0.0324.
         iconSize = PlayerOverlayView.rowUnit * 2;
         primaryHeight = (PlayerOverlayView.rowUnit * 2 - heightRatio) * 0.64f;
         secondaryHeight = (PlayerOverlayView.rowUnit * 2 - heightRatio) - primaryHeight;
      }
      else
      {
         // Single rows are 1.5 row units, so 0.075 - 0.01 = 0.065 for the primary line.
         iconSize = PlayerOverlayView.rowUnit * 1.5f;
         primaryHeight = PlayerOverlayView.rowUnit * 1.5f - heightRatio;
      }
      updateLabels();
   }

   @Override
   protected void drawExtra(Canvas c, RectF clip)
   {
      // Padding fractions become pixels by scaling with the canvas height, not its width.
      float leftPadding = c.getHeight() * padding[1];
      float bottomPadding = c.getHeight() * padding[2];
      float rightPadding = c.getHeight() * padding[3];
      float evenPadding = c.getHeight() * 0.01f;

      // Bar offset follows the bottom of the primary line, less the bottom padding and a fixed
      // 0.015.
      barOffsetY = heightRatio + primaryHeight - (padding[2] + 0.01f + 0.005f);

      if(primaryLabel != null)
      {
         // The primary line starts below heightRatio and is shifted up by offsetTop.
         primaryLabel.setBounds(fracX, fracY + heightRatio - offsetTop, fracWidth, primaryHeight);
         if(PlayerOverlayView.isRightToLeft)
         {
            primaryLabel.setOffsets(evenPadding + leftPadding, -(evenPadding + bottomPadding), -evenPadding * 2 - leftPadding - textOffset, -c.getHeight() * 0.005f);
         }
         else
         {
            // With an icon view present, the left padding is left out of the first offset and only
            // the right padding narrows the third; right-to-left layouts ignore the icon view.
            primaryLabel.setOffsets(((iconView != null) ? 0 : leftPadding) + evenPadding + textOffset, -(evenPadding + bottomPadding), -evenPadding * 2 - ((iconView != null) ? rightPadding : leftPadding + rightPadding) - textOffset, -c.getHeight() * 0.005f);
         }
         primaryLabel.setAlpha(pressAlpha);
         if(autoScrolling)
         {
            // 2000 is passed as both scroll delay and pause when pressed and 0 otherwise.
            if(pressed) primaryLabel.setScrolling(pressed, 2000, 2000);
            else primaryLabel.setScrolling(pressed, 0, 0);
         }
         primaryLabel.draw(c, clip);
      }

      if(!dualLayout)
      {
         return;
      }

      // Stays 0 without a tertiary label, so the secondary line then lines up with the primary
      // one.
      float secondaryShift = 0;
      if(tertiaryLabel != null)
      {
         tertiaryLabel.setBounds(fracX, fracY + heightRatio + primaryHeight - offsetTop, fracWidth, secondaryHeight);
         if(PlayerOverlayView.isRightToLeft)
         {
            tertiaryLabel.setOffsets(evenPadding + leftPadding, -(evenPadding + bottomPadding), -evenPadding * 2 - leftPadding - textOffset, 0);
         }
         else
         {
            tertiaryLabel.setOffsets(((iconView != null) ? 0 : leftPadding) + evenPadding + textOffset, -(evenPadding + bottomPadding), -evenPadding * 2 - ((iconView != null) ? rightPadding : leftPadding + rightPadding) - textOffset, 0);
         }
         tertiaryLabel.setAlpha(pressAlpha);
         // The tertiary draw result plus half of evenPadding is the shift; left-to-right adds it
         // to the secondary's first offset and subtracts it from the third, while right-to-left
         // only subtracts it from the third.
         secondaryShift = tertiaryLabel.draw(c, clip) + evenPadding/2;
      }
      if(secondaryLabel != null)
      {
         secondaryLabel.setBounds(fracX, fracY + heightRatio + primaryHeight - offsetTop, fracWidth, secondaryHeight);
         if(PlayerOverlayView.isRightToLeft)
         {
            secondaryLabel.setOffsets(evenPadding + leftPadding, -(evenPadding + bottomPadding), -evenPadding * 2 - leftPadding - textOffset - secondaryShift, 0);
         }
         else
         {
            secondaryLabel.setOffsets(((iconView != null) ? 0 : leftPadding) + evenPadding + textOffset + secondaryShift, -(evenPadding + bottomPadding), -evenPadding * 2 - ((iconView != null) ? rightPadding : leftPadding + rightPadding) - textOffset - secondaryShift, 0);
         }
         secondaryLabel.setAlpha(pressAlpha);
         if(autoScrolling)
         {
            if(pressed) secondaryLabel.setScrolling(pressed, 2000, 2000);
            else secondaryLabel.setScrolling(pressed, 0, 0);
         }
         secondaryLabel.draw(c, clip);
      }
   }

   @Override
   public void onRelease()
   {
      super.onRelease();
      // Releases each label that exists; the references stay set.
      if(primaryLabel != null)
      {
         primaryLabel.release();
      }
      if(secondaryLabel != null)
      {
         secondaryLabel.release();
      }
      if(tertiaryLabel != null)
      {
         tertiaryLabel.release();
      }
   }

   /**
    * A label exists only while its text is non-null and its size non-zero.
    */
   public void updateLabels()
   {
      if(primaryText != null && primaryTextSize != 0)
      {
         if(primaryLabel == null)
         {
            primaryLabel = new TextLabel();
         }
         primaryLabel.setText(primaryText, primaryTextSize);
         primaryLabel.setColor(primaryColor);
         // Under autoScrolling, drawExtra instead sets scrolling each frame from the pressed
         // state.
         if(!autoScrolling)
         {
            primaryLabel.setScrolling(primaryScrolling, primaryScrollDelay, primaryScrollPause);
         }
         primaryLabel.setMargin(primaryMargin);
      }
      else
      {
         if(primaryLabel != null)
         {
            primaryLabel.release();
         }
         primaryLabel = null;
      }

      if(!dualLayout)
      {
         return;
      }

      // The tertiary line gets no scroll settings and never scrolls.
      if(tertiaryText != null && tertiaryTextSize != 0)
      {
         if(tertiaryLabel == null)
         {
            tertiaryLabel = new TextLabel();
         }
         tertiaryLabel.setText(tertiaryText, tertiaryTextSize);
         tertiaryLabel.setColor(tertiaryColor);
         tertiaryLabel.setMargin(tertiaryMargin);
      }
      else
      {
         if(tertiaryLabel != null)
         {
            tertiaryLabel.release();
         }
         tertiaryLabel = null;
      }

      if(secondaryText != null && secondaryTextSize != 0)
      {
         if(secondaryLabel == null)
         {
            secondaryLabel = new TextLabel();
         }
         secondaryLabel.setText(secondaryText, secondaryTextSize);
         secondaryLabel.setColor(secondaryColor);
         if(!autoScrolling)
         {
            secondaryLabel.setScrolling(secondaryScrolling, secondaryScrollDelay, secondaryScrollPause);
         }
         secondaryLabel.setMargin(secondaryMargin);
      }
      else
      {
         secondaryLabel = null;
      }
   }
}
