/*
 * Touch widget that paints an image, from a bitmap or an image path, on top of its own flashing
 * fill through an ImageWidget renderer. The flags set at construction decide its behavior: 0x2
 * turns flashing off, otherwise the widget is rounded, and 0x4 with flashing off makes the image
 * padding inverted and shrinking while a darkening fill runs. rebuild creates the renderer, and
 * updateRenderer pushes scaling, offset mode, padding, alignment and the image to it. draw then
 * paints the base and the image.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.draw.ImageWidget;
import com.valsano.perfectplayer.draw.TouchWidget;

public class IconItem extends TouchWidget
{
   private int flags;
   private ImageWidget renderer = null;

   public float []    cornerRadii = { 0, 0, 0, 0 };
   /**
    * Added to every padding side before the padding reaches the renderer.
    */
   public float       expansion = 0.005f;
   private float []   expandedRect = new float[4];
   private float []   scaledRect = new float[4];

   public Bitmap   bitmap = null;
   public String   imagePath = null;
   public boolean  keepAspect = false;
   public int      gravity = 0x2;

   public IconItem(float x, float y, float width, float height, int flags)
   {
      super(x,y,width,height);
      applyFlags(flags);
   }

   public IconItem(int flags)
   {
      applyFlags(flags);
   }

   private void applyFlags(int flags)
   {
      this.flags = flags;
      // Only bit 0x2 sets noFlash; without it the widget keeps flashing and rounds its corners.
      noFlash = ((flags & 0x2) == 0x2);
      if(!noFlash)
      {
         setRounded(true);
      }
   }

   @Override
   protected float drawFill(Canvas c, int color, long timestamp, boolean darkenOnly)
   {
      // The renderer exists only after rebuild, so before the first rebuild the plain fill is drawn and
      // no padding or tint is applied.
      boolean drawIcon = (noFlash && renderer != null && expandedRect != null);
      if(drawIcon)
      {
         // A normal fill restores the full expanded padding and clears the tint; a darkening fill
         // tints the image with the fill color instead.
         if(!darkenOnly)
         {
            renderer.setPadding(expandedRect);
            renderer.setTint(0);
         }
         else
         {
            renderer.setTint(color);
         }
      }
      float drawn = super.drawFill(c, color, timestamp, darkenOnly);
      // Doubling brings the padding to zero halfway through the fill; at drawn 0.125 the value
      // becomes 0.25, scale is 1 - 0.5 = 0.5, and each padding side is halved.
      if(darkenOnly && drawIcon && (flags & 0x4) == 0x4)
      {
         drawn *= 2.f;
         if(drawn > 1.f)
         {
            drawn = 1.f;
         }
         // shrink the icon padding as the fill progresses
         float scale = 1.f - (float)Math.sqrt(drawn);
         scaledRect[0] = expandedRect[0] * scale;
         scaledRect[1] = expandedRect[1] * scale;
         scaledRect[2] = expandedRect[2] * scale;
         scaledRect[3] = expandedRect[3] * scale;
         renderer.setPadding(scaledRect);
      }
      return drawn;
   }

   @Override
   public int draw(Canvas c, RectF clip)
   {
      int result = super.draw(c, clip);
      if(result == -1)
      {
         return result;
      }
      // The image is drawn after the base fill so it stays on top, faded with the press alpha.
      if(renderer != null)
      {
         renderer.setAlpha(pressAlpha);
         renderer.draw(c, clip);
      }
      return result;
   }

   @Override
   public void setFractions(float x, float y, float width, float height)
   {
      super.setFractions(x,y,width,height);
      // Keeps the renderer on the widget's bounds once the renderer exists.
      if(renderer != null)
      {
         renderer.setBounds(x,y,width,height);
      }
   }

   /**
    * Creates the renderer once with the current fractions; later rebuilds only push the current
    * settings again through updateRenderer.
    */
   @Override
   public void rebuild()
   {
      if(renderer == null)
      {
         renderer = new ImageWidget(fracX, fracY, fracWidth, fracHeight, keepAspect);
         if(noFlash && (flags & 0x4) == 0x4)
         {
            renderer.setPaddingInverted(true);
         }
      }
      updateRenderer();
   }

   @Override
   public void onRelease()
   {
      super.onRelease();
      if(renderer != null)
      {
         renderer.release();
      }
   }

   /**
    * Must only be called after rebuild has created the renderer, otherwise the first line
    * dereferences null. The padding is widened by expansion on every side, e.g. 0.01 + 0.005 =
    * 0.015.
    */
   public void updateRenderer()
   {
      renderer.setScaleByHeight(widthByHeight);
      renderer.setOffsetByHeight(alignByHeight);
      expandedRect = new float[4];
      expandedRect[0] = padding[0] + expansion;
      expandedRect[1] = padding[1] + expansion;
      expandedRect[2] = padding[2] + expansion;
      expandedRect[3] = padding[3] + expansion;
      renderer.setPadding(expandedRect);
      renderer.setAlignY(gravity);
      // A bitmap takes precedence over imagePath when both are set.
      if(bitmap != null)
      {
         renderer.setBitmap(bitmap);
      }
      else
      {
         renderer.setText(imagePath);
      }
   }

   public Bitmap getBitmap()
   {
      // Null until rebuild has created the renderer.
      if(renderer != null)
      {
         return renderer.getBitmap();
      }
      return null;
   }
}
