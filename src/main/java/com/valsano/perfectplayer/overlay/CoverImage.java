package com.valsano.perfectplayer.overlay;

import android.graphics.Canvas;

import com.valsano.perfectplayer.draw.ImageWidget;

/**
 * The info bar's cover: a channel's logo, or a tile of its name's initial where there is none, or
 * a picture of the file playing.
 */
public class CoverImage extends ImageWidget {
    private float width;
    private float height;

    public CoverImage(float x, float y, float width, float height) {
        super(x, y, width, height, true);
        // Kept for getSizeForHeight, which works from the size given at construction.
        this.width = width;
        this.height = height;
    }

    /**
     * Shows the image at the path, loaded at the size drawn; where it can't be loaded, a tile of
     * the label's initial.
     */
    public void loadImage(String path, String label) {
        setLabel(path, label);
    }

    /**
     * Shows the image at the path; null leaves the cover empty.
     */
    public void setImagePath(String path) {
        setLabel(path, null);
    }

    /**
     * @return the width and height in pixels of the picture, inside the padding, on a canvas of
     * that height
     */
    public float[] getSizeForHeight(int canvasHeight) {
        // Width and height are fractions of the canvas height. Padding 1 and 3 narrow the width,
        // and 0 and 2 shorten the height. For example, width 0.2 with 0.01 each side at height
        // 1000 gives 180.
        return new float[] {canvasHeight * (width - padding[1] - padding[3]), canvasHeight * (height - padding[0] - padding[2])};
    }

    public void draw(Canvas canvas) {
        drawDefault(canvas);
    }
}
