/*
 * Draws the base widget, then, clipped to the row, one tick and one local-time label for each
 * half-hour boundary inside the TimeItem.SPAN window that starts TimeItem.LEAD before now plus the
 * offset set by setTimeOffset.
 */
package com.valsano.perfectplayer.draw.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.TouchWidget;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The guide timeline's header: a time ruler over the two hours the TimeItem rows show, marked each
 * half hour of local time, moved with the rows' time offset in milliseconds.
 */
public class TimeRuler extends TouchWidget {

    private static final long HALF_HOUR = 30 * 60 * 1000L;

    private int timeOffset = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat format = new SimpleDateFormat(PlayerOverlayView.is24HourClock ? "HH:mm" : "h:mm a", Locale.US);

    public void setTimeOffset(int offset) {
        timeOffset = offset;
    }

    @Override
    public int draw(Canvas canvas, RectF clip) {
        int result = super.draw(canvas, clip);
        // A negative result from the base draw means nothing should be drawn, so the ticks are
        // skipped.
        if (result < 0) return result;

        RectF row = getBounds();
        long from = System.currentTimeMillis() + timeOffset - TimeItem.LEAD;
        // the first half hour of local time after the line's start
        long local = from + TimeZone.getDefault().getOffset(from);
        // local % HALF_HOUR is how far local time is past its last half hour; at 10:20 local that
        // is 20 minutes, so mark = from - 20 min + 30 min, which is 10:30 local; a start exactly
        // on a half hour gets its first tick 30 minutes later.
        long mark = from - local % HALF_HOUR + HALF_HOUR;
        float tick = row.height() * 0.25f;
        paint.setTextSize(canvas.getHeight() * ThemeLoader.getTextSize(ThemeLoader.windowItem));
        paint.setStrokeWidth(canvas.getHeight() * 0.002f);
        ColorFill.applyColor(ThemeLoader.getTextColor(ThemeLoader.windowTitle), pressAlpha, paint);
        canvas.save();
        // Clipping keeps labels near the edges inside the row; restore below removes the clip.
        canvas.clipRect(row);
        for (; mark < from + TimeItem.SPAN; mark += HALF_HOUR) {
            float x = TimeItem.xAt(row, mark - from);
            canvas.drawLine(x, row.bottom - tick, x, row.bottom, paint);
            String text = format.format(mark);
            // Right-to-left labels end one tick length left of the line; otherwise they start one
            // tick length to its right.
            float textX = PlayerOverlayView.isRightToLeft ? x - tick - paint.measureText(text) : x + tick;
            // Subtracting half of ascent plus descent centres the text's glyphs on the row's
            // middle.
            canvas.drawText(text, textX, row.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
        canvas.restore();
        return result;
    }
}
