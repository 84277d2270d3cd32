/*
 * Lays out and paints one list row. The row has an optional icon at the leading edge, a sub label
 * and a main label beside it, thumbnails and a pressed-only number badge at the trailing edge, and
 * a thin progress bar near the bottom. Callers set the public fields and call rebuild to create or
 * drop the parts. draw then places every part each frame from fracX, fracY, fracWidth, padding and
 * the canvas size. Positions across are width fractions, while sizes such as iconSize and the
 * thumbnail side are height fractions, converted with canvas height over width. Right-to-left mode
 * mirrors the layout.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.draw.ColorFill;
import com.valsano.perfectplayer.draw.ImageWidget;
import com.valsano.perfectplayer.draw.TextLabel;
import com.valsano.perfectplayer.draw.TouchWidget;

import java.util.ArrayList;

/**
 * List or menu row built from text, subtext, icon, thumbnails, badge and progress bar; rebuild
 * makes these parts anew from the public fields.
 */
public class MenuItem extends TouchWidget {
	/**
	 * Padding for each thumbnail and for the badge, in canvas-height fractions.
	 */
	private static final float thumbMargins[] = new float[] { 0.002f, 0.002f, 0.002f, 0.002f };
	/**
	 * Row height and icon side, both in canvas-height fractions.
	 */
	public float heightRatio = PlayerOverlayView.rowUnit;
	public float iconSize = PlayerOverlayView.rowUnit;
	
	protected boolean needsCustomDraw = false;
	/**
	 * Share of fracWidth the labels may use. Below 1, draw uses different trailing padding rules.
	 */
	protected float widthScale;
	public boolean noPadding;
	
	private TextLabel textLabel = null;
	private TextLabel subLabel = null;
	protected ImageWidget iconView = null;
	
	/**
	 * Pixel width the icon takes from the text, recomputed on every draw.
	 */
	protected float textOffset = 0;
	
	public int textDirection;
	
	/**
	 * Icon padding in the same top, left, bottom, right order as padding; rebuild derives it.
	 */
	public float[] iconBounds = new float[4];
	
	private ArrayList<ImageWidget> thumbnails = null;
	private ImageWidget badgeView = null;

	public MenuItem() {
		widthScale = 1;
		
		textDirection = (PlayerOverlayView.isRightToLeft) ? 2 : 0;
	}

	public float measureLabelHeight(Canvas canvas) {
		if (textLabel != null) {
			// Available height is the row height minus top and bottom padding and the two 0.01
			// insets that draw puts around text.
			return textLabel.measure(canvas, canvas.getHeight() * (heightRatio - 0.02f - padding[0] - padding[2]));
		}
		return 0f;
	}

	@Override
	public int draw(Canvas canvas, RectF clip) {
		final int oldType = super.draw(canvas, clip);
		if (oldType == -1) return oldType;

		// Reset each frame so that a removed icon, or useIconOffset turned off, leaves no shift
		// behind.
		textOffset = 0;
		
		float padLeft;
		float padTop;
		float padRight;
		float padBottom;
		float padding;
		float widthStart;
		float heightUsed = 0f;

		if (iconView != null) {
			float start;
			// In RTL the icon starts at the row's right edge minus its own width, converted from
			// height to width units. For example, iconSize 0.1 on a 1920x1080 canvas is 0.05625 of
			// the width.
			if (PlayerOverlayView.isRightToLeft)
				start = fracX + this.fracWidth - canvas.getHeight() * iconSize / canvas.getWidth();
			else
				start = fracX;
			iconView.setBounds(start, fracY, iconSize, iconSize);
			iconView.setOffsetY(offsetTop);
			if (useIconOffset) {
				// The text starts after the measured icon minus the icon's trailing inner padding,
				// so that gap is not counted twice.
				if (PlayerOverlayView.isRightToLeft)
					textOffset = iconView.measure(canvas)[0] - canvas.getHeight() * iconBounds[1];
				else
					textOffset = iconView.measure(canvas)[0] - canvas.getHeight() * iconBounds[3];
			}
			iconView.setAlpha(pressAlpha);
		}

		if (needsCustomDraw)
			drawExtra(canvas, clip);

		// padding is stored as top, left, bottom, right in height fractions and turned into pixels
		// here. The 0.01 inset is the gap kept around each label.
		padLeft = canvas.getHeight() * this.padding[1];
		padTop = canvas.getHeight() * this.padding[0];
		padRight = canvas.getHeight() * this.padding[3];
		padBottom = canvas.getHeight() * this.padding[2];
		padding = canvas.getHeight() * 0.01f;

		if (iconView != null)
			iconView.draw(canvas, clip);

		if (subLabel != null) {
			float subOffsetY = 0;
			float subOffsetX = 0;
			
			// When progressRatio is above 0, the sub label moves down by that share of the content
			// height, and subOffsetX further trims its top and bottom.
			final boolean has2Lines = (progressRatio > 0);
			if (has2Lines) {
				subOffsetY = (heightRatio * canvas.getHeight() - (padding * 2f + padTop + padBottom)) * progressRatio;
				
				// Measured once and cached for later frames.
				if (subTextWidth < 0)
					subTextWidth = subLabel.getTextWidth();
				
				subOffsetX = subTextWidth * subOffsetY / 2f;
			}
			TextLabel cv = subLabel;
			
			if (PlayerOverlayView.isRightToLeft) {
				subLabel.setBounds(fracX + (this.fracWidth - fracWidth * widthScale), fracY - offsetTop, fracWidth * widthScale, heightRatio);
				
				float leftSpace = (widthScale < 1f) ? 0f : padLeft;
				float rightSpace;
				
				if (iconView != null && useIconOffset)
					rightSpace = textOffset;
				else
					rightSpace = padRight;
				
				cv.setOffsets(leftSpace + padding
						, padding + padTop + (subOffsetY - subOffsetX) ,
						-(padding * 2f) - leftSpace - rightSpace,
						-(padding * 2f) - (padTop + padBottom) - (subOffsetY + subOffsetX));
			} else {
				subLabel.setBounds(fracX, fracY - offsetTop, fracWidth * widthScale, heightRatio);
				
				// When the icon offset is used it replaces the left padding. The end reserve is 0
				// with an icon offset and reduced width, padRight with either one, and both
				// paddings otherwise.
				float s = (iconView != null && useIconOffset) ? 0f : padLeft;
				float e = (iconView != null && useIconOffset && widthScale < 1f) ? 0f
						: (iconView != null && useIconOffset || widthScale < 1f) ? padRight : padLeft + padRight;

				cv.setOffsets(s + padding + textOffset
						, padding + padTop + (subOffsetY - subOffsetX) ,
						-(padding * 2f) - e - textOffset,
						-(padding * 2f) - (padTop + padBottom) - (subOffsetY + subOffsetX));
			}
			
			subLabel.setAlpha(pressAlpha);
			// The sub label's returned draw size plus half an inset is reserved, and the main text
			// below is shifted and narrowed by that amount.
			heightUsed += padding / 2f + subLabel.draw(canvas, clip);
		}
		
		if (textLabel != null) {
			float h = -(padding * 2f) - (padTop + padBottom);
			float w;
			TextLabel cv = textLabel;
			if (PlayerOverlayView.isRightToLeft) {
				textLabel.setBounds(fracX + (this.fracWidth - fracWidth * widthScale), fracY - offsetTop, fracWidth * widthScale, heightRatio);
				
				// noPadding drops only the 0.01 insets; row padding still applies.
				widthStart = ((noPadding) ? 0f : padding) + ((widthScale < 1f) ? 0f : padLeft);
				w = ((noPadding) ? 0f : -(padding * 2f)) - ((widthScale < 1f) ? 0f : padLeft);
				if (iconView == null || !useIconOffset)
					w -= heightUsed + padRight;
				else
					w -= textOffset + heightUsed;
				cv.setOffsets(widthStart, padding + padTop, w, h);
			} else {
				textLabel.setBounds(fracX, fracY - offsetTop, fracWidth * widthScale, heightRatio);
				widthStart = ((noPadding) ? 0f : padding)
						+ ((iconView != null && useIconOffset) ? 0f : padLeft)
						+ textOffset + heightUsed;
				w = ((noPadding) ? 0f : -(padding * 2f))
						- ((iconView != null && useIconOffset && widthScale < 1f) ? 0f
								: (iconView != null && useIconOffset || widthScale < 1f) ? padRight : padLeft + padRight);
				w -= textOffset + heightUsed;
				cv.setOffsets(widthStart, padding + padTop, w, h);
			}
			
			textLabel.setAlpha(pressAlpha);
			
			// Text scrolling follows the pressed state only until setScrolling takes manual
			// control.
			if (autoScrolling) {
				if (pressed)
					textLabel.setScrolling(true, 2000, 2000);
				else
					textLabel.setScrolling(false, 0, 0);
			}
			textLabel.draw(canvas, clip);
		}
		
		if (thumbnails != null || (pressed && badgeIconIndex >= 0 && badgeView != null)) {
			// Thumbnail and badge side: the row height minus vertical padding, divided by 2.2.
			// Each horizontal step is that side converted into width units.
			final float w = (PlayerOverlayView.rowUnit - (this.padding[0] + this.padding[2])) / 2.2f;
			int i;
			float offsetHorizontalThumb = 0;
			// Thumbnails are laid out from the item's start edge (RTL) or end edge (LTR)
			for (i = 0; thumbnails != null && i < thumbnails.size(); i++) {
				ImageWidget iv;
				if (PlayerOverlayView.isRightToLeft) {
					offsetHorizontalThumb = canvas.getHeight() * i * w / canvas.getWidth();
					iv = thumbnails.get(i);
					iv.setBounds(
							fracX + offsetHorizontalThumb + this.padding[1],
							fracY + this.padding[0],
							w,
							w);
				} else {
					// In LTR, thumbnail i sits i+1 steps back from the end edge, so the first
					// bitmap is rightmost and later ones extend toward the text.
					offsetHorizontalThumb = canvas.getHeight() * (i + 1) * w / canvas.getWidth();
					iv = thumbnails.get(i);
					iv.setBounds(
							fracX + fracWidth - offsetHorizontalThumb - this.padding[3],
							fracY + this.padding[0],
							w,
							w);
				}

				thumbnails.get(i).setOffsetY(offsetTop);
				thumbnails.get(i).setAlpha(pressAlpha);
				thumbnails.get(i).draw(canvas, clip);
			}
			
			if (pressed && badgeIconIndex >= 0 && badgeView != null) {
				// The badge bitmap is made once, sized to w in pixels, and kept until rebuild
				// creates a new badge view.
				if (badgeView.getBitmap() == null)
					badgeView.setBitmap(ThemeLoader.getNumberBitmap(badgeIconIndex, (int) (canvas.getHeight() * w)));
				// The badge goes one step beyond the thumbnails. In LTR this reuses the last
				// thumbnail's offset, or 0 when there are none, which puts the badge one step from
				// the end edge.
				if (PlayerOverlayView.isRightToLeft)
					badgeView.setBounds(fracX + ((thumbnails == null) ? 0f : canvas.getHeight() * thumbnails.size() * w / canvas.getWidth()) + this.padding[1], fracY + this.padding[0], w, w);
				else
					badgeView.setBounds(fracX + fracWidth - offsetHorizontalThumb - canvas.getHeight() * w / canvas.getWidth() - this.padding[3], fracY + this.padding[0], w, w);
				badgeView.setOffsetY(offsetTop);
				badgeView.setAlpha(pressAlpha);
				badgeView.draw(canvas, clip);
			}
		}

		// The default progress of -1 hides the bar, and so does any value above maxProgress.
		final boolean hasProgressBar = (progress >= minProgress && progress <= maxProgress);
		if (hasProgressBar) {
			barPaint.setAntiAlias(true);

			if (clip != null) {
				// The canvas state is saved and restored around the clip so the bar cannot spill
				// outside the visible region.
				canvas.save();
				canvas.clipRect(clip);
			}
			
			barLeft = (PlayerOverlayView.isRightToLeft) ? fracX * canvas.getWidth() + padding + padLeft
					: fracX * canvas.getWidth() + padding + ((iconView != null) ? 0f : padLeft) + textOffset;
			// barOffsetY is measured from the row top. The bar is 0.005 of canvas height tall.
			barTop = canvas.getHeight() *  (fracY + barOffsetY - offsetTop);
			barBottom = barTop + canvas.getHeight() * 0.005f;
			
			// The track behind the fill is drawn only when the theme gives it a non-zero colour.
			if ((pressed) ? ThemeLoader.listItemProgressBarSelectedBg != 0 : ThemeLoader.listItemProgressBarBg != 0) {
				barRight = (PlayerOverlayView.isRightToLeft) ? barLeft + (canvas.getWidth() * fracWidth) - (padding * 2f) - padLeft
					: barLeft + (canvas.getWidth() * fracWidth) - (padding * 2f) - ((iconView != null) ? padRight : padLeft + padRight);
				barRight -= textOffset;
				
				barRect.set(barLeft, barTop, barRight, barBottom);
				
				ColorFill.applyColor(pressed ? ThemeLoader.listItemProgressBarSelectedBg : ThemeLoader.listItemProgressBarBg, pressAlpha, barPaint);
				barPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(barRect, barPaint);
			}
			
			// The fill is progress times the track length; on an 800 px track, progress 0.5 fills
			// 400 px.
			barRight = barLeft + progress * (((PlayerOverlayView.isRightToLeft) ? (canvas.getWidth() * fracWidth) - (padding * 2f) - padLeft
					: (canvas.getWidth() * fracWidth) - (padding * 2f) - ((iconView != null) ? padRight : padLeft + padRight)) - textOffset);
			
			barRect.set(barLeft, barTop, barRight, barBottom);
			ColorFill.applyColor((pressed) ? ThemeLoader.listItemProgressBarSelectedFg : ThemeLoader.listItemProgressBarFg, pressAlpha, barPaint);
			
			barPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(barRect, barPaint);
			
			// An optional outline over the full track length, again only for a non-zero theme
			// colour.
			if ((pressed) ? ThemeLoader.listItemProgressBarSelectedStroke != 0 : ThemeLoader.listItemProgressBarStroke != 0) {
				barRight = (PlayerOverlayView.isRightToLeft) ? barLeft + (canvas.getWidth() * fracWidth) - (padding * 2f) - padLeft
						: barLeft + (canvas.getWidth() * fracWidth) - (padding * 2f) - ((iconView == null) ? padRight + padLeft : padRight);
				barRight -= textOffset;
				
				barRect.set(barLeft, barTop, barRight, barBottom);
				
				ColorFill.applyColor((pressed) ? ThemeLoader.listItemProgressBarSelectedStroke : ThemeLoader.listItemProgressBarStroke, pressAlpha, barPaint);
				barPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(barRect, barPaint);
			}
			if (clip != null) canvas.restore();
		}
		
		return oldType;
	}
    
    public void setThumbnails(final ArrayList<Bitmap> thumbnails) {
    	thumbnailBitmaps = thumbnails;
    	// Bitmaps are always stored for the next rebuild; existing thumbnail widgets are updated
    	// only when the counts match.
    	if (this.thumbnails == null || thumbnails == null) return;
    	if (this.thumbnails.size() != thumbnails.size()) return;
    	for (int i = 0; i < this.thumbnails.size(); i++)
    		this.thumbnails.get(i).setBitmap(thumbnails.get(i));
    }
    
    public ArrayList<Bitmap> thumbnailBitmaps = null;
    public int badgeIconIndex = -1;
    protected boolean autoScrolling = true;
    
    private boolean scrolling = false;
    /**
     * Both are -1 until setScrolling is called, and they reach the label only through rebuild.
     */
    private int scrollDelay = -1;
    private int scrollPause = -1;
    
    /**
     * Calling this turns off the automatic pressed-state scrolling for good.
     */
    public void setScrolling(final boolean enabled, final int delay, final int pause) {
    	scrolling = enabled;
    	scrollDelay = delay;
    	scrollPause = pause;
    	autoScrolling = false;
    }

	@Override
	public void rebuild() {
		if (labelText != null && labelSize != 0) {
			if (textLabel == null) textLabel = new TextLabel();
			textLabel.setText(labelText, labelSize, labelBold);
			textLabel.setDirection(textDirection);
			// Manual scroll settings are applied here. While autoScrolling is on, draw drives
			// scrolling from the pressed state instead.
			if (!autoScrolling) textLabel.setScrolling(scrolling, scrollDelay, scrollPause);
			textLabel.setAlignment(labelAlign);
		} else {
			// Text is dropped when labelText is null or labelSize is 0.
			textLabel = null;
		}
		
		if (subTextValue != null && subSize != 0) {
			if (subLabel == null) {
				subLabel = new TextLabel();
				// RTL direction is set only when the sub label is first created.
				if (PlayerOverlayView.isRightToLeft)
					subLabel.setDirection(2);
			}
			subLabel.setAlignment(subGravity);
			subLabel.setText(subTextValue, subSize, true);
		} else {
			subLabel = null;
		}
		
		// hasIconResource alone creates an icon view with no bitmap, logo or text set here.
		if (icon != null || iconPath != null || hasIconResource) {
			iconView = new ImageWidget(true);
			// Set padding for icon as a part of padding for menu item
			
			iconBounds[0] = padding[0] * 2;
			iconBounds[2] = padding[2] * 2;
			
			// Top and bottom are twice the row's. The sides are chosen so that left plus right
			// equals top plus bottom; in LTR, padding {0.003, 0.006, 0.003, 0.003} gives {0.006,
			// 0.009, 0.006, 0.003}.
			if (PlayerOverlayView.isRightToLeft) {
				iconBounds[3] = padding[3] + padding[0];
				iconBounds[1] = iconBounds[0] + iconBounds[2] - iconBounds[3];
			} else {
				iconBounds[1] = padding[1] + padding[0];
				iconBounds[3] = iconBounds[0] + iconBounds[2] - iconBounds[1];
			}
			
			iconView.setPadding(iconBounds);
			iconView.setAsyncLoad(true);
			// Source order: a bitmap first, then the channel logo by iconPath, then iconPath shown
			// as text.
			if (icon != null) iconView.setBitmap(icon);
			else if (channel != null)
				iconView.setLabel(iconPath, channel.logoType);
			else if (iconPath != null)
				iconView.setText(iconPath);
		} else {
			iconView = null;
		}
		
		if (thumbnailBitmaps == null || thumbnailBitmaps.size() == 0) {
			thumbnails = null;
		} else {
			thumbnails = new ArrayList<ImageWidget>();
			
			for (int i = 0; i < thumbnailBitmaps.size(); i++) {
				Bitmap bm = thumbnailBitmaps.get(i);
				// Null bitmaps are skipped, so the widget list can be shorter than
				// thumbnailBitmaps; setThumbnails then leaves the widgets unchanged.
				if (bm != null) {
					ImageWidget thumb = new ImageWidget(true);
					thumb.setScaleByHeight(true);
					thumb.setPadding(thumbMargins);
					thumb.setBitmap(bm);
					thumbnails.add(thumb);
				}
			}
		}
		
		if (badgeIconIndex < 0) {
			badgeView = null;
		} else {
			// Created without a bitmap; draw makes one on the first pressed frame.
			badgeView = new ImageWidget(true);
			badgeView.setScaleByHeight(true);
			badgeView.setPadding(thumbMargins);
		}
	}
	
	public int id;
	public String labelText;
	public int labelSize = 0;
	public boolean labelBold = false;
	public int labelAlign = 0;
	
	public String subText;
	public String subTextValue = null;
	
	public int subGravity = 0; 
	public int subSize = 0;
	
	public float minProgress = 0f;
	/**
	 * A negative default keeps the progress bar hidden.
	 */
	public float progress = -1;
	public float maxProgress = 0.95f;
	/**
	 * Puts the bar 0.012 of canvas height above the bottom of a standard row.
	 */
	public float barOffsetY = PlayerOverlayView.rowUnit - 0.012f;
	
	/**
	 * -1 means the sub text has not been measured yet.
	 */
	private float subTextWidth = -1f;
	
	private RectF barRect = new RectF();
	private Paint barPaint = new Paint();
	float barLeft;
	float barTop;
	float barRight;
	float barBottom;
	public boolean useIconOffset = true;
	public boolean hasIconResource;
	public String iconPath;
	public Bitmap icon = null;
	public Channel channel = null;
	public int extraIndex = 0;
	public float progressRatio = 0f;
	
	public void setIcon(final Bitmap icon) {
		this.icon = icon;
		// Before the first rebuild the bitmap is only stored, and rebuild then uses it.
		if (iconView == null) return;
		iconView.setBitmap(icon);
	}
	
	protected void drawExtra(Canvas canvas, RectF clip) {
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (iconView != null) iconView.release();
		if (textLabel != null) textLabel.release();
		if (subLabel != null) subLabel.release();
		if (thumbnails != null) {
			for (int i = 0; i < thumbnails.size(); i++) {
				thumbnails.get(i).release();
			}
		}
		if (badgeView != null) badgeView.release();
	}

	public void setWidthScale(final float widthScale) {
		this.widthScale = widthScale;
	}
}
