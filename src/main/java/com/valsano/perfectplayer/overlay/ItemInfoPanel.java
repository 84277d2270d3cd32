/*
 * Shows an item's title, description and an optional image loaded from a URL, with the image in a
 * quarter-width column on the right, or on the left when PlayerOverlayView.isRightToLeft is set.
 * setContent builds the title and description widgets once, updates them only when their text
 * changes, and hands the URL to showImage. showImage creates the image widget on first use and
 * loads only a new URL. onItemsChanged fits the description beside the image, and draw paints the
 * image over the base content.
 */
package com.valsano.perfectplayer.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.ImageWidget;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.MenuItem;
import com.valsano.perfectplayer.ui.widget.TwoLineLabel;
import com.valsano.perfectplayer.util.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ItemInfoPanel extends ScrollWheel {
    private MenuItem titleItem;
    private TwoLineLabel descriptionItem;
    private ImageWidget imageWidget;
    /**
     * When false, draw skips the image and onItemsChanged gives the description the full width.
     */
    private boolean imageVisible;
    /**
     * Last URL given to showImage, compared to skip reloading the same image.
     */
    private String imageUrl;

    public ItemInfoPanel(PlayerOverlayView playerOverlayView) {
        super(playerOverlayView, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0);
        this.titleItem = null;
        this.descriptionItem = null;
        this.imageWidget = null;
        this.imageVisible = true;
        this.imageUrl = null;
        // The 0.006 value swaps sides between the two directions, mirroring the spacing along with
        // the image column.
        if (PlayerOverlayView.isRightToLeft) {
            setItemMargin(new float[]{0.003f, 0.006f, 0.003f, 0.0f});
            setItemPadding(new float[]{0.003f, 0.006f, 0.003f, 0.0f});
        } else {
            setItemMargin(new float[]{0.003f, 0.0f, 0.003f, 0.006f});
            setItemPadding(new float[]{0.003f, 0.0f, 0.003f, 0.006f});
        }
        setWidthByHeight(false);
        setAutoScaleItems(false);
        // the description fills the panel beside the image (onItemsChanged)
        setAutoLayout(false);
    }

    /**
     * Creates the image widget on the first call; loads newUrl only when it differs from imageUrl,
     * so a repeated URL keeps the current bitmap.
     */
    private void showImage(String newUrl) {
        if (this.imageWidget == null) {
            this.imageWidget = new ImageWidget(true);
            if (PlayerOverlayView.isRightToLeft) {
                // These bounds must match the ones onItemsChanged sets again on each relayout; the
                // height leaves out the top padding.
                this.imageWidget.setBounds(0.0f, 0.0625f, 0.25f, this.height - this.topPadding);
                this.imageWidget.setPadding(new float[]{0.003f, 0.006f, 0.003f, 0.0f});
            } else {
                this.imageWidget.setBounds(0.75f, 0.0625f, 0.25f, this.height - this.topPadding);
                this.imageWidget.setPadding(new float[]{0.003f, 0.0f, 0.003f, 0.006f});
            }
            this.imageWidget.setScaleByHeight(false);
            this.imageWidget.setAlignX(1);
        }
        if (this.imageUrl == null || !this.imageUrl.equals(newUrl)) {
            URL url;
            this.imageUrl = newUrl;
            // Cleared first so the picture for the old URL does not stay on screen for the new
            // one.
            this.imageWidget.setBitmap(null);
            try {
                url = new URL(newUrl);
            } catch (MalformedURLException e) {
                // A malformed URL is handed to the loader as null, after the bitmap has already
                // been cleared.
                url = null;
            }
            ImageLoader.loadUrlImage(url, this.imageWidget, 0, 0, true);
        }
    }

    /**
     * Safe to call repeatedly with the same values: the title header is reset only when the title
     * text changes (null compared as a value), and the item list is replaced only on the first
     * call or when the description changes.
     */
    public void setContent(String title, String description, String imageUrl) {
        boolean descriptionChanged = false;
        boolean isNew = this.titleItem == null;
        if (isNew) {
            this.titleItem = new MenuItem();
            this.titleItem.backgroundColor = ThemeLoader.windowTitleBg;
            this.titleItem.labelSize = ThemeLoader.windowTitle;
            this.titleItem.textDirection = 1;
            this.titleItem.setScrolling(true, 2000, 2000);
        }
        if ((title == null && this.titleItem.labelText != null) || (title != null && !title.equals(this.titleItem.labelText)) || isNew) {
            this.titleItem.labelText = title;
            setHeader(this.titleItem);
        }
        if (this.descriptionItem == null) {
            this.descriptionItem = new TwoLineLabel();
            this.descriptionItem.textStyle = ThemeLoader.windowItem;
            this.descriptionItem.lineSpacing = PlayerOverlayView.scaleFactors[PlayerOverlayView.uiSizeLevel] * 0.035375f;
        }
        if (isNew || ((description == null && this.descriptionItem.labelText != null) || (description != null && !description.equals(this.descriptionItem.labelText)))) {
            this.descriptionItem.labelText = description;
            this.descriptionItem.fallbackText = null;
            descriptionChanged = true;
        }
        // Replacing the one-item list puts the new description into the scroll wheel; unchanged
        // text keeps the current list.
        if (descriptionChanged) {
            ArrayList<TouchWidget> arrayList = new ArrayList<>(1);
            arrayList.add(this.descriptionItem);
            setItems(arrayList);
        }
        showImage(imageUrl);
    }

    @Override
    public int[] draw(Canvas canvas) {
        // The image is painted after the base content so it sits on top; the base result is
        // returned unchanged.
        int[] result = super.draw(canvas);
        if (this.imageVisible && this.imageWidget != null) {
            this.imageWidget.drawDefault(canvas);
        }
        return result;
    }

    @Override
    public void onItemsChanged() {
        // Only the first item, the description, is laid out. Example: with width 1.0 and the image
        // visible, the text gets width 0.75, starting at left + 0.25 in right-to-left mode and at
        // left otherwise; with the image hidden it gets the full 1.0.
        float imageWidth = 0.0f;
        if (this.items != null && this.items.size() > 0) {
            if (PlayerOverlayView.isRightToLeft) {
                TouchWidget textItem = this.items.get(0);
                if (this.imageVisible) {
                    imageWidth = 0.25f;
                }
                textItem.setFractions(this.left + imageWidth, this.top + this.topPadding, this.width - imageWidth, this.height - this.topPadding);
                if (this.imageWidget != null) {
                    this.imageWidget.setBounds(0.0f, 0.0625f, 0.25f, this.height - this.topPadding);
                    return;
                }
                return;
            }
            TouchWidget textItem = this.items.get(0);
            if (this.imageVisible) {
                imageWidth = 0.25f;
            }
            textItem.setFractions(this.left, this.top + this.topPadding, this.width - imageWidth, this.height - this.topPadding);
            if (this.imageWidget != null) {
                this.imageWidget.setBounds(0.75f, 0.0625f, 0.25f, this.height - this.topPadding);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        if (this.imageWidget != null) {
            this.imageWidget.release();
        }
    }

    /**
     * Only sets the flag: draw reacts at once, but the description width changes at the next
     * onItemsChanged.
     */
    public void setImageVisible(boolean visible) {
        this.imageVisible = visible;
    }

    /**
     * Null before setContent has run, and possibly right after a URL change, since showImage
     * clears the bitmap before loading.
     */
    public Bitmap getImageBitmap() {
        return this.imageWidget != null ? this.imageWidget.getBitmap() : null;
    }
}
