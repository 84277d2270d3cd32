/*
 * Shows a PIN pad: a header reading "PIN: " plus one asterisk per digit, three rows of keys 1 to
 * 9, and a bottom row of a delete icon, 0 and OK. Digits arrive either as key codes through
 * selectKey or by moving focus and then calling getPin, which presses the focused key;
 * useFocusedKey records which happened last. The PIN holds at most four digits. A mode and a
 * Channel are stored for the caller, and verifyAgainst compares a channel with the stored one.
 */
package com.valsano.perfectplayer.overlay;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.draw.AnchoredLayer;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.IconItem;
import com.valsano.perfectplayer.ui.widget.ItemGroup;
import com.valsano.perfectplayer.ui.widget.MenuItem;

import java.util.ArrayList;

public class PinPadMenu extends AnchoredLayer {
    private int mode;
    private Channel channel;
    private StringBuilder pinBuilder;
    /**
     * True after navigation, false after selectKey; decides whether getPin presses the focused key
     * or returns the PIN.
     */
    private boolean useFocusedKey;

    public PinPadMenu(PlayerOverlayView playerOverlayView, float x, float y, float width, float height) {
        super(playerOverlayView, x, y, width, height);
        this.pinBuilder = null;
        this.mode = 1;
        this.channel = null;
        this.useFocusedKey = true;
        this.pinBuilder = new StringBuilder();
        MenuItem menuItem = new MenuItem();
        menuItem.labelText = "PIN: ";
        menuItem.labelSize = ThemeLoader.windowTitle;
        menuItem.textDirection = 0;
        menuItem.backgroundColor = ThemeLoader.windowTitleBg;
        menuItem.icon = ThemeLoader.getIcon(2011);
        setHeader(menuItem);
        ArrayList<TouchWidget> arrayList = new ArrayList<>(4);
        for (int i = 0; i < 3; i++) {
            ArrayList<TouchWidget> arrayList2 = new ArrayList<>(3);
            for (int i2 = 0; i2 < 3; i2++) {
                MenuItem menuItem2 = new MenuItem();
                // Label is row * 3 + column + 1, so row 0 holds 1 to 3 and row 2 holds 7 to 9;
                // getPin uses the same formula.
                menuItem2.labelText = Integer.toString((i * 3) + i2 + 1);
                menuItem2.labelSize = ThemeLoader.windowItem;
                menuItem2.textDirection = 1;
                arrayList2.add(menuItem2);
            }
            arrayList.add(new ItemGroup(arrayList2));
        }
        // Bottom row order is fixed: index 0 deletes, 1 is zero, 2 is OK, as selectKey and getPin
        // expect.
        ArrayList<TouchWidget> arrayList3 = new ArrayList<>(3);
        IconItem iconItem = new IconItem(1);
        iconItem.bitmap = ThemeLoader.getIcon(2020);
        iconItem.keepAspect = true;
        iconItem.gravity = 1;
        iconItem.setRounded(false);
        arrayList3.add(iconItem);
        MenuItem menuItem3 = new MenuItem();
        menuItem3.labelText = "0";
        menuItem3.labelSize = ThemeLoader.windowItem;
        menuItem3.textDirection = 1;
        arrayList3.add(menuItem3);
        MenuItem menuItem4 = new MenuItem();
        menuItem4.labelText = MainActivity.appContext.getString(android.R.string.ok);
        menuItem4.labelSize = ThemeLoader.windowItem;
        menuItem4.textDirection = 1;
        arrayList3.add(menuItem4);
        arrayList.add(new ItemGroup(arrayList3));
        setItems(arrayList);
        // Initial focus is row 1, column 1, the 5 key.
        setSelectedIndex(1);
        ((ItemGroup) getSelectedItem()).selectChild(1);
    }

    /**
     * Digits are never shown; rebuild makes the new text appear. Relies on the header being the
     * MenuItem set in the constructor.
     */
    private void updatePinLabel() {
        String str = "PIN: ";
        int i = 0;
        while (i < this.pinBuilder.length()) {
            str = str + "*";
            i++;
        }
        ((MenuItem) this.header).labelText = str;
        this.header.rebuild();
    }

    public void appendDigit(int i) {
        // Once four characters are stored, further digits are dropped silently.
        if (this.pinBuilder.length() < 4) {
            this.pinBuilder.append(i);
            updatePinLabel();
        }
    }

    /**
     * Expects keyCode from -1 to 9. Example: 5 gives position 4, row 1, column 1, the 5 key, which
     * is focused and its digit added.
     */
    public void selectKey(int keyCode) {
        // -1 (delete) and 0 sit in the bottom row; 1..9 fill the rows above
        int row = 3;
        int index;
        if (keyCode == -1) {
            index = 0;
        } else if (keyCode == 0) {
            index = 1;
        } else {
            int position = keyCode - 1;
            row = position / 3;
            index = position % 3;
        }
        setSelectedIndex(row);
        ((ItemGroup) getSelectedItem()).selectChild(index);

        if (keyCode == -1) {
            deleteLast();
        } else {
            appendDigit(keyCode);
        }

        // Cleared so a following getPin returns the PIN instead of pressing the focused key again.
        this.useFocusedKey = false;
    }

    public void moveVertically(boolean goDown) {
        // The column is kept across the row change; every row has three keys, so the same index
        // exists in the new row.
        int selectedIndex = ((ItemGroup) getSelectedItem()).getSelectedIndex();
        if (goDown) {
            selectNext();
        } else {
            selectPrevious();
        }
        ((ItemGroup) getSelectedItem()).selectChild(selectedIndex);
        this.useFocusedKey = true;
    }

    public void moveHorizontally(boolean goRight) {
        if (goRight) {
            ((ItemGroup) getSelectedItem()).selectNext();
        } else {
            ((ItemGroup) getSelectedItem()).selectPrevious();
        }
        this.useFocusedKey = true;
    }

    public int getMode() {
        return this.mode;
    }

    public Channel getChannel() {
        return this.channel;
    }

    public void setModeAndChannel(int mode, Channel channel) {
        this.mode = mode;
        this.channel = channel;
    }

    /**
     * A null argument matches only when no channel is stored; otherwise isSameChannel decides.
     */
    public boolean verifyAgainst(Channel other) {
        if (other == null) {
            return this.channel == null;
        }
        return other.isSameChannel(this.channel);
    }

    public void focusPrevious() {
        ((ItemGroup) getSelectedItem()).selectPrevious();
        this.useFocusedKey = true;
    }

    public void focusNext() {
        ((ItemGroup) getSelectedItem()).selectNext();
        this.useFocusedKey = true;
    }

    /**
     * Returns null after pressing a digit or the delete key, and the PIN (empty string if none)
     * when OK is focused or the last input came from selectKey. Example: focus on row 1, column 2
     * appends (2 + 1) + 1 * 3 = 6.
     */
    public String getPin() {
        if (this.useFocusedKey) {
            int selectedIndex = getSelectedIndex();
            ItemGroup itemGroup;
            int selectedIndex2;
            if (selectedIndex < 3) {
                appendDigit((((ItemGroup) getSelectedItem()).getSelectedIndex() + 1) + (selectedIndex * 3));
                return null;
            }
            itemGroup = (ItemGroup) getSelectedItem();
            selectedIndex2 = itemGroup.getSelectedIndex();
            if (selectedIndex2 == 0) {
                deleteLast();
                return null;
            } else if (selectedIndex2 == 1) {
                appendDigit(0);
                return null;
            }
        }
        return this.pinBuilder.length() == 0 ? "" : this.pinBuilder.toString();
    }

    public void deleteLast() {
        if (this.pinBuilder.length() > 0) {
            this.pinBuilder.deleteCharAt(this.pinBuilder.length() - 1);
            updatePinLabel();
        }
    }
}
