/*
 * Draws an on-screen remote made of a three-by-three key grid and a tab that slides the panel
 * between collapsed and expanded. When collapsed, only the tab shows at the screen edge. The
 * constructor sizes everything from PlayerOverlayView.rowUnit. createButtons builds the ten items,
 * onItemsChanged places them, and drawOverlay animates the panel's bounds and marks its pixel
 * rectangle as the touch dead zone. draw forwards each tapped key to PlayerOverlayView or
 * MainActivity. The collapsed flag is kept in shared preferences, and both the tab side and the
 * corner keys mirror under right-to-left.
 */
package com.valsano.perfectplayer.overlay;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.IconItem;

import java.util.ArrayList;

@SuppressWarnings({"Convert2Diamond"})
public class RemoteControlOverlay extends ScrollWheel {

    // Data
    private Bitmap hiddenIcon = null;
    // The tab shows hiddenIcon while collapsed and shownIcon while expanded, and drawOverlay swaps
    // them only after a slide has finished.
    private Bitmap shownIcon = null;

    // Draw items
    private IconItem toggleButton = null;
    // keyButton1 to keyButton5 send up, down, left, right and OK. keyButton6 to keyButton9 send
    // handleBack, goBack, menu and mute, as dispatched in draw.
    private IconItem keyButton1 = null;
    private IconItem keyButton2 = null;
    private IconItem keyButton3 = null;
    private IconItem keyButton4 = null;
    private IconItem keyButton5 = null;
    private IconItem keyButton6 = null;
    private IconItem keyButton7 = null;
    private IconItem keyButton8 = null;
    private IconItem keyButton9 = null;

    // True while collapsed. It is read from preferences in the constructor and flipped only by
    // toggleHidden.
    private boolean hidden = true;
    // Start time in ms of the running 250 ms slide, or 0 when no slide is running.
    private long toggleTime = 0L;

    // All sizes are fractions of canvas height, because createButtons turns on width-by-height and
    // align-by-height. cellSize is both the key size and the grid pitch.
    private final float cellSize;
    private final float iconWidth;
    private final float buttonSize;
    private final float gap;
    private final float totalWidth;
    private final float totalHeight;

    public RemoteControlOverlay(PlayerOverlayView config) {
        super(config, 3, 0.0f, 0.0f, 0.0f, 0.0f, ThemeLoader.windowBg, 0, ThemeLoader.buttonRollover);

        // Under right-to-left the two tab icons trade roles, matching the panel sliding in from
        // the left edge instead of the right.
        if (PlayerOverlayView.isRightToLeft) {
            hiddenIcon = ThemeLoader.getIcon(2401);
            shownIcon = ThemeLoader.getIcon(2400);
        }
        else {
            hiddenIcon = ThemeLoader.getIcon(2400);
            shownIcon = ThemeLoader.getIcon(2401);
        }

        cellSize = PlayerOverlayView.rowUnit * 1.5f;
        // The tab keeps the hidden icon's aspect ratio at cell height. For example, a 20 x 60 px
        // bitmap with cellSize 0.15 gives a tab 0.05 wide.
        iconWidth = (cellSize * hiddenIcon.getWidth()) / hiddenIcon.getHeight();
        buttonSize = cellSize;
        gap = cellSize * 0.1f;
        // Example: rowUnit 0.1 gives cellSize 0.15 and gap 0.015, so with a 0.05 tab the width is
        // 0.45 + 0.03 + 0.05 = 0.53 and the height is 0.45 + 0.03 = 0.48.
        totalWidth = (cellSize * 3.0f) + (gap * 2.0f) + iconWidth;
        totalHeight = (cellSize * 3.0f) + (gap * 2.0f);
        // With no stored value the panel starts collapsed.
        hidden = MainActivity.preferences.getBoolean("pref_key_remote_control_hidden", true);

        // createButtons must run after hidden and both icons are set, because the tab's first
        // bitmap is picked from them.
        createButtons();
    }

    private void createButtons() {
        // Create items
        setItemTapColor(ThemeLoader.buttonPressed);
        // Auto layout is off because onItemsChanged places every item by hand. The two by-height
        // flags also drive the pixel conversion in drawOverlay.
        setAutoLayout(false);
        setAnimationEnabled(true);
        setWidthByHeight(true);
        setAlignByHeight(true);

        setItemMargin(new float[]{0.004f, 0.004f, 0.004f, 0.004f});

        // The tab is drawn without a background fill, unlike keys 1 to 5.
        toggleButton = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        toggleButton.bitmap = hidden ? hiddenIcon : shownIcon;
        toggleButton.gravity = 1;
        toggleButton.backgroundColor = Color.TRANSPARENT;

        keyButton1 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton1.bitmap = ThemeLoader.getIcon(2402);
        keyButton1.gravity = 1;
        keyButton1.backgroundColor = ThemeLoader.buttonBg;

        keyButton2 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton2.bitmap = ThemeLoader.getIcon(2403);
        keyButton2.gravity = 1;
        keyButton2.backgroundColor = ThemeLoader.buttonBg;

        keyButton3 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton3.bitmap = ThemeLoader.getIcon(2404);
        keyButton3.gravity = 1;
        keyButton3.backgroundColor = ThemeLoader.buttonBg;

        keyButton4 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton4.bitmap = ThemeLoader.getIcon(2405);
        keyButton4.gravity = 1;
        keyButton4.backgroundColor = ThemeLoader.buttonBg;

        keyButton5 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton5.bitmap = ThemeLoader.getIcon(2406);
        keyButton5.gravity = 1;
        keyButton5.backgroundColor = ThemeLoader.buttonBg;

        keyButton6 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton6.bitmap = ThemeLoader.getIcon(2407);
        keyButton6.gravity = 1;
        // Keys 6 to 9 are drawn outlined, using the key background colour as the stroke, while
        // keys 1 to 5 are filled.
        keyButton6.backgroundColor = Color.TRANSPARENT;
        keyButton6.strokeColor = ThemeLoader.buttonBg;

        keyButton7 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton7.bitmap = ThemeLoader.getIcon(2408);
        keyButton7.gravity = 1;
        keyButton7.backgroundColor = Color.TRANSPARENT;
        keyButton7.strokeColor = ThemeLoader.buttonBg;

        keyButton8 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton8.bitmap = ThemeLoader.getIcon(2409);
        keyButton8.gravity = 1;
        keyButton8.backgroundColor = Color.TRANSPARENT;
        keyButton8.strokeColor = ThemeLoader.buttonBg;

        keyButton9 = new IconItem(ThemeLoader.model == 2 ? 2 : 1);
        keyButton9.bitmap = ThemeLoader.getIcon(2410);
        keyButton9.gravity = 1;
        keyButton9.backgroundColor = Color.TRANSPARENT;
        keyButton9.strokeColor = ThemeLoader.buttonBg;

        // The order of these adds is the index that draw switches on, so reordering the list
        // changes which action each button fires.
        ArrayList<TouchWidget> items = new ArrayList<TouchWidget>(10);
        items.add(toggleButton);
        items.add(keyButton1);
        items.add(keyButton2);
        items.add(keyButton3);
        items.add(keyButton4);
        items.add(keyButton5);
        items.add(keyButton6);
        items.add(keyButton7);
        items.add(keyButton8);
        items.add(keyButton9);

        setItems(items);
    }

    // Flips the collapsed state, starts the 250 ms slide that drawOverlay runs, and stores the new
    // state. apply writes the preference asynchronously.
    private void toggleHidden() {
        hidden = !hidden;
        toggleTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putBoolean("pref_key_remote_control_hidden", hidden);
        editor.apply();
    }

    @Override
    public int[] draw(Canvas canvas) {
        // The dead zone is cleared at the start of every draw. drawOverlay sets it again while the
        // wheel is active.
        TouchInputState.clearDeadZone();

        // results[0] is the position of the tapped item in the list from createButtons: 0 is the
        // tab, 1 to 5 are the arrows and OK, and 6 to 9 are the other actions.
        int[] results = super.draw(canvas);
        if (results != null) {
            if (results[0] == 0) {
                toggleHidden();
            }
            else if (results[0] == 1) {
                overlayView.onUpKey(false, 0);
            }
            else if (results[0] == 2) {
                overlayView.onDownKey(false, 0);
            }
            else if (results[0] == 3) {
                overlayView.onLeftKey(0, false);
            }
            else if (results[0] == 4) {
                overlayView.onRightKey(0, false);
            }
            else if (results[0] == 5) {
                overlayView.onOkKey(0);
            }
            else if (results[0] == 6) {
                // Index 6 goes through MainActivity.handleBack, while index 7 calls the overlay's
                // own goBack.
                MainActivity.instance.handleBack();
            }
            else if (results[0] == 7) {
                overlayView.goBack();
            }
            else if (results[0] == 8) {
                overlayView.onMenuKey(false);
            }
            else if (results[0] == 9) {
                overlayView.toggleMute();
            }
        }

        return results;
    }

    @Override
    public void onItemsChanged() {
        // Up sits top-centre, down bottom-centre, left and right on the middle row, and OK in the
        // centre, with keys 6 to 9 in the corners. Only the corner keys and the tab side swap
        // under right-to-left; left and right keep their places.
        if (PlayerOverlayView.isRightToLeft) {
            // In right-to-left the tab follows the grid at left + 2 gaps + 3 cells, centred
            // vertically by (totalHeight - buttonSize) / 2.
            toggleButton.setFractions(left + gap * 2.0f + cellSize * 3.0f, top + (totalHeight - buttonSize) / 2.0f, iconWidth, buttonSize);

            keyButton1.setFractions(left + gap + cellSize, top + gap, cellSize, cellSize);
            keyButton2.setFractions(left + gap + cellSize, top + gap + cellSize * 2.0f, cellSize, cellSize);
            keyButton3.setFractions(left + gap, top + gap + cellSize, cellSize, cellSize);
            keyButton4.setFractions(left + gap + cellSize * 2.0f, top + gap + cellSize, cellSize, cellSize);
            keyButton5.setFractions(left + gap + cellSize, top + gap + cellSize, cellSize, cellSize);
            keyButton6.setFractions(left + gap + cellSize * 2f, top + gap + cellSize * 2.0f, cellSize, cellSize);
            keyButton7.setFractions(left + gap, top + gap + cellSize * 2.0f, cellSize, cellSize);
            keyButton8.setFractions(left + gap + cellSize * 2f, top + gap, cellSize, cellSize);
            keyButton9.setFractions(left + gap, top + gap, cellSize, cellSize);
        }
        else {
            // Left-to-right puts the tab at the panel's left edge and starts the grid one gap
            // after the tab.
            toggleButton.setFractions(left, top + (totalHeight - buttonSize) / 2.0f, iconWidth, buttonSize);

            keyButton1.setFractions(left + iconWidth + gap + cellSize, top + gap, cellSize, cellSize);
            keyButton2.setFractions(left + iconWidth + gap + cellSize, top + gap + cellSize * 2.0f, cellSize, cellSize);
            keyButton3.setFractions(left + iconWidth + gap, top + gap + cellSize, cellSize, cellSize);
            keyButton4.setFractions(left + iconWidth + gap + cellSize * 2.0f, top + gap + cellSize, cellSize, cellSize);
            keyButton5.setFractions(left + iconWidth + gap + cellSize, top + gap + cellSize, cellSize, cellSize);
            keyButton6.setFractions(left + iconWidth + gap, top + gap + cellSize * 2.0f, cellSize, cellSize);
            keyButton7.setFractions(left + iconWidth + gap + cellSize * 2f, top + gap + cellSize * 2.0f, cellSize, cellSize);
            keyButton8.setFractions(left + iconWidth + gap, top + gap, cellSize, cellSize);
            keyButton9.setFractions(left + iconWidth + gap + cellSize * 2f, top + gap, cellSize, cellSize);
        }
    }

    public void drawOverlay(Canvas canvas) {
        // While the wheel is inactive the dead zone is dropped and the bounds are left unchanged.
        if (!isScrollActive()) {
            TouchInputState.clearDeadZone();
            return;
        }

        // This is the canvas width in canvas-height units, so the screen's right edge is at x =
        // aspectRatio.
        float aspectRatio = (float)canvas.getWidth() / (float)canvas.getHeight();
        float scale = 1.0f;
        if (toggleTime != 0L) {
            // scale runs from 0 to 1 over 250 ms after a toggle. A negative value, from a clock
            // set back, or a value past 1 ends the slide and pins scale at 1.
            scale = (float)(System.currentTimeMillis() - toggleTime) / 250.0f;
            if ((scale < 0.0f) || (scale > 1.0f)) {
                toggleTime = 0L;
                scale = 1.0f;
            }
        }

        // The tab icon changes only when the slide is complete, and updateRenderer is called so
        // the new bitmap gets drawn.
        if ((scale >= 1.0f) && ((hidden && (toggleButton.bitmap != hiddenIcon)) || (!hidden && (toggleButton.bitmap != shownIcon)))) {
            toggleButton.bitmap = hidden ? hiddenIcon : shownIcon;
            toggleButton.updateRenderer();
        }

        // With f = scale when expanding and f = 1 - scale when collapsing, f * (totalWidth -
        // iconWidth) of the grid is on screen. With totalWidth 0.53 and a 0.05 tab, collapsed
        // gives x = -0.48 so only the tab shows at the left edge, and expanded gives x = 0.
        if (PlayerOverlayView.isRightToLeft) {
            setBounds(((hidden ? (1.0f - scale) : scale) * (totalWidth - iconWidth)) - (totalWidth - iconWidth), (1.0f - totalHeight) / 2.0f, totalWidth, totalHeight);
        }
        else {
            // Left-to-right mirrors this from the right edge. On a 16:9 canvas (1.78), collapsed
            // gives x = 1.78 - 0.05 = 1.73, leaving the tab, and expanded gives 1.78 - 0.48 - 0.05
            // = 1.25. (1 - totalHeight) / 2 centres the panel vertically.
            setBounds(aspectRatio - ((hidden ? (1.0f - scale) : scale) * (totalWidth - iconWidth)) - iconWidth, (1.0f - totalHeight) / 2.0f, totalWidth, totalHeight);
        }

        // The alignByHeight and widthByHeight flags turn the fractions back into pixels, while top
        // and height always scale by canvas height.
        float l = (alignByHeight ? canvas.getHeight() : canvas.getWidth()) * left;
        float t = canvas.getHeight() * top;
        float r = (widthByHeight ? canvas.getHeight() : canvas.getWidth()) * width + l;
        float b = canvas.getHeight() * height + t;

        TouchInputState.setDeadZone(l, t, r, b);
    }
}
