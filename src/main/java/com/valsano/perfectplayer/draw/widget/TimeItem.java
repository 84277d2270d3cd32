package com.valsano.perfectplayer.draw.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.catchup.StreamResolver;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgEntry;

import java.util.ArrayList;

/**
 * One channel's row of the guide timeline: its programmes from the EPG (with the channel's own EPG
 * shift) on a two-hour line that starts half an hour before the time line, which stands at now plus
 * the row's offset in milliseconds. The programme at the time line is the row's event. Past
 * programmes of a channel with an archive carry the icon iconId.
 */
public class TimeItem extends TouchWidget {

    // The line spans two hours, the time line half an hour in.
    public static final long SPAN = 2 * 60 * 60 * 1000L, LEAD = 30 * 60 * 1000L;

    public Channel channel = null;
    public int iconId = 0;
    public int programmeColor = 0;

    private int offset = 0;
    private ArrayList<EpgEntry> programmes = null;
    private Bitmap icon = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF block = new RectF();

    public TimeItem() {
        backgroundColor = ThemeLoader.windowBg;
        pressedColor = ThemeLoader.rolloverBg;
    }

    /** Where on the row a time lies that comes that many milliseconds after the line's start. */
    public static float xAt(RectF row, long sinceStart) {
        // A time half an hour after the line's start lies a quarter along the row: 225 px on a 900
        // px row.
        float x = row.width() * sinceStart / SPAN;
        // Right-to-left rows count time from the right edge.
        return PlayerOverlayView.isRightToLeft ? row.right - x : row.left + x;
    }

    private ArrayList<EpgEntry> programmes() {
        // The list is fetched on first use and then kept for this item.
        if (programmes == null) programmes = ChannelStore.getProgrammes(channel);
        return programmes;
    }

    private EpgEntry programmeAt(long time) {
        for (EpgEntry entry : programmes()) {
            // Start is inclusive and stop exclusive, so back-to-back programmes never both match
            // one time.
            if (entry.startTime <= time && time < entry.stop) return entry;
        }
        return null;
    }

    /** The programme at the time line, or null. */
    public EpgEntry getEvent() {
        return programmeAt(System.currentTimeMillis() + offset);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Moves the time line that many programmes on (or back, when negative) to the start of the
     * programme it reaches; at the programme now on it is at real time again. With no programme that
     * way the line stays where it is.
     */
    public void adjustOffset(int steps) {
        long now = System.currentTimeMillis(), time = now + offset;
        EpgEntry target = null;
        for (int step = 0; step < Math.abs(steps); step++) {
            EpgEntry current = programmeAt(time), found = null;
            // Stepping back from inside a programme searches before its start, so the step reaches
            // the previous programme rather than the current one's start.
            long bound = steps < 0 && current != null ? current.startTime : time;
            for (EpgEntry entry : programmes()) {
                // This takes the first later entry in list order, which is the next programme when
                // the list is sorted by start.
                if (steps > 0 && entry.startTime > bound) {
                    found = entry;
                    break;
                }
                // This keeps the last earlier entry in list order.
                if (steps < 0 && entry.startTime < bound) found = entry;
            }
            // With nothing further that way the loop stops, and the steps already taken still
            // apply.
            if (found == null) break;
            target = found;
            time = found.startTime;
        }
        if (target != null)
            offset = target.startTime <= now && now < target.stop ? 0 : (int) (target.startTime - now);
    }

    @Override
    public int draw(Canvas canvas, RectF clip) {
        int result = super.draw(canvas, clip);
        // A negative result means the base widget drew nothing, so the row draws nothing either.
        if (result < 0) return result;

        RectF row = getBounds();
        // The line starts LEAD before the time line.
        long now = System.currentTimeMillis(), from = now + offset - LEAD;
        EpgEntry event = getEvent();
        // The archive icon needs both an icon id and a non-zero stream type.
        boolean archive = iconId != 0 && StreamResolver.resolveType(channel) != 0;
        float gap = canvas.getHeight() * 0.002f;
        paint.setTextSize(canvas.getHeight() * ThemeLoader.getTextSize(ThemeLoader.windowItem));
        canvas.save();
        canvas.clipRect(row);
        if (clip != null) canvas.clipRect(clip);
        for (EpgEntry entry : programmes()) {
            // Programmes ending at or before the window, or starting at or after its end, are
            // skipped.
            if (entry.stop <= from || entry.startTime >= from + SPAN) continue;
            float x1 = xAt(row, entry.startTime - from), x2 = xAt(row, entry.stop - from);
            // min and max order the edges, since right-to-left rows give x1 > x2. The gap insets
            // each block.
            block.set(Math.min(x1, x2) + gap, row.top + gap, Math.max(x1, x2) - gap, row.bottom - gap);
            // the selected row's programme at the time line stands out
            ColorFill.applyColor(entry == event && pressed ? ThemeLoader.selectionBg : programmeColor, pressAlpha, paint);
            canvas.drawRect(block, paint);

            canvas.save();
            canvas.clipRect(block);
            // A programme that began before the window has its text start at the row's visible
            // edge.
            float x = Math.max(block.left, row.left) + gap * 3;
            if (archive && entry.startTime < now) {
                // The icon is loaded on first use and then kept.
                if (icon == null) icon = ThemeLoader.getIcon(iconId);
                float size = block.height() * 0.6f;
                // The bitmap is drawn with the paint's alpha only, so the block's fade carries
                // over to the icon.
                paint.setAlpha(Math.round(255 * pressAlpha));
                canvas.drawBitmap(icon, null, new RectF(x, block.centerY() - size / 2, x + size, block.centerY() + size / 2), paint);
                x += size + gap * 3;
            }
            ColorFill.applyColor(ThemeLoader.getTextColor(ThemeLoader.windowItem), pressAlpha, paint);
            if (entry.title != null)
                canvas.drawText(entry.title, x, block.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
            canvas.restore();
        }
        canvas.restore();
        return result;
    }
}
