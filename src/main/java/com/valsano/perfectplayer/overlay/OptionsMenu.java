/*
 * A menu with a title row first, followed by option rows added through addOptionItem, each a
 * ChoiceItem holding one option string. selectPreviousValue and selectNextValue step the value of
 * the selected row, and do nothing when that row is not a ChoiceItem.
 */
package com.valsano.perfectplayer.overlay;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.AnchoredLayer;
import com.valsano.perfectplayer.ui.widget.ChoiceItem;
import com.valsano.perfectplayer.ui.widget.MenuItem;

public class OptionsMenu extends AnchoredLayer {
    public OptionsMenu(PlayerOverlayView overlayView, float x, float y, float width, float height) {
        super(overlayView, x, y, width, height);
        MenuItem menuItem = new MenuItem();
        menuItem.labelText = MainActivity.appContext.getString(com.hypespp.po.R.string.osd_options_window_title);
        menuItem.labelSize = ThemeLoader.windowTitle;
        menuItem.backgroundColor = ThemeLoader.windowTitleBg;
        menuItem.textDirection = 1;
        addItem(menuItem);
    }

    /**
     * Null or empty strings are ignored, so no blank row is added; each row uses the window title
     * as its label.
     */
    public void addOptionItem(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        ChoiceItem choiceItem = new ChoiceItem();
        choiceItem.backgroundColor = ThemeLoader.windowTitleBg;
        choiceItem.labels = new String[]{MainActivity.appContext.getString(com.hypespp.po.R.string.osd_options_window_title)};
        choiceItem.options = new String[]{str};
        choiceItem.optionsStyle = ThemeLoader.windowItem;
        choiceItem.visibleCount = 1;
        choiceItem.setWidthScale(0.0f);
        choiceItem.alpha = 0.65f;
        choiceItem.highlightStyle = ThemeLoader.windowItem;
        choiceItem.mode = 1;
        addItem(choiceItem);
    }

    public void selectPreviousValue() {
        // Guards against a selection out of range and against the title row, which is a MenuItem
        // added in the constructor.
        if (getSelectedIndex() < 0 || getSelectedIndex() >= this.items.size() || !(this.items.get(getSelectedIndex()) instanceof ChoiceItem)) {
            return;
        }
        ((ChoiceItem) this.items.get(getSelectedIndex())).previous();
    }

    public void selectNextValue() {
        // Same guard as selectPreviousValue, then steps the choice forward.
        if (getSelectedIndex() < 0 || getSelectedIndex() >= this.items.size() || !(this.items.get(getSelectedIndex()) instanceof ChoiceItem)) {
            return;
        }
        ((ChoiceItem) this.items.get(getSelectedIndex())).next();
    }
}
