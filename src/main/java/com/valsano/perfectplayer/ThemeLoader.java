package com.valsano.perfectplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The theme chosen by pref_key_theme: its colours, its text styles (a size and a colour each) and
 * its images. Every theme draws its icons by id; a model 2 theme also has named image files, in the
 * asset folder named after the theme.
 */
public class ThemeLoader {
  // pref_key_theme's values; the first is the model 1 theme, the second the model 2 theme
  private static final String[] themes = {"classic", "flat"};
  // Each theme's default transparency, a 1-based level
  private static final int[] blendModes = {3, 1};

  /**
   * The control bar's ids 2300 to 2313 come in pairs, one word per pair: the word is
   * controlWords[(id - 2300) / 2], so 2304 and 2305 both show "Stop".
   */
  private static final String[] controlWords = {"Play", "Pause", "Stop", "Source", "Options", "Update", "Settings"};
  /**
   * The remote's ids 2400 to 2410 take remoteWords[id - 2400], one word each.
   */
  private static final String[] remoteWords = {"Show", "Hide", "Up", "Down", "Left", "Right", "OK", "Back", "Return", "Menu", "Mute"};

  /**
   * 1 or 2, set by load; pick chooses each colour by it.
   */
  public static int model;
  /**
   * Null for the model 1 theme, which has no image files.
   */
  private static String folder;

  // Text styles, indices into textSizes and textColors
  public static final int windowTitle = 1, windowItem = 2, windowItemDisabled = 3, windowItemWarning = 4,
      infoBarChannel = 5, infoBarFilename = 6, infoBarEpgNow = 7, infoBarEpgNext = 8, infoBarEpgNextWord = 9,
      infoBarNowDate = 10;
  // Text sizes as fractions of the canvas height
  private static final float[] textSizes = {0f, .036f, .032f, .032f, .032f, .04f, .04f, .036f, .03f, .03f, .03f};
  /**
   * Index 0 is never a style, so the styles start at 1 and no style is 0.
   */
  private static final int[] textColors = new int[textSizes.length];

  public static int windowBg, windowTitleBg, windowItemBg, windowItemBorder, selectionBg, rolloverBg,
      buttonBg, buttonPressed, buttonRollover, checkboxBg, checkboxFg, infoBarBg, timelineLineShiftedFg,
      epgNowBg, epgNow1, epgNow1Shifted, epgNow2, epgNow2Shifted, epgProgramme,
      listItemProgressBarBg, listItemProgressBarFg, listItemProgressBarStroke,
      listItemProgressBarSelectedBg, listItemProgressBarSelectedFg, listItemProgressBarSelectedStroke,
      splashProgressBarBg, splashProgressBarFg, splashProgressBarStroke,
      splashProgressBarBgFinished, splashProgressBarFgFinished;
  // Fractions of the splash image
  public static float splashProgressBarWidth, splashProgressBarHeight, splashProgressBarTopPos;

  static {
    // Runs before any caller's load, so every field holds the first theme's values from the start.
    load(null);
  }

  /**
   * Takes on the named theme; a name that is no theme's takes the first.
   */
  public static void load(String theme) {
    // indexOf gives -1 for a null or unknown name; the max turns that into 0, the first theme.
    int index = Math.max(0, Arrays.asList(themes).indexOf(theme));
    model = index + 1;
    folder = model == 2 ? themes[index] : null;

    // pick takes the model 1 value first and the model 2 value second.
    textColors[windowTitle] = pick(0xFFFFFFFF, 0xFFFFFFFF);
    textColors[windowItem] = pick(0xFFD8E4F0, 0xFFE0E0E0);
    textColors[windowItemDisabled] = pick(0xFF7C8898, 0xFF707070);
    textColors[windowItemWarning] = pick(0xFFFF6060, 0xFFFF4040);
    textColors[infoBarChannel] = pick(0xFFFFFFFF, 0xFFFFFFFF);
    textColors[infoBarFilename] = pick(0xFFE0E0E0, 0xFFD0D0D0);
    textColors[infoBarEpgNow] = pick(0xFFFFFFFF, 0xFFFFFFFF);
    textColors[infoBarEpgNext] = pick(0xFFB0C0D0, 0xFFB0B0B0);
    textColors[infoBarEpgNextWord] = pick(0xFF40C0FF, 0xFFE07020);
    textColors[infoBarNowDate] = pick(0xFFFFFFFF, 0xFFF0F0F0);

    windowBg = pick(0xD0102040, 0xE0202020);
    windowTitleBg = pick(0xE0204080, 0xFF383838);
    windowItemBg = pick(0x40FFFFFF, 0x30FFFFFF);
    // A zero colour is fully transparent in ARGB.
    windowItemBorder = pick(0x60FFFFFF, 0);
    selectionBg = pick(0xFF2F6FD0, 0xFFE07020);
    rolloverBg = pick(0x802F6FD0, 0x80E07020);
    buttonBg = pick(0xC0304870, 0x40FFFFFF);
    buttonPressed = pick(0xFF4080E0, 0xFFE07020);
    buttonRollover = pick(0xA06090C0, 0xA0E0A060);
    checkboxBg = pick(0xFF203050, 0xFF404040);
    // Without a foreground colour the checkbox shows the theme's checkbox.png.
    checkboxFg = pick(0xFF40C0FF, 0);
    infoBarBg = pick(0xD0102040, 0xE0202020);
    timelineLineShiftedFg = pick(0xFFFFA040, 0xFFFFD040);
    epgNowBg = pick(0x60FFFFFF, 0x40FFFFFF);
    epgNow1 = pick(0xFF40C0FF, 0xFFE07020);
    epgNow1Shifted = pick(0xFFFFA040, 0xFFFFD040);
    epgNow2 = pick(0x8040C0FF, 0x80E07020);
    epgNow2Shifted = pick(0x80FFA040, 0x80FFD040);
    epgProgramme = pick(0xFF304870, 0xFF404040);
    listItemProgressBarBg = pick(0x60FFFFFF, 0x40FFFFFF);
    listItemProgressBarFg = pick(0xFF40C0FF, 0xFFE07020);
    listItemProgressBarStroke = pick(0, 0x80FFFFFF);
    listItemProgressBarSelectedBg = pick(0x80FFFFFF, 0x60FFFFFF);
    listItemProgressBarSelectedFg = pick(0xFFFFFFFF, 0xFFFFFFFF);
    listItemProgressBarSelectedStroke = pick(0, 0xFFFFFFFF);
    splashProgressBarBg = pick(0x80FFFFFF, 0x60FFFFFF);
    splashProgressBarFg = pick(0xFF40C0FF, 0xFFE07020);
    splashProgressBarStroke = pick(0xFFFFFFFF, 0);
    splashProgressBarBgFinished = pick(0x40FFFFFF, 0x40FFFFFF);
    splashProgressBarFgFinished = pick(0xFF40C0FF, 0xFFE07020);
    // Fractions of the splash image's size: with .6, a 1000-pixel-wide image gets a 600-pixel bar.
    splashProgressBarWidth = model == 2 ? .6f : .5f;
    splashProgressBarHeight = model == 2 ? .012f : .02f;
    splashProgressBarTopPos = model == 2 ? .85f : .8f;
  }

  private static int pick(int modelOne, int modelTwo) {
    return model == 2 ? modelTwo : modelOne;
  }

  /**
   * @return the text size of a style, as a fraction of the canvas height; a colour given in place
   * of a style takes the size of windowItem
   */
  public static float getTextSize(int style) {
    // A style is only a number from 1 to textSizes.length - 1. An opaque colour has its top bit
    // set, so it is a negative int and never reads as a style.
    return style > 0 && style < textSizes.length ? textSizes[style] : textSizes[windowItem];
  }

  /**
   * @return the text colour of a style; a colour given in place of a style is that colour
   */
  public static int getTextColor(int style) {
    // Like getTextSize: 1 to 10 are styles, and any other int is taken as the colour itself.
    return style > 0 && style < textColors.length ? textColors[style] : style;
  }

  /**
   * @return the theme's default transparency level (1-based)
   */
  public static int getThemeBlendMode(String theme) {
    // As in load, an unknown or null name gets the first theme's level.
    return blendModes[Math.max(0, Arrays.asList(themes).indexOf(theme))];
  }

  /**
   * @return the theme's image file of that name, or null where the theme has none
   */
  public static Bitmap loadThemeBitmap(String name) {
    // The model 1 theme has no image files.
    if (folder == null)
      return null;
    // The stream is closed on every path. A missing file throws IOException and so gives null.
    try (InputStream in = MainActivity.appContext.getAssets().open(folder + "/" + name)) {
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * @return where the theme's image file of that name lies, for the image loader
   */
  public static String toThemeUri(String name) {
    return "file:///android_asset/" + folder + "/" + name;
  }

  /**
   * @return the icon with that id, drawn as a placeholder: one solid shape in a colour of its own,
   * with a word on a button that has none
   */
  public static Bitmap getIcon(int id) {
    // Buttons with no label of their own get a word: the control bar's (two sizes each), the remote
    // control's, the header badge's and the PIN pad's.
    String word = null;
    // Only the ids in these ranges and the few single ids below get a word; every other icon is
    // the shape alone.
    if (id >= 2300 && id <= 2313)
      word = controlWords[(id - 2300) / 2];
    else if (id >= 2400 && id <= 2410)
      word = remoteWords[id - 2400];
    else if (id == 2316 || id == 2317)
      word = id == 2316 ? "Prev" : "Next";
    else if (id == 2020)
      word = "Delete";
    // The id lists pick the shape: a triangle for play, a square for pause, an oval for frame ids
    // and a rounded square for the rest.
    boolean play = id == 1105 || id == 2204 || id == 2300 || id == 2301;
    boolean pause = id == 1106 || id == 2205 || id == 2302 || id == 2303;
    boolean frame = id >= 1100 && id <= 1104 || id >= 2200 && id <= 2203;
    // Only the remote's "Show" and "Hide" (2400 and 2401) are 32 pixels wide; every other icon is
    // 64 by 64.
    Bitmap icon = Bitmap.createBitmap(id == 2400 || id == 2401 ? 32 : 64, 64, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(icon);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Neighbouring ids get hues far apart.
    paint.setColor(Color.HSVToColor(new float[] {(id * 137) % 360, .5f + (id % 3) * .2f, .95f - (id % 2) * .3f}));
    // A 4-pixel margin on every side: the shape's bottom is 60, which is 64 - 4.
    RectF shape = new RectF(4, 4, icon.getWidth() - 4, 60);
    if (play) {
      Path path = new Path();
      path.moveTo(shape.left, shape.top);
      path.lineTo(shape.right, shape.centerY());
      path.lineTo(shape.left, shape.bottom);
      path.close();
      canvas.drawPath(path, paint);
    } else if (pause) {
      canvas.drawRect(shape, paint);
    } else if (frame) {
      canvas.drawOval(shape, paint);
    } else {
      canvas.drawRoundRect(shape, 10, 10, paint);
    }
    if (word != null) {
      paint.setColor(Color.WHITE);
      paint.setTextSize(16);
      // Measured at size 16, then shrunk so the word fits the width less 4, but never grown. A
      // 120-pixel word on a 64-pixel icon gets size 16 * 60 / 120 = 8.
      paint.setTextSize(Math.min(16, 16 * (icon.getWidth() - 4) / paint.measureText(word)));
      paint.setTextAlign(Paint.Align.CENTER);
      // Ascent is negative and descent positive, so this offset puts the middle of the text on the
      // icon's centre line, y = 32.
      canvas.drawText(word, icon.getWidth() / 2f, 32 - (paint.ascent() + paint.descent()) / 2, paint);
    }
    return icon;
  }

  /**
   * @return a badge of that pixel size showing the number
   */
  public static Bitmap getNumberBitmap(int number, int size) {
    // createBitmap throws for a size of zero or less.
    Bitmap badge = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(badge);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Takes the theme loaded now, so a badge made before a later load keeps the earlier colour.
    paint.setColor(selectionBg);
    canvas.drawOval(new RectF(0, 0, size, size), paint);
    paint.setColor(Color.WHITE);
    // The digits are 60% of the badge's size, centred on its middle as in getIcon.
    paint.setTextSize(size * .6f);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText(Integer.toString(number), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    return badge;
  }
}
