/*
 * Draws the player's on-screen info bar onto a Canvas each frame. It paints a background
 * rectangle, a timeline, badges for hardware decoding, resolution, audio and subtitle tracks, a
 * cover image and a status line. Below those it shows either a file or stream name, or the current
 * and next guide programs with an optional sliding details panel. Callers pick the content with
 * setChannel (a named stream) or setEpgItem (a channel with guide data), and each of these clears
 * the other. Visibility is timed: setTimeout records when the bar was shown and for how long, and
 * draw turns that into a fade factor that it passes as alpha to every element. Layout comes from
 * static fields shared by all instances, and subclasses draw the theme-specific parts through the
 * abstract hooks.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.Dimension;
import com.valsano.perfectplayer.draw.ImageWidget;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TextLabel;
import com.valsano.perfectplayer.draw.TimelineBar;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.draw.timeline.FlatTimeline;
import com.valsano.perfectplayer.draw.timeline.StandardTimeline;
import com.valsano.perfectplayer.ui.widget.TwoLineLabel;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.catchup.StreamResolver;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * draw, setChannel and setEpgItem call methods on cover directly, so a subclass needs to create it
 * (for example with createCover) before any of them run.
 */
public abstract class OsdRenderer {
    private static final String logTag = "l";
    /**
     * epgState is EPG_UI_VISIBLE while the details panel is shown or sliding in, and
     * EPG_UI_INVISIBLE when it is gone. Any other non-negative value, which toggleEpg sets to 250,
     * means the panel is sliding out.
     */
    private static final int EPG_UI_VISIBLE = 0;
    private static final int EPG_UI_INVISIBLE = -1;
    /**
     * Fractions of the canvas width and height that draw multiplies by the canvas size to place
     * the background rectangle and the ProgressBar. Being static, they are shared by every
     * renderer.
     */
    protected static float leftRatio;
    protected static float topRatio;
    protected static float widthRatio;
    public static float heightRatio;

    /**
     * Layout values read by the draw helpers. Those of type Dimension are resolved against the
     * canvas on each frame, and the floats are passed unchanged to widget bounds.
     */
    protected static float rightInset;
    protected static float topInset;
    protected static float iconSize;
    protected static Dimension statusX;
    protected static float statusY;
    protected static float statusWidth;
    protected static float statusHeight;
    protected static float stateLeft;
    protected static float stateTop;
    protected static float stateHeight;
    protected static float titleTop;
    protected static Dimension startMargin;
    protected static Dimension stateWidth;
    protected static float progressX;
    protected static float progressY;
    protected static float titleRight;
    protected static float epgNextY;
    protected static float epgNextHeight;
    protected static float timeLabelY;
    protected static Dimension titleLeft;
    protected static float timeLabelHeight;
    protected static Dimension nextLeft;
    protected static float timeLabelWidth;
    protected static float iconY;
    protected static float titleHeight;
    protected static float iconHeight;
    protected static float iconWidth;
    protected static float progressLeft;
    protected static float progressRight;
    protected static float progressHeight;

    protected static Dimension nextPrefixX;
    protected static float nextPrefixY;
    protected static float nextPrefixWidth;
    protected static float nextPrefixHeight;

    protected static float slideDistance;
    protected static float slideRatio;
    protected static float epgPanelY;
    protected static float epgPanelHeight;
    protected static float barStyle;
    protected static float iconGap;
    protected static float dateY;
    protected static float dateHeight;
    protected static float dateRight;
    protected static Dimension dateWidth;
    /**
     * Canvas height divided by width, recomputed in draw. Multiplying iconSize by it turns the
     * square cover's height into a width fraction, e.g. 1080/1920 gives 0.5625.
     */
    protected float aspectRatio = 1.0f;
    private String playingText = null;
    private String pausedText = null;
    private String stoppedText = null;
    private String nextText = null;
    protected Bitmap bitmapHd = null;
    protected Bitmap bitmapSd = null;
    protected Bitmap bitmapUhd = null;
    protected Bitmap bitmapFhd = null;
    protected Bitmap bitmapLowRes = null;
    protected Bitmap bitmapMinRes = null;
    protected Bitmap bitmapAudio = null;
    protected Bitmap bitmapSubtitle = null;
    /**
     * The status label is rebuilt only when statusText differs from lastStatusText, so a label
     * keeps its state across frames while the text stays the same.
     */
    private String statusText = null;
    private String lastStatusText = null;
    /**
     * -1 means hidden, 0 means shown until changed, and a positive value means shown for that many
     * ms after lastShowTime.
     */
    protected int timeoutMillis = -1;
    private long lastShowTime = 0;
    /**
     * A value of 0 means no fade-in is running; setTimeout sets it when a hidden bar is opened.
     */
    private long fadeInStartTime = 0;
    /**
     * currentEpgItem and channelName are never both set after a setter call: each setter clears
     * the other source.
     */
    private Channel currentEpgItem = null;
    private EpgEntry lastEpgItem = null;
    private String channelName = null;
    private String lastEpgTitle = null;
    private String lastChannelName = null;
    private PlaybackController player = null;
    private TextLabel statusLabel = null;
    protected StateIcon stateIcon = null;
    private ImageWidget hdBadge = null;
    private ImageWidget resolutionBadge = null;
    private ImageWidget audioBadge = null;
    private ImageWidget subtitleBadge = null;
    protected TextLabel channelLabel = null;
    protected TextLabel epgTitleLabel = null;
    protected TextLabel epgNextLabel = null;
    protected TimelineBar timeline = null;
    protected TextLabel timeLabel = null;
    private TextLabel nextPrefixLabel = null;
    protected CoverImage cover = null;
    private ProgressBar progressBar = null;
    /**
     * Sum of the badge widths drawn so far in the current frame. Each drawIcon call gets the
     * running total so it can place its badge after the earlier ones, and drawNextEpgBar later
     * gets the full sum.
     */
    private float iconsWidth = 0;
    private float progressRatio = 0.0f;
    /**
     * -1 means no pending seek. Otherwise this is a 0..1 position built up by adjustSeekRatio and
     * shown by drawProgressBar instead of the played time.
     */
    private float seekRatio = -1;
    /**
     * Set when a channel arrives without a bitmap. drawCover grabs a video frame once 3000 ms have
     * passed and then resets this to 0.
     */
    private long coverLoadTime = 0;
    protected float animFactor = 1.0f;
    private Paint paint = new Paint();
    private RectF bounds = new RectF();
    private String startTimeText = null;
    private String endTimeText = null;
    private int epgState = EPG_UI_INVISIBLE;
    private long epgStartTime = 0;
    private ScrollWheel epgView = null;
    private SimpleDateFormat shortTimeFormat = null;
    protected SimpleDateFormat longTimeFormat = null;
    /**
     * Starts as the inverse of fullVersionUnlocked, and setShowOsd cannot change it once unlocked.
     * When true, isOsdVisible(true) reports the bar as hidden.
     */
    private boolean showOsd = !MainActivity.fullVersionUnlocked;
    protected int displayMode = 0;
    protected float clockWidth = 0;

    /**
     * Loads the localized playing, stopped, paused and next strings, then picks the 24-hour or
     * 12-hour time formats used for program times and the clock.
     */
    public OsdRenderer(PlaybackController playerController) {
        player = playerController;
        playingText = MainActivity.appContext.getString(R.string.osd_infobar_playing);
        stoppedText = MainActivity.appContext.getString(R.string.osd_infobar_stopped);
        pausedText = MainActivity.appContext.getString(R.string.osd_infobar_paused);
        nextText = MainActivity.appContext.getString(R.string.osd_infobar_next);
        if (PlayerOverlayView.is24HourClock) {
            shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
            longTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        } else {
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            // The AM/PM strings are replaced with lowercase ones, so "hh:mm a" gives text like
            // "09:05 pm". Locale.US keeps the digits ASCII.
            symbols.setAmPmStrings(new String[]{"am", "pm"});

            shortTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            shortTimeFormat.setDateFormatSymbols(symbols);

            longTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            longTimeFormat.setDateFormatSymbols(symbols);
        }
    }

    /**
     * Style 2 gives a bar height of 0.21 of the canvas, and any other style gives 0.25.
     * initProgressBar reads heightRatio only when it first creates the bar, so a later call does
     * not resize an existing ProgressBar.
     */
    public static void setBackgroundStyle(int style) {
        switch (style) {
            case 2:
                heightRatio = 0.21f;
                break;
            default:
                heightRatio = 0.25f;
        }
    }

    /**
     * Creates a square cover of side iconSize at rightInset and topInset. drawCover moves it to
     * the right edge in right-to-left layouts.
     */
    protected void createCover() {
        cover = new CoverImage(rightInset, topInset, iconSize, iconSize);
    }

    public void setProgressRatio(float ratio) {
        progressRatio = ratio;
    }

    /**
     * Maps the mode to a timeout: 2 gives 4000 ms, 0 gives 4000 ms or -1, 1 and 4 give 0 (stay
     * shown), 3 gives 8000 ms, and any other mode gives -1. The state icon receives -1 when the
     * mode hides the bar and 0 otherwise.
     */
    public void setDisplayMode(int mode, int flags) {
        int timeout;
        displayMode = mode;

        switch (mode) {
            case 2:
                timeout = 4000;
                break;
            case 0:
                // Flag bit 1 keeps mode 0 hidden (-1); flag bit 2 below skips applying the timeout
                // but still reports it to the state icon.
                timeout = (flags & 1) != 0 ? -1 : 4000;
                break;
            case 1:    // no break
            case 4:
                timeout = 0;
                break;
            case 3:
                // Mode 3 shortens the timeout to 2000 ms only when an EPG channel is set and its
                // url is null. With no channel set, it also gives 8000 ms.
                timeout = currentEpgItem != null ? (currentEpgItem.url == null ? 2000 : 8000) : 8000;
                break;
            default:
                timeout = -1;
        }

        if ((flags & 2) == 0) {
            setTimeout(timeout);
        }

        if (stateIcon != null) {
            stateIcon.setMode(mode, timeout == -1 ? -1 : 0);
        }
    }

    /**
     * Once 3000 ms have passed since coverLoadTime, a frame from the player is scaled so its
     * longer side equals the cover size. For example, 1920x1080 with size 200 gives 200x112,
     * because integer division drops the .5.
     */
    private void drawCover(Canvas canvas) {
        if (coverLoadTime != 0 && channelName != null) {
            long now = System.currentTimeMillis();
            if (now > coverLoadTime + 3000) {
                int size = Math.round(cover.getSizeForHeight(canvas.getHeight())[0]);
                try {
                    Bitmap bitmap = player.getFrameBitmap();
                    if (bitmap != null) {
                        int originalWidth = bitmap.getWidth(), originalHeight = bitmap.getHeight();
                        int width, height;
                        if (originalWidth > originalHeight) {
                            width = size;
                            height = size * originalHeight / originalWidth;
                        } else {
                            width = size * originalWidth / originalHeight;
                            height = size;
                        }

                        cover.setBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Exception", e);
                }

                // This is reset even when the grab threw or returned null, so only one attempt is
                // made per channel.
                coverLoadTime = 0;
            }
        }

        if (PlayerOverlayView.isRightToLeft) {
            // The cover is mirrored to the right edge: its left is 1 minus rightInset minus its
            // width, and that width is iconSize*aspectRatio.
            cover.setBounds(1 - rightInset - iconSize * aspectRatio, topInset, iconSize, iconSize);
        }

        cover.setAlpha(animFactor);
        cover.draw(canvas);
    }

    /**
     * Rebuilds the scrolling label only when the name changes, so scrolling continues across
     * frames. drawChannelRow gets the cover's measured right edge so it can lay the row out beside
     * the cover.
     */
    private void drawChannelName(Canvas canvas) {
        if (channelName == null)
            return;

        if (channelLabel == null || lastChannelName == null || !lastChannelName.equals(channelName)) {
            channelLabel = new TextLabel(channelName, ThemeLoader.infoBarFilename);
            channelLabel.setScrolling(true, 4000, 3000);
            if (PlayerOverlayView.isRightToLeft) {
                channelLabel.setAlignment(2);
            }
            lastChannelName = channelName;
        }

        drawChannelRow(canvas, cover != null ? cover.measure(canvas)[0] : 0);

        channelLabel.setAlpha(animFactor);
        channelLabel.draw(canvas);
    }

    /**
     * Runs only for EPG channels. It draws the current title, the "next" prefix and the next
     * title, then the details panel if toggleEpg opened it. When updateEpgState returns 0 (no
     * current program), nothing is drawn.
     */
    private void drawEpgInfo(Canvas canvas) {
        if (channelName != null || (currentEpgItem == null))
            return;

        int epgMode = updateEpgState();
        if (epgMode == 0)
            return;

        if (currentEpgItem.currentProgram.title != null) {
            // All three labels are rebuilt together when the current title changes. The next label
            // stays null when there is no next program.
            if (epgTitleLabel == null || !currentEpgItem.currentProgram.title.equals(lastEpgTitle)) {
                lastEpgTitle = currentEpgItem.currentProgram.title;
                epgTitleLabel = new TextLabel(currentEpgItem.currentProgram.title, ThemeLoader.infoBarEpgNow);
                epgTitleLabel.setScrolling(true, 4000, 3000);
                if (PlayerOverlayView.isRightToLeft) {
                    epgTitleLabel.setAlignment(2);
                }

                nextPrefixLabel = new TextLabel(nextText + ": ", ThemeLoader.infoBarEpgNextWord);
                if (PlayerOverlayView.isRightToLeft) {
                    nextPrefixLabel.setAlignment(2);
                }

                epgNextLabel = (currentEpgItem.nextProgram != null) ? new TextLabel(currentEpgItem.nextProgram.title, ThemeLoader.infoBarEpgNext) : null;
                if (epgNextLabel != null) {
                    epgNextLabel.setScrolling(true, 4000, 3000);
                    if (PlayerOverlayView.isRightToLeft) {
                        epgNextLabel.setAlignment(2);
                    }
                }
            }

            float coverRight = cover != null ? cover.measure(canvas)[0] : 0;
            drawEpgTitle(canvas, coverRight);

            epgTitleLabel.setAlpha(animFactor);
            epgTitleLabel.draw(canvas);

            if (PlayerOverlayView.isRightToLeft) {
                // In right-to-left layouts the prefix box is mirrored: 1 minus its right edge,
                // minus the cover width.
                nextPrefixLabel.setBounds(1 - (nextPrefixX.resolve(canvas) + nextPrefixWidth) - iconSize * aspectRatio, nextPrefixY, nextPrefixWidth, nextPrefixHeight);
            } else {
                nextPrefixLabel.setBounds(nextPrefixX.resolve(canvas), nextPrefixY, nextPrefixWidth, nextPrefixHeight);
                nextPrefixLabel.setOffsets(coverRight, 0, 0, 0);
            }

            nextPrefixLabel.setAlpha(animFactor);
            // draw returns the prefix's right edge, which drawNextEpgBar uses to place the next
            // title after it.
            float right = nextPrefixLabel.draw(canvas);

            if (epgNextLabel != null) {
                drawNextEpgBar(canvas, coverRight, iconsWidth, right);
                epgNextLabel.setAlpha(animFactor);
                epgNextLabel.draw(canvas);
            }
        }

        boolean hidePanel = false;
        float panelX = 0;
        // The panel needs epgState to be 0 or higher (opened by toggleEpg) and at least one of
        // category or description to be present.
        if (epgState < 0 || (currentEpgItem.currentProgram.category == null && currentEpgItem.currentProgram.description == null))
            return;

        // Mode 2 means the program just changed, so the panel is released and rebuilt below with
        // the new program's text.
        if (epgMode == 2 && epgView != null) {
            epgView.release();
            epgView = null;
        }

        if (epgView == null) {
            epgView = new ScrollWheel(null, 0, 0, 0, 0,
                    ThemeLoader.windowBg, 0, 0);
            epgView.setItemHeight(epgPanelHeight);
            TwoLineLabel item = new TwoLineLabel();
            item.strokeColor = 0;
            item.textStyle = ThemeLoader.windowItem;
            // Line spacing is the panel height minus the top and bottom padding and a further
            // 0.02, divided by 6.
            item.lineSpacing = (epgPanelHeight - (item.getPadding()[0] + item.getPadding()[2] + 0.02f)) / 6;
            String text = null;
            if (PlayerOverlayView.isRightToLeft) {
                // Each heading is placed in braces and wrapped in U+202B and U+202C embedding
                // marks, so it runs right to left ahead of the value. Category and description are
                // joined by a newline when both exist.
                if (currentEpgItem.currentProgram.category != null) {
                    text = "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202C" + currentEpgItem.currentProgram.category;
                }
                if (currentEpgItem.currentProgram.description != null) {
                    if (text == null) {
                        text = "";
                    } else {
                        text = text + "\n";
                    }
                    text = text + "\u202B{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202C" + currentEpgItem.currentProgram.description;
                }
            } else {
                if (currentEpgItem.currentProgram.category != null) {
                    text = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + currentEpgItem.currentProgram.category;
                }
                if (currentEpgItem.currentProgram.description != null) {
                    if (text == null) {
                        text = "";
                    } else {
                        text = text + "\n";
                    }
                    text = text + "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + currentEpgItem.currentProgram.description;
                }
            }

            item.labelText = text;

            ArrayList<TouchWidget> list = new ArrayList<>(1);
            list.add(item);

            epgView.setItems(list);
            epgView.startAutoScroll(0);
        }

        // When the bar is fully faded in, the panel slides over 250 ms from epgStartTime. In
        // left-to-right layouts panelX moves from 1 to slideRatio; for example, with slideRatio
        // 0.6 and progress 0.5, panelX is 1-0.5*0.4=0.8. Right-to-left layouts move it from
        // -slideDistance to 0. Sliding out runs the same path in reverse and calls hideEpg when
        // done. While the bar itself fades, the panel follows animFactor instead.
        if (animFactor == 1.0f) {
            final float duration = 250;
            float progress = (System.currentTimeMillis() - epgStartTime) / duration;
            if (progress < 0.0f) {
                progress = 0.0f;
            } else if (progress > 1.0f) {
                progress = 1.0f;
            }

            if (epgState == EPG_UI_VISIBLE) {
                panelX = PlayerOverlayView.isRightToLeft ? -slideDistance * (1 - progress) : 1 - (progress * (1 - slideRatio));
            } else {
                if (progress >= 1.0f) {
                    hidePanel = true;
                } else {
                    panelX = PlayerOverlayView.isRightToLeft ? -slideDistance * progress : 1 - (1 - progress) * (1 - slideRatio);
                }
            }
        } else {
            panelX = PlayerOverlayView.isRightToLeft ? -slideDistance * (1 - animFactor) : 1 - (animFactor * (1 - slideRatio));
        }

        if (!hidePanel) {
            epgView.setBounds(panelX, epgPanelY, slideDistance,
                    epgPanelHeight);
            epgView.draw(canvas);
        } else {
            hideEpg();
        }
    }

    /**
     * For a named channel the status is replaced on every frame with stopped, paused or playing,
     * according to the player. For an EPG channel it keeps the channel name that setEpgItem
     * stored.
     */
    private void drawStatus(Canvas canvas) {
        if (statusText == null)
            return;

        float leftOffset = 0;
        if (channelName != null) {
            if (!player.isPlaying()) {
                if (!stoppedText.equals(statusText)) {
                    statusText = stoppedText;
                }
            } else {
                 if (player.isPaused()) {
                     if (!pausedText.equals(statusText)) {
                         statusText = pausedText;
                     }
                 } else {
                     if (!playingText.equals(statusText)) {
                         statusText = playingText;
                     }
                 }
            }
        }

        if (!statusText.equals(lastStatusText)) {
            lastStatusText = statusText;
            statusLabel = new TextLabel(statusText, ThemeLoader.infoBarChannel, true);
            if (PlayerOverlayView.isRightToLeft) {
                statusLabel.setAlignment(2);
            }
        }

        if (cover != null) {
            leftOffset = cover.measure(canvas)[0];
        }

        if (PlayerOverlayView.isRightToLeft) {
            // In right-to-left layouts the box is anchored at 1-statusWidth and narrowed by
            // statusX and the cover width. In left-to-right layouts it is shifted right by the
            // cover's measured width instead.
            statusLabel.setBounds(1 - statusWidth, statusY, statusWidth - statusX.resolve(canvas) - iconSize * aspectRatio, statusHeight);
        } else {
            statusLabel.setBounds(statusX.resolve(canvas), statusY, statusWidth - statusX.resolve(canvas), statusHeight);
            statusLabel.setOffsets(leftOffset, 0, -leftOffset, 0);
        }
        statusLabel.setAlpha(animFactor);
        statusLabel.draw(canvas);
    }

    /**
     * Shows the badge only while hardware decoding is active. Each badge method returns the width
     * it used, or 0 when it drew nothing, and draw adds these into iconsWidth.
     */
    private float drawHdBadge(Canvas canvas) {
        if (!player.isHwDecodingActive()) {
            return 0;
        }

        hdBadge = updateImage(hdBadge, bitmapHd, false);
        return drawIcon(canvas, hdBadge, iconsWidth);
    }

    private float drawResolutionBadge(Canvas canvas) {
        // A source height of 0 shows no badge. For example, 1080 lines picks bitmapFhd, 720 picks
        // bitmapLowRes, and 480 picks bitmapMinRes, which has no fallback.
        int res = player.getSourceHeight();
        if (res == 0)
            return 0;

        Bitmap bitmap;
        // The height in lines picks the tier; each tier falls back to bitmapSd
        // when its own bitmap is absent.
        if (res >= 1200) {
            bitmap = (bitmapUhd != null) ? bitmapUhd : bitmapSd;
        } else if (res >= 900) {
            bitmap = (bitmapFhd != null) ? bitmapFhd : bitmapSd;
        } else if (res >= 650) {
            bitmap = (bitmapLowRes != null) ? bitmapLowRes : bitmapSd;
        } else {
            bitmap = bitmapMinRes;
        }

        resolutionBadge = updateImage(resolutionBadge, bitmap, true);
        return drawIcon(canvas, resolutionBadge, iconsWidth);
    }

    /**
     * Needs at least two audio tracks, because a single track offers no choice. The subtitle badge
     * below needs at least one track.
     */
    private float drawAudioBadge(Canvas canvas) {
        ArrayList<String> list = player.getAudioTrackNames();
        if (list == null || list.size() < 2)
            return 0;

        audioBadge = updateImage(audioBadge, bitmapAudio, false);
        return drawIcon(canvas, audioBadge, iconsWidth);
    }

    private float drawSubtitleBadge(Canvas canvas) {
        ArrayList<String> list = player.getSubtitleTrackNames();
        if (list == null || list.size() < 1)
            return 0;

        subtitleBadge = updateImage(subtitleBadge, bitmapSubtitle, false);
        return drawIcon(canvas, subtitleBadge, iconsWidth);
    }

    /**
     * Sets animFactor for this frame from fadeInStartTime, lastShowTime and timeoutMillis.
     */
    private void updateAnimation() {
        animFactor = 1.0f;
        long now = System.currentTimeMillis();

        if (fadeInStartTime != 0) {
            final float duration = 250;
            // The factor rises from 0 to 1 over 250 ms after fadeInStartTime, so the bar fades in.
            animFactor = (now - fadeInStartTime) / duration;
            if (animFactor < 0.0f) {
                animFactor = 0.0f;
            } else if (animFactor > 1.0f) {
                animFactor = 1;
            }
        } else {
            animFactor = 1.0f;
        }

        // The fade-out is checked only after the fade-in ends, and it covers the last 250 ms
        // before the timeout. For example, with a timeout of 4000 and 3900 ms elapsed, the factor
        // is (4000-3900)/250 = 0.4, and it reaches 0 at the timeout.
        if (animFactor == 1.0f && timeoutMillis > 0 && lastShowTime != 0) {
            if (now - lastShowTime > timeoutMillis - 250) {
                animFactor = -(float)(now - lastShowTime - timeoutMillis) / 250;
                if (animFactor < 0.0f) {
                    animFactor = 0.0f;
                } else if (animFactor > 1.0f) {
                    animFactor = 1.0f;
                }
            }
        }
    }

    // Returns 0 when there is no current program, 2 when it changed, 1 otherwise
    private int updateEpgState() {
        if (currentEpgItem != null) {
            if ((currentEpgItem.catchupStart != 0) && (player.isPlaying())) {
                // During archive playback the program is looked up at catchupStart plus the
                // player's time played, not the wall clock.
                currentEpgItem.updateProgramAt(currentEpgItem.catchupStart + player.getTimePlayed());
            } else {
                currentEpgItem.updateProgram();
            }
        }

        if (currentEpgItem == null || currentEpgItem.currentProgram == null) {
            startTimeText = endTimeText = null;
            lastEpgItem = null;
            return 0;
        }

        // The start and end texts are formatted only when the program object changes. A start or
        // end of 0 gives an empty string rather than a time.
        if (!currentEpgItem.currentProgram.equals(lastEpgItem)) {
            startTimeText = currentEpgItem.programStart == 0 ? "" : shortTimeFormat.format(currentEpgItem.programStart);
            endTimeText = currentEpgItem.programEnd == 0 ? "" : shortTimeFormat.format(currentEpgItem.programEnd);

            lastEpgItem = currentEpgItem.currentProgram;
            return 2;
        }

        return 1;
    }

    /**
     * Creates the bar once, using the layout ratios in effect at that moment.
     */
    public void initProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(leftRatio, topRatio, widthRatio, heightRatio, false);
        }
    }

    /**
     * When hidden, it only releases the EPG panel. Otherwise, on each frame it computes the aspect
     * ratio and fade, paints the background, timeline and clock, then the badges, then the cover,
     * status, state icon, EPG text and name. The badges come before the EPG text because
     * drawNextEpgBar reads the iconsWidth they add up.
     */
    public void draw(Canvas canvas) {
        if (!isOsdVisible(true)) {
            if (epgView != null) {
                hideEpg();
            }

            return;
        }

        aspectRatio = (float)canvas.getHeight() / canvas.getWidth();

        paint.setAntiAlias(true);

        updateAnimation();

        paint.setStyle(Paint.Style.FILL);
        ColorFill.applyColor(ThemeLoader.infoBarBg, animFactor, paint);

        // For example, on a 1920x1080 canvas with leftRatio 0, widthRatio 1, topRatio 0.75 and
        // heightRatio 0.25, the rectangle is (0,810)-(1920,1080).
        float left = canvas.getWidth() * leftRatio;
        float top = canvas.getHeight() * topRatio;
        float right = canvas.getWidth() * widthRatio + left;
        float bottom = canvas.getHeight() * heightRatio + top;
        bounds.set(left, top, right, bottom);

        canvas.drawRect(bounds, paint);

        if (progressBar != null)
            progressBar.drawBar(canvas, animFactor);

        // A touch that went down inside the bar is flagged as pressed in the shared touch state.
        if (bounds.contains(TouchInputState.getDownX(), TouchInputState.getDownY())) {
            TouchInputState.setPressed(true);
        }

        if (PlayerOverlayView.isRightToLeft) {
            drawProgressBar(canvas, progressX, progressY,
                    progressRight - progressLeft - iconSize * aspectRatio,
                    progressHeight, false, animFactor);
        } else {
            // In left-to-right layouts the timeline starts after the cover, whose width is
            // iconSize*aspectRatio. In right-to-left layouts it keeps progressX and loses that
            // width from its length.
            float barX = progressLeft + iconSize * aspectRatio;
            drawProgressBar(canvas, barX, progressY, progressRight - barX,
                    progressHeight, false, animFactor);
        }

        drawClock(canvas);

        // The order of these calls sets the order of the badges, because each one is placed after
        // the widths already added.
        iconsWidth = 0;
        iconsWidth += drawHdBadge(canvas);
        iconsWidth += drawResolutionBadge(canvas);
        iconsWidth += drawAudioBadge(canvas);
        iconsWidth += drawSubtitleBadge(canvas);

        drawCover(canvas);
        drawStatus(canvas);
        drawStateIcon(canvas);
        drawEpgInfo(canvas);
        drawChannelName(canvas);
    }

    /**
     * Hooks for subclasses. drawIcon returns the width it used, so the badge layout can accumulate
     * it.
     */
    protected abstract float drawIcon(Canvas canvas, ImageWidget icon, float iconsWidth);
    protected abstract void drawEpgTitle(Canvas canvas, float coverRight);
    protected abstract void drawStateIcon(Canvas canvas);
    protected abstract void drawClock(Canvas canvas);
    protected abstract ImageWidget updateImage(ImageWidget image, Bitmap bitmap, boolean widthBased);
    protected abstract void drawChannelRow(Canvas canvas, float coverRight);
    protected abstract void drawNextEpgBar(Canvas canvas, float coverRight, float iconsWidth, float right);

    /**
     * Draws nothing when no source is set, or when a named channel is not playing. The timeline
     * type is chosen from ThemeLoader.model on first use and kept afterwards.
     */
    public void drawProgressBar(Canvas canvas, float x, float y, float w, float h, boolean drawEpg, float alpha) {
        if (((channelName == null) && (currentEpgItem == null)) || ((channelName != null) && (!player.isPlaying()))) {
            return;
        }

        if (timeline == null) {
            timeline = (ThemeLoader.model == 2) ? new FlatTimeline() : new StandardTimeline();
        }

        timeline.setBounds(x, y, w, h);
        timeline.setStyle(barStyle);

        boolean seek = false;
        // Named channels always follow the player's seekability. EPG channels do so only when no
        // program time is known, or when drawEpg is set and there is no current program; otherwise
        // the bar spans the program times.
        if (channelName != null || (drawEpg && updateEpgState() == 0) || startTimeText == null) {
            seek = player.isSeekable();
        }

        // A negative fraction keeps the previous progressRatio. The value -2 also makes the
        // unknown end below -1 instead of 0.
        float speed = player.getPlayedFraction();
        if (speed >= 0) {
            progressRatio = speed;
        }

        timeline.setProgress(progressRatio, currentEpgItem != null && startTimeText != null);

        if (seek) {
            // A pending seek is shown on a 0..1000 scale; for example, seekRatio 0.25 puts the
            // marker at 250. Without one, the range is the player's length and played time,
            // labeled by updateTimeLabels.
            if (seekRatio >= 0) {
                timeline.setRange(0, 1000, Math.round(1000 * seekRatio));
            } else {
                updateTimeLabels();
                timeline.setRange(0, player.getLength(), player.getTimePlayed());
            }
        } else if (currentEpgItem != null) {
            timeline.setStartText(startTimeText);
            timeline.setEndText(endTimeText);
            // The range spans the program. If programEnd is 0, the end is -1 when the fraction is
            // -2 and 0 otherwise. The marker is catchupStart plus time played during archive
            // playback, and -1 otherwise.
            timeline.setRange(currentEpgItem.programStart, currentEpgItem.programEnd == 0 ? speed == -2.0f ? -1 : 0 : currentEpgItem.programEnd,
                    (currentEpgItem.catchupStart != 0) && player.isPlaying() ? currentEpgItem.catchupStart + player.getTimePlayed() : -1);
        } else {
            timeline.setStartText(null);
            timeline.setEndText(null);
            timeline.setRange(0, speed == -2.0f ? -1 : 0, -1);
        }

        int fgColor = 0;
        if (currentEpgItem != null) {
            // Archive playback gets the shifted foreground color; otherwise 0 is passed.
            if ((currentEpgItem.catchupStart != 0)) {
                fgColor = ThemeLoader.timelineLineShiftedFg;
            }
        }
        timeline.setForegroundColor(fgColor);

        timeline.setAlpha(alpha);

        // A positive return is taken as a picked position. For seekable media it goes to
        // seekToPercent. For archive playback it is a percentage of the program: a 3600000 ms
        // program with a ratio of 25 gives programStart + 900000.
        float ratio = timeline.draw(canvas);
        if (ratio > 0) {
            if (seek) {
                player.seekToPercent(ratio, true);
            } else {
                if (currentEpgItem != null && currentEpgItem.catchupStart != 0 && currentEpgItem.programStart != 0
                        && currentEpgItem.programEnd > currentEpgItem.programStart && player.isPlaying() && player.getFrameCount() == 1) {
                    // The new archive URL is queued only when the player still holds this channel
                    // and is prepared. If setting the timed URL fails, the channel's URL is reset
                    // before queuing.
                    if (currentEpgItem.isSameChannel(player.getMediaItem()) && player.isPrepared()) {
                        long ts = currentEpgItem.programStart + Math.round((currentEpgItem.programEnd - currentEpgItem.programStart) * ratio / 100);
                        if (!StreamResolver.setStreamUrl(currentEpgItem, 0, ts, currentEpgItem.catchupEnd))
                            StreamResolver.resetStreamUrl(currentEpgItem);

                        player.queueMedia(currentEpgItem);
                    }
                }
            }
        }
    }

    /**
     * Clears the named channel by calling setChannel(null, null). That call does not call back
     * here, because setChannel only clears the EPG item for a non-null name. The cover loads the
     * logo from the download directory when there is one, and coverLoadTime is set to 0 so no
     * frame is grabbed.
     */
    public void setEpgItem(Channel item) {
        currentEpgItem = item;
        progressRatio = 0.0f;
        seekRatio = -1.0f;
        hideEpg();

        if (item != null) {
            setChannel(null, null);
            statusText = item.name;

            String cacheDir = FileDownloader.getDownloadDir();
            if (item.logoFileName != null && cacheDir != null && cacheDir.length() > 0) {
                cover.loadImage(cacheDir + File.separator + item.logoFileName, statusText);
            } else {
                cover.loadImage(null, statusText);
            }
            coverLoadTime = 0;
        }
    }

    /**
     * Stores the name without its path. For example, "media/clips/a.mp4" or "c:\\x\\a.mp4" becomes
     * "a.mp4", while a name ending in a separator is kept whole. With no bitmap, drawCover grabs a
     * video frame 3000 ms later.
     */
    public void setChannel(String channelName, Bitmap bitmap) {
        this.channelName = channelName;
        progressRatio = 0.0f;
        seekRatio = -1.0f;
        hideEpg();

        if (this.channelName != null) {
            setEpgItem(null);

            int index1 = this.channelName.lastIndexOf('/');
            int index2 = this.channelName.lastIndexOf('\\');
            int index = Math.max(index1, index2);
            if (index != -1 && index < this.channelName.length() - 1) {
                this.channelName = this.channelName.substring(index + 1);
            }

            statusText = playingText;
            coverLoadTime = (bitmap == null) ? System.currentTimeMillis() : 0;
            cover.setImagePath(null);
            if (bitmap != null) {
                cover.setBitmap(bitmap);
            }
        }
    }

    /**
     * Only for a live EPG channel (url set, no catchup). It switches to the first list entry for
     * the same channel, which also resets progress and hides the panel through setEpgItem.
     */
    public void selectEpgItem(ArrayList<Channel> list) {
        if ((currentEpgItem == null) || (currentEpgItem.url == null)
                || (currentEpgItem.catchupStart != 0) || (list == null)) {
            return;
        }

        for (int i = 0; i < list.size(); ++i) {
            if (currentEpgItem.isSameChannel(list.get(i))) {
                setEpgItem(list.get(i));
                break;
            }
        }
    }

    public void setShowOsd(boolean value) {
        // Once the full version is unlocked, showOsd keeps the value it has and this call has no
        // effect.
        if (MainActivity.fullVersionUnlocked)
            return;

        showOsd = value;
    }

    public float getAnimFactor() {
        return animFactor;
    }

    /**
     * Only for named channels. For example, with a length of 600000 and 150000 played, the ratio
     * starts at 0.25, and adding 0.1 gives 0.35.
     */
    public void adjustSeekRatio(float ratio) {
        if (channelName == null)
            return;

        if (seekRatio < 0) {
            long length = player.getLength();
            if (length <= 0)
                return;

            long timePlayed = player.getTimePlayed();
            // The first adjustment starts from timePlayed / length; the sum is then clamped to [0,
            // 1], and a length of 0 or less leaves seekRatio at -1.
            seekRatio = (float) timePlayed / length;
        }

        seekRatio += ratio;
        if (seekRatio > 1.0f) {
            seekRatio = 1.0f;
        } else if (seekRatio < 0.0f) {
            seekRatio = 0.0f;
        }
    }

    public void setTimeout(int millis) {
        long now = System.currentTimeMillis();

        // Opening a hidden OSD starts the 250 ms fade-in; setting -1 while it is visible clears
        // fadeInStartTime so a later reopen starts a new fade.
        if (!isOsdVisible(false)) {
            fadeInStartTime = now;
        } else if (millis == -1) {
            fadeInStartTime = 0;
        }

        // Every call restarts the timer, so calling again with the same timeout keeps the bar up
        // for the full period again.
        lastShowTime = now;
        timeoutMillis = millis;
    }

    /**
     * -1 is never visible and 0 is always visible. A positive value is visible until that many ms
     * after lastShowTime. With ignorePrefs true, a true showOsd makes the result false.
     */
    public boolean isOsdVisible(boolean ignorePrefs) {
        return !(ignorePrefs && showOsd) && (timeoutMillis != -1)
                && ((timeoutMillis == 0) || (System.currentTimeMillis() - lastShowTime < timeoutMillis));
    }

    public int getTimeout() {
        return timeoutMillis;
    }

    /**
     * Negative lengths and times are clamped to 0 before formatting. Nothing is set while the
     * timeline has not been created.
     */
    private void updateTimeLabels() {
        long v = player.getLength();
        if (v < 0) {
            v = 0;
        }

        // Milliseconds are converted to h:m:s; e.g. 3725000 ms gives 01:02:05. Here the length
        // goes into the end text and the time played into the start text.
        v /= 1000;
        long h = v / 3600;
        v -= h * 3600;
        long m = v / 60;
        long s = v % 60;

        String timeText = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        if (timeline != null) {
            timeline.setEndText(timeText);
        }

        v = player.getTimePlayed() / 1000;
        if (v < 0) {
            v = 0;
        }

        h = v / 3600;
        v -= h * 3600;
        m = v / 60;
        s = v % 60;
        timeText = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        if (timeline != null) {
            timeline.setStartText(timeText);
        }
    }

    /**
     * A visible bar gets a 250 ms timeout, which updateAnimation turns straight into its fade-out.
     * A hidden bar is opened with no timeout and fades in.
     */
    public void showOsdBriefly() {
        setTimeout(isOsdVisible(false) ? 250 : 0);
    }

    /**
     * While the bar is visible, a fully shown panel starts sliding out (state 250). Any other
     * state, including a panel that is already sliding out, switches to sliding in. Each toggle
     * restarts the 250 ms slide.
     */
    public void toggleEpg() {
        if (!isOsdVisible(true)) {
            hideEpg();
        } else {
            epgState = epgState != EPG_UI_VISIBLE ? EPG_UI_VISIBLE : 250;
            epgStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Releases the panel so drawEpgInfo builds a new one the next time it is opened.
     */
    public void hideEpg() {
        if (epgView != null) {
            epgView.release();
            epgView = null;
        }

        epgState = EPG_UI_INVISIBLE;
        epgStartTime = 0;
    }

    /**
     * Returns drawProgressBar to showing the player's own position.
     */
    public void resetSeekRatio() {
        seekRatio = -1;
    }

    public float getSeekRatio() {
        return seekRatio;
    }

    public int getDisplayMode() {
        return displayMode;
    }
}
