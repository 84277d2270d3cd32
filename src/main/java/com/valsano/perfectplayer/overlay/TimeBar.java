/*
 * A per-channel EPG timeline. setChannels makes one TimeItem per channel under a TimeRuler header.
 * A single time offset keeps every row and the ruler aligned: setOffset either resets everything
 * at once or adjusts only the selected row and queues pendingIndex. The next draw then copies that
 * row's offset to all rows. Each draw also paints a three-layer "now" marker, tells the listener
 * when the selected event changes, and routes taps to the channel selector or to playback.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.AnimatedBadgeItem;
import com.valsano.perfectplayer.draw.widget.TimeRuler;
import com.valsano.perfectplayer.draw.widget.TimeItem;
import com.valsano.perfectplayer.epg.EpgEntry;

import java.util.ArrayList;

public class TimeBar extends ScrollWheel {


    /**
     * The marker rectangle and paint are reused on every frame.
     */
    private RectF markerBounds = new RectF();
    /**
     * A shift in milliseconds, added to the current time for the marker and pushed to the ruler
     * and rows.
     */
    private int timeOffset = 0;
    /**
     * The row whose offset is copied to all rows on the next draw; -1 means nothing is queued.
     */
    private int pendingIndex = -1;
    private EpgEntry lastEvent = null;
    private TimeBarListener eventListener = null;
    private ChannelsWindow channelSelector = null;
    private Paint markerPaint = new Paint();

    public TimeBar(PlayerOverlayView parent, ChannelsWindow selector) {
        super(parent, 0, 0, 0, 0, 0, 0, 0);
        setItemPadding(new float[]{0.003F, 0, 0.003F, 0.006F});
        setFollowSelection(false);
        setItemMargin(new float[]{0.003F, 0, 0.003F, 0.006F});
        TimeRuler headerItem = new TimeRuler();
        headerItem.backgroundColor = ThemeLoader.windowTitleBg;
        setHeader(headerItem);
        channelSelector = selector;
    }

    private void applyOffset(int index) {
        // Takes the offset from the chosen row and copies it to every row so all rows stay
        // aligned.
        timeOffset = ((TimeItem) items.get(index)).getOffset();
        for (TouchWidget item : items) {
            ((TimeItem) item).setOffset(timeOffset);
        }
    }

    public void setEventListener(TimeBarListener onChange) {
        this.eventListener = onChange;
    }

    @Override
    public int[] draw(Canvas canvas) {
        // The ruler is updated before the rows draw, so both use this frame's offset.
        if (header != null) {
            ((TimeRuler) header).setTimeOffset(timeOffset);
        }
        int[] result = super.draw(canvas);

        EpgEntry entry = getSelectedEvent();
        // Events are compared by reference, so the listener also fires when the selection becomes
        // null. resetSelectedEvent forces a fresh notification on the next frame.
        if (lastEvent != entry) {
            if (eventListener != null) {
                eventListener.onEventSelected(entry);
            }
            lastEvent = entry;
        }

        // "Now" marker: the visible window spans two hours starting 30 minutes before now
        long timeNow = System.currentTimeMillis() + timeOffset;
        // timeNow - timeLine is always 1,800,000 ms, which is a quarter of 7.2E06. The marker
        // therefore sits at a fixed left + width/4, or at width·3/4 from the left in right-to-left
        // layout, whatever the offset.
        long timeLine = timeNow - (30 * 60 * 1000);
        markerPaint.setAntiAlias(true);
        float blackLineX = PlayerOverlayView.isRightToLeft ? (left + width) - ((timeNow - timeLine) * width / 7.2E06F) : (left + (timeNow - timeLine) * width / 7.2E06F);

        // Line widths scale with the canvas height. The marker's vertical extent runs from just
        // below the header row (top + rowHeight) to the bottom of the bar.
        float borderWidth = canvas.getHeight() * 0.003F;
        float thinWidth = canvas.getHeight() * 0.0028F;
        float bold = canvas.getHeight() * 0.0042F;
        markerBounds.set(blackLineX * canvas.getWidth() - borderWidth,
                (top + PlayerOverlayView.rowHeight) * canvas.getHeight(),
                blackLineX * canvas.getWidth() - borderWidth + bold / 2 + thinWidth,
                (height - PlayerOverlayView.rowHeight) * canvas.getHeight() + (top + PlayerOverlayView.rowHeight) * canvas.getHeight());

        // The marker is three stacked rectangles: a base fill, a bold band and a thin line. The
        // last two switch to their shifted colours while timeOffset is non-zero.
        ColorFill.applyColor(ThemeLoader.epgNowBg, animationProgress, markerPaint);
        markerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(markerBounds, markerPaint);

        markerBounds.set(markerBounds.left - bold / 2,
                (top + PlayerOverlayView.rowHeight) * canvas.getHeight(),
                markerBounds.left - bold / 2 + bold,
                (height - PlayerOverlayView.rowHeight) * canvas.getHeight() + (top + PlayerOverlayView.rowHeight) * canvas.getHeight());

        ColorFill.applyColor(timeOffset == 0 ? ThemeLoader.epgNow2 : ThemeLoader.epgNow2Shifted, animationProgress, markerPaint);
        canvas.drawRect(markerBounds, markerPaint);

        markerBounds.set(blackLineX * canvas.getWidth() - (thinWidth / 2) - borderWidth,
                (top + PlayerOverlayView.rowHeight) * canvas.getHeight(),
                blackLineX * canvas.getWidth() - (thinWidth / 2) - borderWidth + thinWidth,
                (height - PlayerOverlayView.rowHeight) * canvas.getHeight() + (top + PlayerOverlayView.rowHeight) * canvas.getHeight());

        ColorFill.applyColor(timeOffset == 0 ? ThemeLoader.epgNow1 : ThemeLoader.epgNow1Shifted, animationProgress, markerPaint);
        canvas.drawRect(markerBounds, markerPaint);

        // The queued offset is applied after the rows have drawn this frame.
        if (pendingIndex >= 0) {
            applyOffset(pendingIndex);
            pendingIndex = -1;
        }
        if (result != null) {
            if (result[0] != -1) {
                int index = result[0];
                applyOffset(index);
                // A row tap applies that row's offset everywhere and selects the same index in the
                // channel selector, which assumes both lists share the same channel order.
                channelSelector.selectIndex(index);

            } else {

                // With no item hit, result[1] over 200 plays the next item and over 100 resumes
                // playback.
                if (result[1] > 200) {
                    overlayView.playNext();
                } else if (result[1] > 100) {
                    overlayView.resumePlayback();
                }
            }
        }
        return result;
    }

    public void setChannels(ArrayList<Channel> list) {
        if (list == null) {
            setItems((ArrayList<TouchWidget>) null);
        } else {
            ArrayList<TouchWidget> listItems = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                TimeItem item = new TimeItem();
                item.iconId = 201;
                item.programmeColor = ThemeLoader.epgProgramme;
                item.channel = list.get(i);
                listItems.add(item);
            }
            setItems(listItems);
        }
    }


    public void setOffset(int shift) {
        if (items != null) {

            // A zero shift resets every row at once. A non-zero shift changes only the selected
            // row, and is ignored when nothing is selected.
            if (shift == 0) {
                for (TouchWidget item : items) {
                    ((TimeItem) item).setOffset(0);
                }
                timeOffset = 0;
            } else if (getSelectedIndex() >= 0) {
                pendingIndex = getSelectedIndex();
                ((TimeItem) items.get(pendingIndex)).adjustOffset(shift);
            }
        }
    }

    public void setIndex(int index) {
        // The index reaches the header only when the header is an AnimatedBadgeItem.
        if (header != null && header instanceof AnimatedBadgeItem) {
            ((AnimatedBadgeItem) header).setTimeout(index);
        }
    }

    public boolean isTimeShifted() {
        return timeOffset != 0;
    }

    public EpgEntry getSelectedEvent() {
        if (items != null) {
            int index = getSelectedIndex();
            if (index >= 0) {
                return ((TimeItem) items.get(index)).getEvent();
            }
        }
        return null;
    }

    public void resetSelectedEvent() {
        lastEvent = null;
    }
}
