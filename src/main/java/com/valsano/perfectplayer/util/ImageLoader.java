package com.valsano.perfectplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.draw.ImageWidget;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads the images of image widgets at the size they are drawn at, from a file path or URL, at once
 * or in the background; with no image to load, a tile drawn from the name's initial.
 */
public class ImageLoader {
  private static final String ASSETS = "file:///android_asset/";
  /**
   * There is one thread, so background loads run one at a time in the order they were submitted.
   */
  private static final ExecutorService loader = Executors.newSingleThreadExecutor();
  /**
   * At most one load is pending per widget. The map is guarded by the class lock, which the
   * synchronized static methods also hold.
   */
  private static final HashMap<ImageWidget, Future<?>> pending = new HashMap<ImageWidget, Future<?>>();

  /**
   * Loads the image the label names, a path or URL, or, where there is none, draws a tile of the
   * initial.
   * @return true when the widget got its bitmap at once
   */
  public static boolean loadLabelImage(final String label, ImageWidget widget, final int width, final int height, boolean async, final Character initial) {
    return load(widget, async, new Callable<Bitmap>() {
      public Bitmap call() {
        Bitmap image = null;
        try {
          // A label starting with the assets prefix is opened as an asset, one containing :// as a
          // URL, and anything else as a file path.
          if (label != null)
            image = decode(label.startsWith(ASSETS) ? MainActivity.appContext.getAssets().open(label.substring(ASSETS.length()))
                : label.contains("://") ? new URL(label).openStream() : new FileInputStream(label), width, height);
        } catch (IOException e) {
          image = null;
        }
        // A failed or absent image falls back to the initial's tile. With no initial the result
        // stays null, and load leaves the widget's bitmap unchanged.
        return image != null || initial == null ? image : drawInitial(initial, width, height);
      }
    });
  }

  /**
   * Loads the image at the URL; a width or height of 0 keeps the image's own size.
   * @return true when the widget got its bitmap at once
   */
  public static boolean loadUrlImage(final URL url, ImageWidget widget, final int width, final int height, boolean async) {
    return load(widget, async, new Callable<Bitmap>() {
      public Bitmap call() {
        try {
          return url == null ? null : decode(url.openStream(), width, height);
        } catch (IOException e) {
          return null;
        }
      }
    });
  }

  /**
   * Drops the widget's load that has not finished yet.
   */
  public static synchronized void cancelLoad(ImageWidget widget) {
    Future<?> load = pending.remove(widget);
    if (load != null)
      load.cancel(true);
  }

  /**
   * Drops every load that has not finished yet, as after a change of theme.
   */
  public static synchronized void reset() {
    for (Future<?> load : pending.values())
      load.cancel(true);
    pending.clear();
  }

  private static boolean load(final ImageWidget widget, boolean async, final Callable<Bitmap> fetch) {
    if (!async) {
      Bitmap image = fetch(fetch);
      if (image != null)
        widget.setBitmap(image);
      // Only a synchronous load that produced a bitmap returns true. Background loads always
      // return false.
      return image != null;
    }
    // An earlier load for the same widget is cancelled before the new one is queued.
    cancelLoad(widget);
    synchronized (ImageLoader.class) {
      pending.put(widget, loader.submit(new Runnable() {
        public void run() {
          final Bitmap image = fetch(fetch);
          // The widget is only changed on the main thread.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              synchronized (ImageLoader.class) {
                // A load cancelled meanwhile leaves the widget alone.
                Future<?> load = pending.get(widget);
                if (load == null || load.isCancelled())
                  return;
                pending.remove(widget);
              }
              if (image != null)
                widget.setBitmapFaded(image);
            }
          });
        }
      }));
    }
    return false;
  }

  private static Bitmap fetch(Callable<Bitmap> fetch) {
    try {
      return fetch.call();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Decodes the stream, scaled to fit width x height with its proportions kept.
   */
  private static Bitmap decode(InputStream in, int width, int height) throws IOException {
    try {
      Bitmap image = BitmapFactory.decodeStream(in);
      if (image == null || width <= 0 || height <= 0)
        return image;
      // The smaller ratio keeps the whole image inside the box. Fitting 400x200 into 100x100 gives
      // scale 0.25 and a 100x50 bitmap. Each side is at least 1 pixel.
      float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
      return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)), Math.max(1, Math.round(image.getHeight() * scale)), true);
    } finally {
      // The stream is closed even when decoding throws.
      in.close();
    }
  }

  private static Bitmap drawInitial(char initial, int width, int height) {
    // With no size there is no tile, and loadLabelImage then yields null.
    if (width <= 0 || height <= 0)
      return null;
    Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(tile);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Each initial has its own colour.
    paint.setColor(Color.HSVToColor(new float[] {(initial * 47) % 360, .55f, .75f}));
    float size = Math.min(width, height);
    canvas.drawRoundRect(new RectF(0, 0, width, height), size / 8, size / 8, paint);
    paint.setColor(Color.WHITE);
    paint.setTextSize(size * .6f);
    paint.setTextAlign(Paint.Align.CENTER);
    // ascent is negative, so subtracting half of ascent + descent puts the middle of the glyphs at
    // height / 2.
    canvas.drawText(String.valueOf(initial), width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    return tile;
  }
}
