/*
 * Shows a text of up to two lines inside the widget's padding, with scrolling. rebuild creates or
 * drops the label from labelText, fallbackText and textStyle. draw then places the label each
 * frame and passes on the press alpha.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.draw.TextLabel;
import com.valsano.perfectplayer.draw.TouchWidget;

public class TwoLineLabel extends TouchWidget {
	private TextLabel labelView = null;

	public String labelText = null;
	public int alignment = 0;
	public int textStyle = 0;
	public boolean autoScroll = false;
	public String fallbackText = null;
	public float lineSpacing = 0.04f;
	
	@Override
	public int draw(Canvas canvas, RectF clip) {
		final int result = super.draw(canvas, clip);
		if (result == -1) return result;
		
		final float top = canvas.getHeight() * padding[0];
		final float left = canvas.getHeight() * padding[1];
		final float bottom = canvas.getHeight() * padding[2];
		final float right = canvas.getHeight() * padding[3];
		
		// A gap of 0.01 of canvas height kept on each side, in addition to padding.
		final float inset = canvas.getHeight() * 0.01f;
		
		if (labelView != null) {
			labelView.setBounds(fracX, fracY - offsetTop, fracWidth, fracHeight);
			labelView.setOffsets(inset + left, inset + top,
			-(inset * 2f) - (left + right),
			-(inset * 2f) - (top + bottom));
				
			labelView.setAlpha(pressAlpha);
			labelView.draw(canvas, clip);
		}

		return result;
	}
	
	@Override
	public void rebuild() {
		// A textStyle of zero removes the label even when text is set.
		if ((labelText != null || fallbackText != null) && textStyle != 0) {
			// Line count, scroll timing and autoScroll are set only when the label is created. A
			// later change to autoScroll has no effect until the label has been dropped and made
			// again.
			if (labelView == null) {
				labelView = new TextLabel();
				labelView.setLines(2);
				labelView.setScrolling(true, 4000, 3000);
				labelView.setAutoScroll(autoScroll);
			}
			labelView.setLineSpacing(lineSpacing);
			// labelText takes precedence over fallbackText when both are set.
			labelView.setText(labelText != null ? labelText : fallbackText, textStyle);
			labelView.setAlignment(alignment);
		} else {
			labelView = null;
		}
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (labelView != null) labelView.release();
	}

}
