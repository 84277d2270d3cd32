/*
 * Lays out the bottom info bar across the full width. The constructor sets the base renderer's
 * layout fractions and loads the status icons from theme image files. The overridden hooks
 * position the clock, channel label, EPG title, next EPG label, state icon and icon row. The clock
 * and state icon get their bounds again every frame from resolved dimensions, and drawClock leaves
 * clockWidth for drawNextEpgBar to read. drawIcon pushes each icon past the flat timeline's edge
 * width and past the icons already placed. Layouts are mirrored when
 * PlayerOverlayView.isRightToLeft is set.
 */
package com.valsano.perfectplayer.overlay.infobar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.draw.Dimension;
import com.valsano.perfectplayer.draw.ImageWidget;
import com.valsano.perfectplayer.draw.TextLabel;
import com.valsano.perfectplayer.draw.timeline.FlatTimeline;
import com.valsano.perfectplayer.overlay.OsdRenderer;
import com.valsano.perfectplayer.overlay.StateIcon;

import java.util.Date;

public class InfoBar extends OsdRenderer {

	/**
	 * Static, so all InfoBar instances share it, and each constructor call replaces it with a new
	 * Dimension.
	 */
	private static Dimension iconSpacing;
    /**
     * Second-aligned time of the last clock text refresh; 0 until drawClock first runs.
     */
    private long lastClockTick = 0;

    public InfoBar(PlaybackController controller) {
        super(controller);
        this.leftRatio = 0;
        this.topRatio = 1 - InfoBar.heightRatio;
        this.widthRatio = 1;
        InfoBar.iconSpacing = new Dimension(0.01f, 3);
        this.startMargin = new Dimension(0.01f, 3);
        this.rightInset = 0;
        this.topInset = 1 - InfoBar.heightRatio;
        this.iconSize = InfoBar.heightRatio;
        this.statusX = new Dimension(0.01f, 3);
        this.statusY = 0.855f;
        this.statusHeight = 0.045f;
        this.statusWidth = 0.70f;
        this.stateLeft = 0.95f;
        this.stateTop = 0.91f;
        this.stateHeight = 0.04f;
        this.stateWidth = new Dimension(0.04f, 3);
        this.titleLeft = new Dimension(0.01f, 3);
        this.titleTop = 0.90f;
        this.titleHeight = 0.05f;
        this.titleRight = 0.95f;
        this.progressLeft = 0;
        // The progress row starts at the top of the bar and, with progressLeft 0 and progressRight
        // 1, spans the whole width.
        this.progressY = 1 - InfoBar.heightRatio;
        this.progressHeight = 0.06375f;
        this.progressRight = 1;
        this.barStyle = 0.045f;
        this.progressX = 0;
        this.nextPrefixX = new Dimension(0.01f, 3);
        this.nextPrefixY = 0.95f;
        this.nextPrefixHeight = 0.045f;
        this.nextPrefixWidth = 0.1f;
        this.epgNextY = 0.95f;
        this.epgNextHeight = 0.045f;
        this.nextLeft = new Dimension(0.01f, 3);
        this.timeLabelY = 0.95f;
        this.timeLabelHeight = 0.045f;
        this.timeLabelWidth = 0.12f;
        // Icons sit in the timeline row beside its texts, below its line: lowered by the row height
        // less the text height (barStyle).
        this.iconY = 1 - InfoBar.heightRatio + (this.progressHeight - this.barStyle);
        this.iconHeight = 0.04f;
        this.iconWidth = 0.08f;
        this.iconGap = 0.01f;
        this.dateWidth = new Dimension(0.01f, 3);
        this.dateY = 0.9f;
        this.dateHeight = 0.05f;
        this.dateRight = 0.93f;
        // Both sizes grow with the UI size level: level 10 gives a slide distance of 0.55,
        // slideRatio 0.45 and a panel height of 0.40.
        this.slideDistance = (PlayerOverlayView.uiSizeLevel * 1.5f + 40.0f) / 100.0f;
        this.slideRatio = 1 - this.slideDistance;
        this.epgPanelHeight = (PlayerOverlayView.uiSizeLevel * 1.5f + 25.0f) / 100.0f;
        this.epgPanelY = 0.975f - InfoBar.heightRatio - this.epgPanelHeight;
        this.bitmapHd = ThemeLoader.loadThemeBitmap("infobar_hw.png");
        this.bitmapUhd = ThemeLoader.loadThemeBitmap("infobar_uhd.png");
        this.bitmapFhd = ThemeLoader.loadThemeBitmap("infobar_1080.png");
        this.bitmapLowRes = ThemeLoader.loadThemeBitmap("infobar_720.png");
        this.bitmapSd = ThemeLoader.loadThemeBitmap("infobar_hd.png");
        this.bitmapMinRes = ThemeLoader.loadThemeBitmap("infobar_sd.png");
        this.bitmapAudio = ThemeLoader.loadThemeBitmap("infobar_audio_tracks.png");
        this.bitmapSubtitle = ThemeLoader.loadThemeBitmap("infobar_subtitles.png");
        // createCover must run before its padding is set; zero padding leaves the cover filling
        // its box.
        this.createCover();
        this.cover.setPadding(new float[] { 0, 0, 0, 0 });
    }

    @Override
    protected float drawIcon(Canvas canvas, ImageWidget box, float realWidth) {
        float boxWidth;
        box.setAlpha(this.animFactor);
        box.layout(canvas);

        // Shift the box past the info bar's edge width and the boxes already placed
        RectF bounds = box.getDestRect();
        // Stays 0 unless the timeline is a FlatTimeline. Right-to-left uses its left width and
        // otherwise its right width, the end where updateImage anchors the icons.
        float edgeWidth = 0;
        if (PlayerOverlayView.isRightToLeft) {
            if (this.timeline instanceof FlatTimeline) edgeWidth = ((FlatTimeline) this.timeline).getLeftWidth();
        } else {
            if (this.timeline instanceof FlatTimeline) edgeWidth = ((FlatTimeline) this.timeline).getRightWidth();
        }
        // Both edges move by the same amount, so the box keeps its width. Example: a 1080-pixel
        // canvas with iconGap 0.01 gives 10.8 px; with edgeWidth 150 and realWidth 60, a
        // left-to-right box moves 220.8 px left.
        bounds.set(
                (PlayerOverlayView.isRightToLeft ? bounds.left + (canvas.getHeight() * this.iconGap + edgeWidth + realWidth) : bounds.left - (canvas.getHeight() * this.iconGap + edgeWidth + realWidth)),
                bounds.top,
                (PlayerOverlayView.isRightToLeft ? bounds.right + (edgeWidth + canvas.getHeight() * this.iconGap + realWidth) : bounds.right - (edgeWidth + canvas.getHeight() * this.iconGap + realWidth)),
                bounds.bottom);
        // The returned width adds 0.4 percent of the canvas height to the box's own width, which
        // is 4.32 px on a 1080-pixel canvas.
        boxWidth = bounds.width() + canvas.getHeight() * 0.4f / 100.0f;

        box.drawInto(canvas, null, bounds);
        return boxWidth;
    }

    @Override
    protected ImageWidget updateImage(ImageWidget widget, Bitmap icon, boolean rebuilt) {
        // Built once at the row's right end, or at progressX when right-to-left, with its own
        // padding. An existing widget takes the new bitmap only when rebuilt is set.
        if (widget == null) {
            if (PlayerOverlayView.isRightToLeft) {
                widget = new ImageWidget(this.progressX, this.iconY, this.iconWidth, this.iconHeight, true);
                widget.setAlignX(0);
            } else {
                widget = new ImageWidget(this.progressRight - this.iconWidth, this.iconY, this.iconWidth, this.iconHeight, true);
                widget.setAlignX(2);
            }
            widget.setPadding(new float[] { 0.004f, 0.002f, 0, 0.002f });
            widget.setScaleByHeight(false);
        } else if (!rebuilt) return widget;

        widget.setBitmap(icon);
        return widget;
    }

    @Override
    protected void drawChannelRow(Canvas canvas, float coverRight) {
        if (PlayerOverlayView.isRightToLeft) {
            // Right-to-left, the label starts after the state icon slot and one spacing, and its
            // width leaves room for an iconSize icon scaled by aspectRatio plus another spacing.
            float posX = this.startMargin.resolve(canvas) + this.stateWidth.resolve(canvas) + InfoBar.iconSpacing.resolve(canvas);
            this.channelLabel.setBounds(posX,
                    this.dateY,
                    1 - posX - this.iconSize * this.aspectRatio - InfoBar.iconSpacing.resolve(canvas),
                    this.dateHeight);
            return;
        }
        // Left-to-right, the width leaves room at the right for stateWidth and two spacings.
        this.channelLabel.setBounds(this.dateWidth.resolve(canvas), this.dateY, 1 - this.dateWidth.resolve(canvas) - this.stateWidth.resolve(canvas) - 2 * InfoBar.iconSpacing.resolve(canvas), this.dateHeight);
        this.channelLabel.setOffsets(coverRight, 0, -coverRight, 0);
    }

    @Override
    protected void drawNextEpgBar(Canvas canvas, float xOffset, float width, float baseX) {
        if (PlayerOverlayView.isRightToLeft) {
            this.epgNextLabel.setBounds(this.startMargin.resolve(canvas) + this.nextLeft.resolve(canvas),
                    this.epgNextY,
					1 - this.startMargin.resolve(canvas) - this.nextLeft.resolve(canvas) - this.nextPrefixX.resolve(canvas),
                    this.epgNextHeight);
            // Right-to-left, the first offset clears the clock, and the far side gives up xOffset
            // and baseX as well as the clock.
            this.epgNextLabel.setOffsets(this.clockWidth, 0, -(xOffset + baseX + this.clockWidth), 0);
        } else {
            this.epgNextLabel.setBounds(this.nextPrefixX.resolve(canvas),
                    this.epgNextY,
                    1 - this.nextLeft.resolve(canvas) - this.nextPrefixX.resolve(canvas) - InfoBar.iconSpacing.resolve(canvas),
                    this.epgNextHeight);
            // Left-to-right, the label starts xOffset plus baseX in and ends clockWidth further
            // short: xOffset 100, baseX 10 and clockWidth 120 give offsets 110 and -230.
            this.epgNextLabel.setOffsets(xOffset + baseX, 0, -(this.clockWidth + xOffset + baseX), 0);
        }
    }

    @Override
    protected void drawClock(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Refreshes when more than a second has passed, or when the time has gone back before the
        // last tick. A refresh at 12,345 ms stores 12,000, so the next one comes once more than
        // 13,000 ms is reached.
        if (this.lastClockTick == 0 || now < this.lastClockTick || now - this.lastClockTick > 1000) {
            this.lastClockTick = (now / 1000) * 1000;
            String timeText = this.longTimeFormat.format(new Date(now));
            // Created once; later refreshes change only the text.
            if (this.timeLabel == null) {
                this.timeLabel = new TextLabel(timeText, ThemeLoader.infoBarNowDate);
                this.timeLabel.setAlignment(PlayerOverlayView.isRightToLeft ? 0 : 2);
            }
            this.timeLabel.setText(timeText, ThemeLoader.infoBarNowDate);
        }
        // Bounds are set every frame, so changes in the resolved dimensions take effect at once.
        if (PlayerOverlayView.isRightToLeft) {
            this.timeLabel.setBounds(this.startMargin.resolve(canvas), this.timeLabelY, this.timeLabelWidth, this.timeLabelHeight);
        } else {
            // Left-to-right, the clock's right edge sits one spacing in from progressRight.
            this.timeLabel.setBounds(this.progressRight - this.timeLabelWidth - InfoBar.iconSpacing.resolve(canvas), this.timeLabelY, this.timeLabelWidth, this.timeLabelHeight);
        }
        this.timeLabel.setAlpha(this.animFactor);
        // The measured width is kept for drawNextEpgBar, which offsets the next EPG label by it.
        this.clockWidth = this.timeLabel.draw(canvas);
    }

    @Override
    protected void drawEpgTitle(Canvas canvas, float textWidth) {
        if (PlayerOverlayView.isRightToLeft) {
            // Right-to-left, the title starts after the state icon slot and one spacing, and
            // leaves room for an iconSize icon scaled by aspectRatio.
            float posX = this.startMargin.resolve(canvas) + this.stateWidth.resolve(canvas) + InfoBar.iconSpacing.resolve(canvas);
            this.epgTitleLabel.setBounds(posX,
                    this.titleTop,
                    1 - posX - this.iconSize * this.aspectRatio - InfoBar.iconSpacing.resolve(canvas),
                    this.titleHeight);
            return;
        }
        // Left-to-right, the width leaves room for stateWidth and two spacings, and the offsets
        // shift the title by textWidth.
        this.epgTitleLabel.setBounds(this.titleLeft.resolve(canvas), this.titleTop,  1 - this.titleLeft.resolve(canvas) - this.stateWidth.resolve(canvas) - 2 * InfoBar.iconSpacing.resolve(canvas), this.titleHeight);
        this.epgTitleLabel.setOffsets(textWidth, 0, -textWidth, 0);
    }

    @Override
    protected void drawStateIcon(Canvas canvas) {
        // Created once with empty bounds and given displayMode and timeoutMillis only at that
        // point; its real bounds are set below on every frame.
        if (this.stateIcon == null) {
            if (PlayerOverlayView.isRightToLeft) {
                this.stateIcon = new StateIcon(0, 0, 0, 0, false);
                this.stateIcon.setAlignX(0);
            } else {
                this.stateIcon = new StateIcon(0, 0, 0, 0, false);
            }
            this.stateIcon.setMode(this.displayMode, this.timeoutMillis);
        }
        // The icon is stateHeight tall and stateHeight times aspectRatio wide. It sits at
        // startMargin when right-to-left, and otherwise one spacing in from the right edge.
        if (PlayerOverlayView.isRightToLeft) {
            this.stateIcon.setBounds(this.startMargin.resolve(canvas), this.stateTop, this.stateHeight * this.aspectRatio, this.stateHeight);
        } else {
            this.stateIcon.setBounds(1 - this.stateHeight * this.aspectRatio - InfoBar.iconSpacing.resolve(canvas), this.stateTop, this.stateHeight * this.aspectRatio, this.stateHeight);
        }
        this.stateIcon.setAlpha(this.animFactor);
        this.stateIcon.drawDefault(canvas);
    }
}
