/*
 * A read-only overlay panel describing one EPG event: a header with the title, rows for channel,
 * start, stop and category, then a description. showEvent creates each row widget on its first
 * call, refills the texts on every call, and then sets the item list again. onItemsChanged stacks
 * the rows vertically and makes the last one taller. draw hides the overlay's notification when
 * the superclass result has result[3] > 0.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.ChoiceItem;
import com.valsano.perfectplayer.ui.widget.MenuItem;
import com.valsano.perfectplayer.ui.widget.TwoLineLabel;
import com.valsano.perfectplayer.epg.EpgEntry;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EpgInfo extends ScrollWheel {

    /**
     * Three row units. This value is used as the description row's height and as the basis of its
     * line spacing.
     */
    public static final float panelWidth = PlayerOverlayView.rowUnit * 3;
    private MenuItem titleRow = null;
    private ChoiceItem startRow = null;
    private ChoiceItem stopRow = null;
    private ChoiceItem channelRow = null;
    private ChoiceItem categoryRow = null;
    private TwoLineLabel descriptionRow = null;

    private SimpleDateFormat dateFormat = null;

    public EpgInfo(PlayerOverlayView parent, float x, float y, float width, float height) {
        super(parent, x, y, width, height, ThemeLoader.windowBg, 0, 0);

        // The two patterns give, for example, 14:30 or 02:30 pm. The 12-hour form gets lowercase
        // am/pm markers from symbols built for the default locale, while the pattern itself is set
        // up with Locale.US.
        if (PlayerOverlayView.is24HourClock) {
            dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        } else {
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
            dateFormatSymbols.setAmPmStrings(new String[]{"am", "pm"});
            dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
            dateFormat.setDateFormatSymbols(dateFormatSymbols);
        }

        setAutoLayout(false);
        setOverlay(true);
        setAnimationEnabled(true);
        startAutoScroll(-1);
    }

    public void showEvent(EpgEntry event, Channel channel) {

        // Each row widget is created once and reused, and later calls only replace its texts.
        // event and channel are dereferenced below, so neither may be null.
        if (titleRow == null) {
            titleRow = new MenuItem();
            titleRow.backgroundColor = ThemeLoader.windowTitleBg;
            titleRow.labelSize = ThemeLoader.windowTitle;
            titleRow.textDirection = 1;
            titleRow.setScrolling(true, 2000, 2000);
        }
        titleRow.labelText = event.title;
        setHeader(titleRow);

        if (channelRow == null) {
            channelRow = new ChoiceItem();
            channelRow.labelSize = ThemeLoader.windowItem;
            channelRow.optionsStyle = ThemeLoader.windowItem;
            channelRow.setWidthScale(0.4F);
            channelRow.setScrolling(true, 2000, 2000);
        }

        channelRow.labelText = MainActivity.appContext.getString(R.string.osd_epg_info_window_channel);
        channelRow.options = new String[]{channel.name};

        if (startRow == null) {
            startRow = new ChoiceItem();
            startRow.labelSize = ThemeLoader.windowItem;
            startRow.optionsStyle = ThemeLoader.windowItem;
            startRow.setWidthScale(0.4F);
            startRow.setScrolling(true, 2000, 2000);
        }

        startRow.labelText = MainActivity.appContext.getString(R.string.osd_epg_info_window_start);
        // A zero time is shown as an empty string. A non-zero long is formatted as epoch
        // milliseconds through DateFormat.format(Object).
        startRow.options = new String[]{event.startTime == 0 ? "" : dateFormat.format(event.startTime)};

        if (stopRow == null) {
            stopRow = new ChoiceItem();
            stopRow.labelSize = ThemeLoader.windowItem;
            stopRow.optionsStyle = ThemeLoader.windowItem;
            stopRow.setWidthScale(0.4F);
            stopRow.setScrolling(true, 2000, 2000);
        }

        stopRow.labelText = MainActivity.appContext.getString(R.string.osd_epg_info_window_stop);
        stopRow.options = new String[]{event.stop == 0 ? "" : dateFormat.format(event.stop)};

        if (categoryRow == null) {
            categoryRow = new ChoiceItem();
            categoryRow.labelSize = ThemeLoader.windowItem;
            categoryRow.optionsStyle = ThemeLoader.windowItem;
            categoryRow.setWidthScale(0.4F);
            categoryRow.setScrolling(true, 2000, 2000);
        }

        categoryRow.labelText = MainActivity.appContext.getString(R.string.osd_epg_info_window_category);
        categoryRow.options = new String[]{event.category == null ? "" : event.category};

        if (descriptionRow == null) {
            descriptionRow = new TwoLineLabel();
            descriptionRow.textStyle = ThemeLoader.windowItem;
            // A quarter of the panel size after subtracting the horizontal padding and 0.02. It is
            // computed only when the widget is created.
            descriptionRow.lineSpacing = (panelWidth - (descriptionRow.getPadding()[0] + descriptionRow.getPadding()[2] + 0.02F)) / 4F;
        }

        descriptionRow.labelText = event.description;

        // List order sets the vertical order. The description must stay last, because
        // onItemsChanged gives the last item the tall height.
        ArrayList<TouchWidget> list = new ArrayList<>(5);
        list.add(channelRow);
        list.add(startRow);
        list.add(stopRow);
        list.add(categoryRow);
        list.add(descriptionRow);
        setItems(list);
    }

    @Override
    public int[] draw(Canvas canvas) {

        int[] result = super.draw(canvas);

        if (result != null && result[3] > 0) {
            overlayView.hideNotification();
        }

        return result;
    }

    @Override
    public void onItemsChanged() {
        if (items != null) {
            // The last row (description) takes the full panel height
            for (int i = 0; i < items.size(); i++) {
                // Row i sits at top + topPadding + i·itemHeight. With five rows, the description
                // starts at 4·itemHeight and is panelWidth high.
                items.get(i).setFractions(left, top + topPadding + i * itemHeight, width, i == items.size() - 1 ? panelWidth : itemHeight);
            }
        }
    }
}
