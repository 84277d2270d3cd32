/*
 * Lays out an on-screen bar built around a clock. The constructor fills the base renderer's layout
 * fractions and takes its status icons from theme icon ids. The overridden hooks place the clock,
 * title, channel label, next EPG label, state icon and icon row. drawClock stores the clock's
 * measured width in clockWidth each frame; drawIcon and drawNextEpgBar read it to keep their
 * content clear of the clock, so the clock must be drawn earlier in the same frame. Each hook
 * mirrors its layout when PlayerOverlayView.isRightToLeft is set.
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
import com.valsano.perfectplayer.overlay.OsdRenderer;
import com.valsano.perfectplayer.overlay.StateIcon;

import java.util.Date;

public class ClockBar extends OsdRenderer {

    /**
     * Second-aligned time of the last clock text refresh; 0 until drawClock first runs.
     */
    private long lastClockTick = 0;

    public ClockBar(PlaybackController controller) {
        super(controller);
        this.leftRatio = 0;
        this.topRatio = 1 - ClockBar.heightRatio;
        this.widthRatio = 1;
        this.startMargin = new Dimension(0.05f);
        this.rightInset = 0.05f;
        this.topInset = 0.775f;
        this.iconSize = 0.2f;
        this.statusX = new Dimension(0.07f);
        this.statusY = 0.79f;
        this.statusHeight = 0.04f;
        this.statusWidth = 0.60f;
        this.stateLeft = 0.90f;
        this.stateTop = 0.79f;
        this.stateHeight = 0.04f;
        this.stateWidth = new Dimension(0.05f);
        this.titleLeft = new Dimension(0.07f);
        this.titleTop = 0.83f;
        this.titleHeight = 0.055f;
        this.titleRight = 0.95f;
        this.progressLeft = 0.07f;
        this.progressY = 0.885f;
        this.progressHeight = 0.04f;
        this.progressRight = 0.95f;
        this.barStyle = 0.04f;
        this.progressX = 0.05f;
        this.nextPrefixX = new Dimension(0.07f);
        this.nextPrefixY = 0.925f;
        this.nextPrefixHeight = 0.04f;
        this.nextPrefixWidth = 0.1f;
        this.epgNextY = 0.925f;
        this.epgNextHeight = 0.04f;
        this.nextLeft = new Dimension(0.05f);
        this.timeLabelY = 0.925f;
        this.timeLabelHeight = 0.04f;
        this.timeLabelWidth = 0.12f;
        this.iconY = 0.925f;
        this.iconHeight = 0.04f;
        this.iconWidth = 0.08f;
        this.iconGap = 0.015f;
        this.dateWidth = new Dimension(0.07f);
        this.dateY = 0.83f;
        this.dateHeight = 0.055f;
        this.dateRight = 0.95f;
        // Both sizes grow with the UI size level: level 10 gives a slide distance of 0.55 with
        // slideRatio 0.45, and an EPG panel height of 0.40 at y fraction 0.975 - heightRatio -
        // 0.40.
        this.slideDistance = (PlayerOverlayView.uiSizeLevel * 1.5f + 40.0f) / 100.0f;
        this.slideRatio = 1 - this.slideDistance;
        this.epgPanelHeight = (PlayerOverlayView.uiSizeLevel * 1.5f + 25.0f) / 100.0f;
        this.epgPanelY = 0.975f - ClockBar.heightRatio - this.epgPanelHeight;
        this.bitmapHd = ThemeLoader.getIcon(1001);
        this.bitmapUhd = ThemeLoader.getIcon(1002);
        this.bitmapFhd = ThemeLoader.getIcon(1003);
        this.bitmapLowRes = ThemeLoader.getIcon(1004);
        this.bitmapSd = ThemeLoader.getIcon(1005);
        this.bitmapMinRes = ThemeLoader.getIcon(1006);
        this.bitmapAudio = ThemeLoader.getIcon(1007);
        this.bitmapSubtitle = ThemeLoader.getIcon(1008);
        // The cover has to exist before its padding is set on the next line.
        this.createCover();
        this.cover.setPadding(new float[] { 0.0025f, 0.0025f, 0.0025f, 0.0025f });
    }

    @Override
    protected float drawIcon(Canvas canvas, ImageWidget box, float realWidth) {
        float boxWidth;
        box.setAlpha(this.animFactor);
        box.layout(canvas);

        // Shift the box past the clock and the boxes already placed
        RectF bounds = box.getDestRect();
        // clockWidth is the clock label's measured width, so boxes line up beside the clock;
        // realWidth is the total width of boxes already placed, so each new box goes past them.
        bounds.set(
                (PlayerOverlayView.isRightToLeft ? bounds.left + (this.clockWidth + canvas.getHeight() * this.iconGap + realWidth) : bounds.left - (this.clockWidth + canvas.getHeight() * this.iconGap + realWidth)),
                bounds.top,
                (PlayerOverlayView.isRightToLeft ? bounds.right + (this.clockWidth + canvas.getHeight() * this.iconGap + realWidth) : bounds.right - (this.clockWidth + canvas.getHeight() * this.iconGap + realWidth)),
                bounds.bottom);
        // Both edges move by the same amount, so the returned width is the box's own laid-out
        // width. Example: with clockWidth 120, a 1080-pixel-tall canvas with iconGap 0.015 (16.2
        // px) and realWidth 80, a left-to-right box moves 216.2 px left.
        boxWidth = bounds.width();

        box.drawInto(canvas, null, bounds);
        return boxWidth;
    }

    @Override
    protected ImageWidget updateImage(ImageWidget widget, Bitmap icon, boolean rebuilt) {
        // The widget is built once, anchored at the right end of the progress row, or at progressX
        // when right-to-left. An existing widget takes the new bitmap only when rebuilt is set.
        if (widget == null) {
            if (PlayerOverlayView.isRightToLeft) {
                widget = new ImageWidget(this.progressX, this.iconY, this.iconWidth, this.iconHeight, true);
                widget.setAlignX(0);
            } else {
                widget = new ImageWidget(this.progressRight - this.iconWidth, this.iconY, this.iconWidth, this.iconHeight, true);
                widget.setAlignX(2);
            }
            widget.setScaleByHeight(false);
        } else if (!rebuilt) return widget;

        widget.setBitmap(icon);
        return widget;
    }

    @Override
    protected void drawChannelRow(Canvas canvas, float coverRight) {
        // Right-to-left, the label stops short of room for an iconSize icon scaled by aspectRatio,
        // and no offsets are applied.
        if (PlayerOverlayView.isRightToLeft) {
            this.channelLabel.setBounds(this.startMargin.resolve(canvas),
                    this.dateY,
                    this.dateRight - this.dateWidth.resolve(canvas) - this.iconSize * this.aspectRatio,
                    this.dateHeight);
            return;
        }
        this.channelLabel.setBounds(this.dateWidth.resolve(canvas), this.dateY, this.dateRight - this.dateWidth.resolve(canvas), this.dateHeight);
        // The label is offset by coverRight, with the opposite sign on its far side, the same
        // pattern drawEpgTitle uses with textWidth.
        this.channelLabel.setOffsets(coverRight, 0, -coverRight, 0);
    }

    @Override
    protected void drawNextEpgBar(Canvas canvas, float textWidth, float imageWidth, float padding) {
        if (PlayerOverlayView.isRightToLeft) {
            this.epgNextLabel.setBounds(this.startMargin.resolve(canvas) + this.nextLeft.resolve(canvas),
                    this.epgNextY,
                            1 - this.startMargin.resolve(canvas) - this.nextLeft.resolve(canvas) - this.nextPrefixX.resolve(canvas),
                    this.epgNextHeight);
            // Right-to-left, the first offset skips clockWidth plus imageWidth, and the far offset
            // also takes away textWidth and padding.
            this.epgNextLabel.setOffsets(this.clockWidth + imageWidth, 0, -(textWidth + padding + this.clockWidth + imageWidth), 0);
        } else {
            this.epgNextLabel.setBounds(this.nextPrefixX.resolve(canvas), this.epgNextY, this.progressRight - this.nextLeft.resolve(canvas) - this.nextPrefixX.resolve(canvas), this.epgNextHeight);
            // Left-to-right, the first offset skips the prefix text and padding, and the far side
            // gives up that amount plus the clock and icon widths. Example: textWidth 100, padding
            // 10, clockWidth 120 and imageWidth 90 give offsets 110 and -320.
            this.epgNextLabel.setOffsets(textWidth + padding, 0, -(this.clockWidth + textWidth + padding + imageWidth), 0);
        }
    }

    @Override
    protected void drawClock(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Text is refreshed at most about once a second, or at once after the clock is set back;
        // rounding down to a whole second keeps updates on second boundaries.
        if (this.lastClockTick == 0 || Math.abs(now - this.lastClockTick) > 1000) {
            // A refresh at 12,345 ms stores 12,000, so the next refresh comes once more than
            // 13,000 ms is reached.
            this.lastClockTick = (now / 1000) * 1000;
            String timeText = this.longTimeFormat.format(new Date(now));
            // The label and its bounds are set up only on first use; later refreshes change only
            // the text.
            if (this.timeLabel == null) {
                this.timeLabel = new TextLabel(timeText, ThemeLoader.infoBarNowDate);
                if (PlayerOverlayView.isRightToLeft) {
                    this.timeLabel.setAlignment(0);
                    this.timeLabel.setBounds(this.startMargin.resolve(canvas), this.timeLabelY, this.timeLabelWidth, this.timeLabelHeight);
                } else {
                    this.timeLabel.setAlignment(2);
                    this.timeLabel.setBounds(this.progressRight - this.timeLabelWidth, this.timeLabelY, this.timeLabelWidth, this.timeLabelHeight);
                }
            }
            this.timeLabel.setText(timeText, ThemeLoader.infoBarNowDate);
        }
        // The clock fades together with the rest of the bar through animFactor.
        this.timeLabel.setAlpha(this.animFactor);
        // Drawn each frame; its width is kept because later layout steps in this bar read clockWidth.
        this.clockWidth = this.timeLabel.draw(canvas);
    }

    @Override
    protected void drawEpgTitle(Canvas canvas, float textWidth) {
        // Right-to-left, the title starts at startMargin and leaves room for an iconSize icon
        // scaled by aspectRatio, with no offsets.
        if (PlayerOverlayView.isRightToLeft) {
            this.epgTitleLabel.setBounds(this.startMargin.resolve(canvas),
                    this.titleTop,
                    this.titleRight - this.titleLeft.resolve(canvas) - this.iconSize * this.aspectRatio,
                    this.titleHeight);
            return;
        }
        this.epgTitleLabel.setBounds(this.titleLeft.resolve(canvas), this.titleTop, this.titleRight - this.titleLeft.resolve(canvas), this.titleHeight);
        // Left-to-right, the title is offset by textWidth and loses the same amount at its far
        // side.
        this.epgTitleLabel.setOffsets(textWidth, 0, -textWidth, 0);
    }

    @Override
    protected void drawStateIcon(Canvas canvas) {
        // The state icon is created once, with rounded set to false, and receives displayMode and
        // timeoutMillis only at that point. Later frames just redraw it, so its own timeout
        // decides how long it shows.
        if (this.stateIcon == null) {
            if (PlayerOverlayView.isRightToLeft) {
                this.stateIcon = new StateIcon(this.startMargin.resolve(canvas), this.stateTop, this.stateWidth.resolve(canvas), this.stateHeight, false);
                this.stateIcon.setAlignX(0);
            } else {
                this.stateIcon = new StateIcon(this.stateLeft, this.stateTop, this.stateWidth.resolve(canvas), this.stateHeight, false);
            }
            this.stateIcon.setMode(this.displayMode, this.timeoutMillis);
        }
        this.stateIcon.setAlpha(this.animFactor);
        this.stateIcon.drawDefault(canvas);
    }
}
