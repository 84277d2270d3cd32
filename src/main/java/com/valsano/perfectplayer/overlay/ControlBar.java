/*
 * A six-button control bar for the player overlay. setUp builds the icon items, using theme
 * bitmaps or theme image paths, and onItemsChanged lays them out in a row that is mirrored for
 * right-to-left. drawOverlay runs each frame: it dims the screen while fading in, switches the
 * first button between play and pause to match the player, and dispatches taps by item index. For
 * a bar given a parent, it also draws a progress bar after the last item. setUp must run before
 * drawing, because drawOverlay reads item 0 and the items list. The optional parent bar decides
 * whether an open scroll wheel is closed before each action.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.IconItem;

import java.util.ArrayList;

/**
 * Bar of six icon buttons: play/pause, stop, source, video options, update and settings. Index
 * order in the item list fixes which action each tap triggers in drawOverlay.
 */
public class ControlBar extends ScrollWheel {

    /**
     * Cached images for the first button. They are filled by setUp or, when null, captured from
     * item 0 in drawOverlay just before it is swapped, so the swap back restores the same image.
     */
    private Bitmap playIcon = null;
    private Bitmap pauseIcon = null;
    /**
     * True while item 0 shows the pause image, that is, while the player is playing and not
     * paused. drawOverlay uses it so the image and renderer are replaced only on a state change,
     * not on every frame.
     */
    private boolean paused = false;

    private PlaybackController player = null;
    /**
     * A value of -1 turns the dimming off, and 0 means full dimming with no timing. A positive
     * value is the wall-clock millisecond when the fade-in began. startAutoScroll and setFadeStart
     * write it, and drawOverlay sets it to 0 once 400 ms have passed.
     */
    private long fadeStart = -1;
    /**
     * When non-null, this bar is embedded in another bar. It then gets no background dimming,
     * other icon ids and corner radii, and the progress bar. Its scroll state, instead of this
     * bar's own, decides whether goBack runs before an action.
     */
    private ControlBar parent = null;
    /**
     * Gap added per slot, computed in setUp as mul * 0.035. If layoutWithin runs before setUp, the
     * bar is centred as if the gap were zero.
     */
    private float spacing = 0F;

    public ControlBar(PlayerOverlayView parent, PlaybackController player, float x, float y, float width, float height, int itemCount) {
        super(parent, 2, x, y, width, height, ThemeLoader.windowBg, itemCount, ThemeLoader.buttonRollover);
        this.player = player;
    }

    public void layoutWithin(float top, float height, float width) {
        // Centres six slots of (spacing + height) each across the given width. For example, width
        // 1, height 0.1 and spacing 0.035 give a bar 0.81 wide starting at x = 0.095.
        setBounds((width - (spacing + height) * 6) / 2, top, (spacing + height) * 6, height);
    }

    public void setFadeStart(long offset) {
        fadeStart = offset;
    }

    /**
     * mul scales the standalone bar's gap, corner offset and item expansion. The parent argument
     * also sets the field that switches this bar into embedded mode.
     */
    public void setUp(ControlBar parent, float mul) {
        this.parent = parent;
        setItemTapColor(ThemeLoader.buttonPressed);
        setWidthByHeight(true);
        setAlignByHeight(true);
        // The flat theme uses no bitmaps at all. Otherwise each icon comes from ThemeLoader, with
        // a different id depending on whether a parent is given.
        boolean isFlatTheme = ThemeLoader.model == 2;

        Bitmap stopIcon = null;

        Bitmap sourceIcon = null;
        Bitmap videoOptionsIcon = null;
        Bitmap updateIcon = null;
        Bitmap settingsIcon = null;
        float itemExpansion = 0F;

        if (isFlatTheme) {
            // With every bitmap null, each item below falls back to its theme image path.
            playIcon = pauseIcon = stopIcon = sourceIcon = videoOptionsIcon = updateIcon = settingsIcon = null;
            // The standalone expansion scales with mul: mul = 1 gives 0.18, while the embedded bar
            // uses a fixed 0.009.
            itemExpansion = parent != null ? 0.009F : 0.18F * mul;
        } else {
            playIcon = ThemeLoader.getIcon(parent != null ? 2300 : 2301);
            pauseIcon = ThemeLoader.getIcon(parent != null ? 2302 : 2303);
            stopIcon = ThemeLoader.getIcon(parent != null ? 2304 : 2305);
            sourceIcon = ThemeLoader.getIcon(parent != null ? 2306 : 2307);
            videoOptionsIcon = ThemeLoader.getIcon(parent != null ? 2308 : 2309);
            updateIcon = ThemeLoader.getIcon(parent != null ? 2310 : 2311);
            settingsIcon = ThemeLoader.getIcon(parent != null ? 2312 : 2313);
            itemExpansion = 0.005F;

        }

        spacing = mul * 0.035F;

        // Theme images are used only where no bitmap icon is available
        IconItem playerItem = new IconItem(isFlatTheme ? 6 : 1);
        playerItem.bitmap = playIcon;
        if (playIcon == null) {
            playerItem.imagePath = ThemeLoader.toThemeUri("play.png");
        }
        playerItem.gravity = 1;
        // onItemsChanged also reads cornerRadii[1] and [3] as horizontal offsets. Changing them
        // therefore moves items, not just their corners; here the standalone play item gets half a
        // gap.
        playerItem.cornerRadii = parent != null ? (isFlatTheme ? new float[]{0, 0, 0, 0} : new float[]{0, 0.005F, 0, 0}) : new float[]{0, spacing / 2, 0, 0};
        playerItem.expansion = itemExpansion;
        playerItem.backgroundColor = ThemeLoader.buttonBg;

        IconItem stopItem = new IconItem(isFlatTheme ? 6 : 1);
        stopItem.bitmap = stopIcon;
        if (stopIcon == null) {
            stopItem.imagePath = ThemeLoader.toThemeUri("stop.png");
        }
        stopItem.gravity = 1;
        stopItem.cornerRadii = parent != null ? (isFlatTheme ? new float[]{0, 0.002F, 0, 0} : new float[]{0, 0.001F, 0, 0}) : new float[]{0, spacing, 0, 0};
        stopItem.expansion = itemExpansion;
        stopItem.backgroundColor = ThemeLoader.buttonBg;

        IconItem sourceItem = new IconItem(isFlatTheme ? 6 : 1);
        sourceItem.bitmap = sourceIcon;
        if (sourceIcon == null) {
            sourceItem.imagePath = ThemeLoader.toThemeUri("source.png");
        }
        sourceItem.gravity = 1;
        sourceItem.cornerRadii = parent != null ? (isFlatTheme ? new float[]{0, 0.002F, 0, 0} : new float[]{0, 0.001F, 0, 0}) : new float[]{0, spacing, 0, 0};
        sourceItem.expansion = itemExpansion;
        sourceItem.backgroundColor = ThemeLoader.buttonBg;

        IconItem videoOptionsItem = new IconItem(isFlatTheme ? 6 : 1);
        videoOptionsItem.bitmap = videoOptionsIcon;
        if (videoOptionsIcon == null) {
            videoOptionsItem.imagePath = ThemeLoader.toThemeUri("video_options.png");
        }
        videoOptionsItem.gravity = 1;
        videoOptionsItem.cornerRadii = parent != null ? (isFlatTheme ? new float[]{0, 0.002F, 0, 0} : new float[]{0, 0.001F, 0, 0}) : new float[]{0, spacing, 0, 0};
        videoOptionsItem.expansion = itemExpansion;
        videoOptionsItem.backgroundColor = ThemeLoader.buttonBg;

        IconItem updateItem = new IconItem(isFlatTheme ? 6 : 1);
        updateItem.bitmap = updateIcon;
        if (updateIcon == null) {
            updateItem.imagePath = ThemeLoader.toThemeUri("update.png");
        }
        updateItem.gravity = 1;
        updateItem.cornerRadii = parent != null ? (isFlatTheme ? new float[]{0, 0.002F, 0, 0} : new float[]{0, 0.001F, 0, 0}) : new float[]{0, spacing, 0, 0};
        updateItem.expansion = itemExpansion;
        updateItem.backgroundColor = ThemeLoader.buttonBg;

        IconItem settingsItem = new IconItem(isFlatTheme ? 6 : 1);
        settingsItem.bitmap = settingsIcon;
        if (settingsIcon == null) {
            settingsItem.imagePath = ThemeLoader.toThemeUri("settings.png");
        }
        settingsItem.gravity = 1;
        settingsItem.cornerRadii = parent != null ? (isFlatTheme ? new float[]{0, 0.002F, 0, 0} : new float[]{0, 0.001F, 0, 0}) : new float[]{0, spacing, 0, 0};
        settingsItem.expansion = itemExpansion;
        settingsItem.backgroundColor = ThemeLoader.buttonBg;

        // The order in this list is the contract drawOverlay relies on. Index 0 is the play/pause
        // button, indices 1 to 5 map to stop, source, video options, update and settings, and the
        // last item anchors the progress bar.
        ArrayList<TouchWidget> list = new ArrayList<>(6);
        list.add(playerItem);
        list.add(stopItem);
        list.add(sourceItem);
        list.add(videoOptionsItem);
        list.add(updateItem);
        list.add(settingsItem);
        setItems(list);
        // Positions the new items against the bounds that are already set.
        onItemsChanged();
    }

    @Override
    public boolean setBounds(float x, float y, float width, float height) {

        // Items are re-laid out only when the superclass reports that the bounds actually changed.
        boolean changed = super.setBounds(x, y, width, height);
        if (changed) {
            onItemsChanged();
        }
        return changed;
    }

    @Override
    public int[] draw(Canvas canvas) {
        // Passing a null renderer means the progress bar is never drawn through this path.
        return drawOverlay(canvas, null);
    }

    /**
     * Returns the superclass draw result unchanged. result[0] is the hit item index, and a
     * negative value means no item.
     */
    public int[] drawOverlay(Canvas canvas, OsdRenderer osdRenderer) {
        // Dim the screen behind the bar, fading in over 400 ms
        if (parent == null && isScrollActive() && fadeStart >= 0) {
            // p ramps from 0 to 1 over 400 ms, and the alpha is p * 0.75 * 255. For example, 200
            // ms after the start, p is 0.5 and the alpha is 96. After 400 ms, fadeStart becomes 0,
            // so later frames skip the timing and draw alpha 191. A clock that reads earlier than
            // fadeStart gives p = 0.
            float p = 1;
            if (fadeStart > 0) {
                float elapsed = (System.currentTimeMillis() - fadeStart) / 400f;
                if (elapsed < 0) {
                    p = 0;
                } else if (elapsed > 1) {
                    fadeStart = 0;
                } else {
                    p = elapsed;
                }
            }
            canvas.drawColor(Color.argb(Math.round(p * 0.75F * 255), 0, 0, 0));
        }

        if (items != null) {
            // Playing and not paused means item 0 must offer pause. When no pause bitmap exists,
            // the pause.png theme path is used instead.
            if (player.isPlaying() && !player.isPaused()) {

                if (!paused) {
                    if (playIcon == null) {
                        // The current image is captured before it is replaced, so the else branch
                        // can restore it.
                        playIcon = ((IconItem) items.get(0)).getBitmap();
                    }
                    if (pauseIcon != null) {
                        ((IconItem) items.get(0)).bitmap = pauseIcon;
                    } else {
                        ((IconItem) items.get(0)).imagePath = ThemeLoader.toThemeUri("pause.png");
                    }
                    ((IconItem) items.get(0)).updateRenderer();
                    paused = true;
                }
            } else {
                // The player is stopped or paused, so item 0 goes back to play. If the pause
                // bitmap was never known, it is taken from the item first.
                if (paused) {
                    if (pauseIcon == null) {
                        pauseIcon = ((IconItem) items.get(0)).getBitmap();
                    }
                    if (playIcon != null) {
                        ((IconItem) items.get(0)).bitmap = playIcon;
                    } else {
                        ((IconItem) items.get(0)).imagePath = ThemeLoader.toThemeUri("play.png");
                    }
                    ((IconItem) items.get(0)).updateRenderer();
                    paused = false;
                }
            }
        }
        int[] result = super.draw(canvas);
        if (result != null) {
            if (result[0] >= 0) {
                // A tap highlights the hit item before its action runs.
                selectItem(result[0]);
            }
            // Each action first calls goBack if the relevant wheel is scroll-active, which is the
            // parent's when embedded and this bar's otherwise. Then it runs the item's own action;
            // item 0 calls handleOk.
            if (result[0] == 0) {
                if (parent == null ? isScrollActive() : parent.isScrollActive()) {
                    overlayView.goBack();
                }
                overlayView.handleOk();
            } else if (result[0] == 1) {
                if (parent == null ? isScrollActive() : parent.isScrollActive()) {
                    overlayView.goBack();
                }
                player.stop();
            } else if (result[0] == 2) {
                if (parent == null ? isScrollActive() : parent.isScrollActive()) {
                    overlayView.goBack();
                }
                overlayView.showSourceMenu();
            } else if (result[0] == 3) {
                // The video options action calls goBack only while the player is playing, so the
                // options can open on top of the wheel when nothing plays.
                if (player.isPlaying() && (parent == null ? isScrollActive() : parent.isScrollActive())) {
                    overlayView.goBack();
                }
                overlayView.showVideoOptions();
            } else if (result[0] == 4) {
                if (parent == null ? isScrollActive() : parent.isScrollActive()) {
                    overlayView.goBack();
                }
                overlayView.setOsdBusy(false);
            } else if (result[0] == 5) {
                if (parent == null ? isScrollActive() : parent.isScrollActive()) {
                    overlayView.goBack();
                }
                // On the standalone bar, this preference turns the settings button into an exit
                // confirmation. The embedded bar always opens settings.
                if (parent == null && MainActivity.preferences.getBoolean("pref_key_exit_insteadof_settings", false)) {
                    overlayView.confirmExit(false);
                } else {
                    overlayView.openSettings(false, false);
                }
            }
        }

        // Progress bar drawn beside the last item
        if (parent != null && osdRenderer != null && isScrollActive() && !osdRenderer.isOsdVisible(true)) {
            // Fractions of the last item set the progress bar's position. When that item is sized
            // by height, its values are converted to width units by multiplying by height / width;
            // on a 1920x1080 canvas, 0.5 becomes 0.28125. Left-to-right, the bar starts after the
            // last item plus a 0.008 gap and ends 0.012 before the right edge. Right-to-left, it
            // starts at 0.012 and stops 0.02 short of the item's left edge.
            float[] fracs = items.get(items.size() - 1).getFractions();
            float seekX;
            float seekY;
            float seekWidth;
            if (PlayerOverlayView.isRightToLeft) {
                if (items.get(items.size() - 1).isAlignByHeight()) {
                    fracs[0] = fracs[0] * canvas.getHeight() / canvas.getWidth();
                }
                seekX = canvas.getHeight() * 0.012F / canvas.getWidth();
                // Vertically centres the 0.026-high bar within the control bar's height.
                seekY = top + ((height - 0.025999999F) / 2F);
                seekWidth = fracs[0] - (canvas.getHeight() * 0.02F / canvas.getWidth());
            } else {
                if (items.get(items.size() - 1).isAlignByHeight()) {
                    fracs[0] = fracs[0] * canvas.getHeight() / canvas.getWidth();
                }
                fracs[0] += canvas.getHeight() * 0.008F / canvas.getWidth();
                if (items.get(items.size() - 1).isWidthByHeight()) {
                    fracs[2] = fracs[2] * canvas.getHeight() / canvas.getWidth();
                }
                seekX = fracs[0] + fracs[2];
                seekY = top + ((height - 0.025999999F) / 2F);
                // The bar width is converted with the same height / width factor before the item's
                // end and the margin are subtracted.
                seekWidth = (width * canvas.getHeight() / canvas.getWidth()) - (fracs[0] + fracs[2] + (canvas.getHeight() * 0.012F / canvas.getWidth()));
            }
            osdRenderer.drawProgressBar(canvas, seekX, seekY, seekWidth, 0.025999999F, true, animationProgress);
        }
        return result;
    }

    @Override
    public void onItemsChanged() {
        // extraSpacing adds up cornerRadii[1] + [3] of every earlier item, and each item is also
        // shifted by its own cornerRadii[1]. With standalone gap s, item 0 sits at left + s/2,
        // item 1 at left + itemWidth + 1.5s, and item 2 at left + 2·itemWidth + 2.5s. The
        // right-to-left branch mirrors these positions from the right edge.
        if (items != null) {
            float extraSpacing = 0;
            for (int i = 0; i < items.size(); i++) {
                if (PlayerOverlayView.isRightToLeft) {
                    items.get(i).setFractions((left + width) - (itemWidth * (i + 1) + extraSpacing + ((IconItem) items.get(i)).cornerRadii[1]), top, itemWidth, itemHeight);
                } else {
                    items.get(i).setFractions(left + itemWidth * i + extraSpacing + ((IconItem) items.get(i)).cornerRadii[1], top, itemWidth, itemHeight);
                }
                extraSpacing += ((IconItem) items.get(i)).cornerRadii[1] + ((IconItem) items.get(i)).cornerRadii[3];
            }
        }
    }

    @Override
    public void startAutoScroll(int selectedItem) {
        super.startAutoScroll(selectedItem);
        // Only a standalone bar with a real selection starts the fade-in. Any other call turns the
        // dimming off.
        if (parent == null && selectedItem >= 0) {
            fadeStart = System.currentTimeMillis();
        } else {
            fadeStart = -1;
        }
    }
}
