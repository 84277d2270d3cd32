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
import com.valsano.perfectplayer.util.AppTheme;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Panel showing a title, a description and an optional image on the far side of the reading
 * direction.
 */
public class NowPlayingPanel extends ScrollWheel {
    private MenuItem titleItem;
    private TwoLineLabel descriptionItem;
    private ImageWidget imageWidget;
    private boolean imageVisible;
    private String imageUrl;

    public NowPlayingPanel(PlayerOverlayView playerOverlayView) {
        super(playerOverlayView, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0, 0);
        this.titleItem = null;
        this.descriptionItem = null;
        this.imageWidget = null;
        this.imageVisible = true;
        this.imageUrl = null;
        // Right-to-left layouts mirror the padding so the gap faces the image.
        if (PlayerOverlayView.isRightToLeft) {
            setItemMargin(new float[]{0.003f, 0.006f, 0.003f, 0.0f});
            setItemPadding(new float[]{0.003f, 0.006f, 0.003f, 0.0f});
        } else {
            setItemMargin(new float[]{0.003f, 0.0f, 0.003f, 0.006f});
            setItemPadding(new float[]{0.003f, 0.0f, 0.003f, 0.006f});
        }
        setFlipX(false);
        setAutoScaleItems(false);
        // the description fills the panel beside the image (onItemsChanged)
        setAutoLayout(false);
    }

    private void showImage(String str) {
        if (this.imageWidget == null) {
            this.imageWidget = new ImageWidget(true);
            if (PlayerOverlayView.isRightToLeft) {
                // The image takes the left quarter in right-to-left layouts and the right quarter
                // otherwise.
                this.imageWidget.setBounds(0.0f, 0.0625f, 0.25f, this.height - this.topPadding);
                this.imageWidget.setPadding(new float[]{0.003f, 0.006f, 0.003f, 0.0f});
            } else {
                this.imageWidget.setBounds(0.75f, 0.0625f, 0.25f, this.height - this.topPadding);
                this.imageWidget.setPadding(new float[]{0.003f, 0.0f, 0.003f, 0.006f});
            }
            this.imageWidget.setScaleByHeight(false);
            this.imageWidget.setAlignX(1);
        }
        // Reloads only when the URL changes, so repeated calls with the same URL do not refetch or
        // flicker.
        if (this.imageUrl == null || !this.imageUrl.equals(str)) {
            URL url;
            this.imageUrl = str;
            // Clears the old bitmap first so a stale image is not shown while the new one loads.
            this.imageWidget.setBitmap(null);
            try {
                url = new URL(str);
            } catch (MalformedURLException e) {
                // A malformed URL is still passed on, as null.
                url = null;
            }
            AppTheme.loadUrlImage(url, this.imageWidget, 0, 0, true);
        }
    }

    /**
     * Creates the title and description items on first use, then updates only the text that
     * changed.
     */
    public void setContent(String str, String str2, String str3) {
        int i = 0;
        boolean isNew = this.titleItem == null;
        if (isNew) {
            this.titleItem = new MenuItem();
            this.titleItem.backgroundColor = ThemeLoader.windowTitleBg;
            this.titleItem.labelSize = ThemeLoader.windowTitle;
            this.titleItem.textDirection = 1;
            this.titleItem.setIndicator(true, 2000, 2000);
        }
        // Null and non-null count as different, so clearing the title also updates it.
        if ((str == null && this.titleItem.labelText != null) || (str != null && !str.equals(this.titleItem.labelText)) || isNew) {
            this.titleItem.labelText = str;
            setHeader(this.titleItem);
        }
        if (this.descriptionItem == null) {
            this.descriptionItem = new TwoLineLabel();
            this.descriptionItem.textStyle = ThemeLoader.windowItem;
            // Line spacing follows the current UI size level.
            this.descriptionItem.lineSpacing = PlayerOverlayView.scaleFactors[PlayerOverlayView.uiSizeLevel] * 0.035375f;
        }
        if (isNew || ((str2 == null && this.descriptionItem.labelText != null) || (str2 != null && !str2.equals(this.descriptionItem.labelText)))) {
            this.descriptionItem.labelText = str2;
            this.descriptionItem.fallbackText = null;
            i = 1;
        }
        // Replacing the item list only on change avoids relayout on every refresh.
        if (i != 0) {
            ArrayList<TouchWidget> arrayList = new ArrayList<>(1);
            arrayList.add(this.descriptionItem);
            setItems(arrayList);
        }
        showImage(str3);
    }

    @Override
    public int[] draw(Canvas canvas) {
        int[] draw = super.draw(canvas);
        if (this.imageVisible && this.imageWidget != null) {
            this.imageWidget.drawDefault(canvas);
        }
        return draw;
    }

    /**
     * The first item fills the width minus the image's quarter, e.g. width 1.0 leaves 0.75 for
     * text; if the image is hidden it gets the full width.
     */
    @Override
    public void onItemsChanged() {
        float f = 0.0f;
        if (this.items != null && this.items.size() > 0) {
            if (PlayerOverlayView.isRightToLeft) {
                TouchWidget touchWidget = (TouchWidget) this.items.get(0);
                float f2 = this.left;
                float f3 = this.top + this.topPadding;
                float f4 = this.width;
                if (this.imageVisible) {
                    f = 0.25f;
                }
                // In right-to-left layouts the text also shifts right by the same quarter.
                touchWidget.setFractions(f2 + f, f3, f4 - f, this.height - this.topPadding);
                if (this.imageWidget != null) {
                    this.imageWidget.setBounds(0.0f, 0.0625f, 0.25f, this.height - this.topPadding);
                    return;
                }
                return;
            }
            TouchWidget touchWidget2 = (TouchWidget) this.items.get(0);
            float f5 = this.left;
            float f4 = this.top + this.topPadding;
            float f6 = this.width;
            if (this.imageVisible) {
                f = 0.25f;
            }
            touchWidget2.setFractions(f5, f4, f6 - f, this.height - this.topPadding);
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
     * Takes effect on the next draw and the next item change; the image is still loaded when
     * hidden.
     */
    public void setImageVisible(boolean visible) {
        this.imageVisible = visible;
    }

    public Bitmap getImageBitmap() {
        return this.imageWidget != null ? this.imageWidget.getBitmap() : null;
    }
}
