/*
 * Provides a channel search typed one letter at a time. This wheel is the letter column and offers
 * only the letters that can extend the current query; beside it is a result list, and above both
 * is a query field row. Confirming a letter appends it to query, and rebuildResults recomputes
 * both columns; deleting pops the last letter. searchMode decides which column keys, scrolling and
 * confirm act on, and setSearchMode saves and restores each column's selection as focus moves.
 * Opening a result parses its list index back from subText and passes the channel to playChannel.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.channel.ChannelHelper;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"Convert2Diamond"})
public class SearchOverlay extends ScrollWheel {
    // The whole overlay area in canvas fractions. Below one row used by queryField, the letter
    // column takes 20% and the result list 80%.
    private float boundsLeft = 0.0f;
    private float boundsTop = 0.0f;
    private float boundsWidth = 0.0f;
    private float boundsHeight = 0.0f;
    // True when focus is on the letter column and false when it is on the result list. It starts
    // false so that the constructor's setSearchMode(true) takes effect.
    private boolean searchMode = false;

    private MenuItem queryField = null;
    private ScrollWheel resultList = null;

    private ArrayList<Channel> channels = null;
    // Matches sorted by name. Each result item's subText is its index here, so this list must stay
    // in step with resultList's items.
    private ArrayList<Channel> matches = null;
    // When this set is non-null, channels whose account number is non-zero and not in the set are
    // skipped.
    private HashSet<Integer> allowedIds = null;

    // filterMode 5 also lets hidden channels through; no other value is tested.
    private int filterMode = 0;
    private boolean showIds = false;
    // Null until the first letter is appended. A null query makes rebuildResults match any single
    // character.
    private StringBuilder query = null;

    private RectF boundsRect = new RectF();
    private Paint backgroundPaint = new Paint();

    // These hold the saved selection of the letter column and of the result list while the other
    // column has focus.
    private int previousIndex = 0;
    private int searchIndex = 0;

    public SearchOverlay(PlayerOverlayView playerOverlayView, float startX, float startY, float width, float height, ArrayList<Channel> list, HashSet<Integer> set, int mode, boolean showId) {
        super(playerOverlayView, 0.0f, 0.0f, 0.0f, 0.0f, 0, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
        if (PlayerOverlayView.isRightToLeft) {
            // Right-to-left puts the letter column on the right 20% and the results on the left
            // 80%.
            setBounds((width * 0.8f) + startX, PlayerOverlayView.rowHeight + startY, width * 0.2f, height - PlayerOverlayView.rowHeight);
        }
        else {
            setBounds(startX, PlayerOverlayView.rowHeight + startY, width * 0.2f, height - PlayerOverlayView.rowHeight);
        }

        boundsLeft = startX;
        boundsTop = startY;
        boundsWidth = width;
        boundsHeight = height;
        setInertiaEnabled(true);
        setFollowSelection(true);
        queryField = new MenuItem();
        queryField.labelSize = ThemeLoader.windowTitle;
        queryField.backgroundColor = ThemeLoader.windowTitleBg;
        queryField.textDirection = (PlayerOverlayView.isRightToLeft ? 2 : 0);
        queryField.icon = ThemeLoader.getIcon(2008);
        queryField.setFractions(boundsLeft, boundsTop, boundsWidth, PlayerOverlayView.rowHeight);
        queryField.rebuild();

        resultList = new ScrollWheel(playerOverlayView, 0.0f, 0.0f, 0.0f, 0.0f, 0, ThemeLoader.selectionBg, ThemeLoader.rolloverBg);
        if (PlayerOverlayView.isRightToLeft) {
            resultList.setBounds(startX, PlayerOverlayView.rowHeight + startY, 0.8f * width, height - PlayerOverlayView.rowHeight);
        }
        else {
            resultList.setBounds((0.2f * width) + startX, PlayerOverlayView.rowHeight + startY, 0.8f * width, height - PlayerOverlayView.rowHeight);
        }

        resultList.setInertiaEnabled(true);
        resultList.setFollowSelection(true);
        channels = list;
        allowedIds = set;
        filterMode = mode;
        showIds = showId;
        rebuildResults();
        setSearchMode(true);
    }

    private void setSearchMode(boolean enabled) {
        // Returning early on no change keeps a redundant call from overwriting the saved indices.
        if (searchMode == enabled) {
            return;
        }
        searchMode = enabled;
        // Entering letter focus restores the saved letter index, saves the result selection (with
        // -1 stored as 0) and clears it. Leaving does the reverse.
        if (enabled) {
            if ((items != null) && (items.size() > 0) && (previousIndex < items.size())) {
                setSelectedIndex(previousIndex);
            }
            searchIndex = resultList.getSelectedIndex();
            if (searchIndex < 0) {
                searchIndex = 0;
            }
            resultList.setSelectedIndex(-1);
            return;
        }
        // The size check skips the restore when the result list has shrunk below the saved index.
        if ((resultList.getItems() != null) && (resultList.getItems().size() > 0) && (searchIndex < resultList.getItems().size())) {
            resultList.setSelectedIndex(searchIndex);
        }
        previousIndex = getSelectedIndex();
        if (previousIndex < 0) {
            previousIndex = 0;
        }
        setSelectedIndex(-1);
    }

    private void rebuildResults() {
        // Both saved indices are reset because the rebuilt columns no longer line up with the old
        // ones.
        previousIndex = 0;
        searchIndex = 0;
        if (channels != null) {
            // Collects the channels matching the query and the letters that may follow it
            Pattern pattern = Pattern.compile(query == null ? "." : Pattern.quote(query.toString()) + ".?", Pattern.CASE_INSENSITIVE);
            // The pattern is the literal query plus one optional following character, matched
            // case-insensitively. With no query it is any single character, so every character of
            // every name is offered. suffixChars gathers those following characters in upper case.
            HashSet suffixChars = new HashSet();
            HashSet matchedChannels = new HashSet();

            for (Channel channel : channels) {
                // Nameless channels are skipped, and hidden ones are skipped too unless filterMode
                // is 5.
                if ((channel.name != null) && ((filterMode == 5) || !ChannelHelper.isHidden(channel))) {
                    if ((allowedIds != null) && (channel.account != null) && (channel.account.number != 0) && !allowedIds.contains(channel.account.number)) {
                        continue;
                    }

                    Matcher matcher = pattern.matcher(channel.name);
                    boolean matched = false;
                    while (matcher.find()) {
                        String suffixStr;
                        if (matcher.end() == channel.name.length()) {
                            suffixStr = channel.name.substring(matcher.start());
                        }
                        else {
                            suffixStr = channel.name.substring(matcher.start(), matcher.end());
                        }

                        // Example: query "ne" on "News One" first finds "New" and adds 'W'. The
                        // next find is "ne" at the end, which equals the query, so no letter is
                        // added, but the channel still counts as matched once.
                        if (suffixStr.length() > 0) {
                            if ((query == null) || !suffixStr.equalsIgnoreCase(query.toString())) {
                                suffixChars.add(Character.toUpperCase(suffixStr.charAt(suffixStr.length() - 1)));
                            }

                            if (!matched) {
                                matchedChannels.add(channel);
                                matched = true;
                            }
                        }
                    }
                }
            }

            // The HashSet drops repeated channels. The copy is then sorted by name ignoring case,
            // and entries with a null name compare as equal.
            matches = new ArrayList<Channel>(matchedChannels);
            Collections.sort(matches, new Comparator() {
                public int compareChannels(Channel ch1, Channel ch2) {
                    if ((ch1 != null) && (ch2 != null) && (ch1.name != null) && (ch2.name != null)) {
                        return ch1.name.compareToIgnoreCase(ch2.name);
                    }
                    return 0;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareChannels((Channel) o1, (Channel) o2);
                }
            });

            ArrayList<TouchWidget> list = null;

            for (int i = 0; i < matches.size(); i++) {
                if (list == null) {
                    list = new ArrayList<TouchWidget>();
                }

                MenuItem item = new MenuItem();
                Channel channel = matches.get(i);
                item.labelText = channel.name;
                item.textDirection = PlayerOverlayView.isRightToLeft ? 2 : 0;
                item.labelSize = ThemeLoader.windowItem;
                // This is the index in matches that openSelected parses back.
                item.subText = Integer.toString(i);

                // The badge shows the account number only when showIds is set and the number is
                // positive.
                if (showIds && (channel.account != null) && (channel.account.number > 0)) {
                    item.badgeIconIndex = channel.account.number;
                }

                list.add(item);
            }

            resultList.setItems(list);
            if (list != null) {
                ArrayList<TouchWidget> list2 = null;

                // The letter column is built only for two or more results. With one result, or
                // with no new letters, it is emptied and focus moves to the results, where
                // setSearchMode selects the first entry.
                if (list.size() >= 2) {
                    ArrayList<Character> sortedChars = new ArrayList<Character>(suffixChars);
                    Collections.sort(sortedChars);

                    for (Character suffixChar : sortedChars) {
                        if (list2 == null) {
                            list2 = new ArrayList<TouchWidget>();
                        }

                        MenuItem item = new MenuItem();
                        item.labelText = suffixChar.toString();
                        item.textDirection = 1;
                        item.labelSize = ThemeLoader.windowItem;
                        list2.add(item);
                    }

                    setItems(list2);
                }

                if (list2 == null) {
                    setItems((ArrayList<TouchWidget>) null);
                    setSearchMode(false);
                }
                else {
                    // Otherwise focus stays on the letters and no result is highlighted.
                    resultList.setSelectedIndex(-1);
                }
            }
            else {
                // With no matches the letter column is emptied but focus is left where it was, so
                // a later delete reaches the query branch.
                setItems((ArrayList<TouchWidget>) null);
            }
        }
        else {
            // Without a channel list both columns are emptied.
            setItems((ArrayList<TouchWidget>) null);
            resultList.setItems((ArrayList<TouchWidget>) null);
        }
    }

    private void moveForward() {
        if (searchMode) {
            setSearchMode(false);
        }
        else {
            resultList.skipForward();
        }
    }

    private void deleteLastChar() {
        // From the results, with letters available, the first press only returns focus to the
        // letters. Otherwise the press deletes a letter.
        if (!searchMode && (items != null) && (items.size() != 0)) {
            setSearchMode(true);
        }
        else {
            setSearchMode(true);
            if ((query != null) && (query.length() > 0)) {
                // The removed letter is kept so it can be selected again in the rebuilt column.
                // For example, deleting from "NE" leaves "N" and lands on "E" among the letters
                // that follow "N".
                String removedChar = Character.toString(query.charAt(query.length() - 1));
                query.setLength(query.length() - 1);
                queryField.labelText = query.toString();
                queryField.rebuild();
                rebuildResults();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        if ((items.get(i) instanceof MenuItem) && removedChar.equals(((MenuItem) items.get(i)).labelText)) {
                            setSelectedIndex(i);
                            break;
                        }
                    }
                }

                resultList.setSelectedIndex(-1);
            }
            else {
                // With an empty query the key pages the letter column back instead.
                skipBackward();
            }
        }
    }

    private void openSelected() {
        TouchWidget selectedItem = resultList.getSelectedItem();
        if (selectedItem instanceof MenuItem) {
            try {
                // A subText that fails to parse is caught, and nothing is played.
                int index = Integer.parseInt(((MenuItem) selectedItem).subText);
                if ((matches != null) && (index < matches.size())) {
                    overlayView.playChannel(matches.get(index));
                }
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public int[] draw(Canvas canvas) {
        // The background, query field and result list are drawn only while the wheel is active,
        // but super.draw draws the letter column either way.
        if (isScrollActive()) {
            backgroundPaint.setAntiAlias(true);
            float left = boundsLeft * canvas.getWidth();
            float right = (boundsWidth * canvas.getWidth()) + left;
            float top = boundsTop * canvas.getHeight();
            float bottom = (boundsHeight * canvas.getHeight()) + top;

            boundsRect.set(left, top, right, bottom);
            // The fill colour is applied together with the wheel's animationProgress.
            ColorFill.applyColor(ThemeLoader.windowBg, super.animationProgress, backgroundPaint);
            backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(boundsRect, backgroundPaint);
            // A tap on the query field row, reported as 1, deletes the last letter.
            if (queryField.draw(canvas, null) == 1) {
                TouchInputState.setPressed(true);
                deleteLastChar();
            }

            int[] result2 = resultList.draw(canvas);
            if (result2 != null) {
                // A tapped result moves focus to the results and opens only when selectItem
                // returns true. result2[3] == 1 with no tapped index only moves focus.
                if (result2[0] >= 0) {
                    setSearchMode(false);
                    if (resultList.selectItem(result2[0])) {
                        openSelected();
                    }
                }
                else if (result2[3] == 1) {
                    setSearchMode(false);
                }
            }
        }

        int[] result = super.draw(canvas);
        if (result != null) {
            if (result[0] >= 0) {
                // A tapped letter moves focus to the letters and appends it via confirm.
                setSearchMode(true);
                if (selectItem(result[0])) {
                    confirm();
                }
            }
            else if (result[3] == 1) {
                // As with the results, result[3] == 1 alone only moves focus, here back to the
                // letters.
                setSearchMode(true);
            }
        }

        return result;
    }

    @Override
    public void release() {
        // The letter column, the query field and the result list are released together.
        super.release();
        queryField.onRelease();
        resultList.release();
    }

    public void scrollUp(boolean paged) {
        // Paged moves skip by a page and single moves select the neighbour, both in whichever
        // column has focus.
        if (searchMode) {
            if (paged) {
                skipBackward();
            }
            else {
                selectPrevious();
            }
        }
        else if (paged) {
            resultList.skipBackward();
        }
        else {
            resultList.selectPrevious();
        }
    }

    public void scrollDown(boolean paged) {
        // This mirrors scrollUp in the forward direction.
        if (searchMode) {
            if (paged) {
                skipForward();
            }
            else {
                selectNext();
            }
        }
        else if (paged) {
            resultList.skipForward();
        }
        else {
            resultList.selectNext();
        }
    }

    // The actions of moveRight and moveLeft swap under right-to-left, so the physical
    // direction keeps its meaning.
    public void moveRight() {
        if (PlayerOverlayView.isRightToLeft) {
            deleteLastChar();
        }
        else {
            moveForward();
        }
    }

    public void moveLeft() {
        if (PlayerOverlayView.isRightToLeft) {
            moveForward();
        }
        else {
            deleteLastChar();
        }
    }

    // A typed letter or digit is picked in the letter column, where it is offered, and appended.
    public void typeLetter(char letter) {
        // Letters are upper-cased to match the labels built in rebuildResults, and a letter the
        // column does not offer is ignored.
        for (int i = 0; (items != null) && (i < items.size()); i++) {
            if ((items.get(i) instanceof MenuItem) && String.valueOf(Character.toUpperCase(letter)).equals(((MenuItem) items.get(i)).labelText)) {
                setSearchMode(true);
                setSelectedIndex(i);
                confirm();
                return;
            }
        }
    }

    // With letter focus this appends the selected label to query and rebuilds; with result focus
    // it opens the selected channel.
    public void confirm() {
        if (searchMode) {
            TouchWidget item = getSelectedItem();
            if (item instanceof MenuItem) {
                // The query is created on the first append, which ends the match-anything mode.
                if (query == null) {
                    query = new StringBuilder();
                }

                query.append(((MenuItem) item).labelText);
                queryField.labelText = query.toString();
                queryField.rebuild();
                rebuildResults();
            }
        }
        else {
            openSelected();
        }
    }
}
