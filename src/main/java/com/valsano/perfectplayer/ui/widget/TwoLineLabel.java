package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.draw.TextLabel;
import com.valsano.perfectplayer.draw.TouchWidget;

/**
 * Label widget showing up to two lines, with labelText or fallbackText drawn inside the widget
 * padding.
 */
public class TwoLineLabel extends TouchWidget {
	private TextLabel labelView = null;

	public String labelText = null;
	public int textSize = 0;
	public int textColor = 0;
	public boolean autoScroll = false;
	public String fallbackText = null;
	public float lineSpacing = 0.04f;
	
	@Override
	public int draw(Canvas canvas, RectF clip) {
		final int t = super.draw(canvas, clip);
		if (t == -1) return t;
		
		final float top = canvas.getHeight() * padding[0];
		final float left = canvas.getHeight() * padding[1];
		final float bottom = canvas.getHeight() * padding[2];
		final float right = canvas.getHeight() * padding[3];
		
		// A padding local now shadows the field; the side pads above were read from the field
		// before this line.
		final float padding = canvas.getHeight() * 0.01f;
		
		if (labelView != null) {
			labelView.setBounds(fracX, fracY - offsetTop, fracWidth, fracHeight);
			labelView.setOffsets(padding + left, padding + top,
			-(padding * 2f) - (left + right),
			-(padding * 2f) - (top + bottom));
				
			labelView.setAlpha(pressAlpha);
			labelView.draw(canvas, clip);
		}

		return t;
	}
	
	@Override
	public void onTap() {
		// A textColor of zero removes the label even when text is set.
		if ((labelText != null || fallbackText != null) && textColor != 0) {
			if (labelView == null) {
				labelView = new TextLabel();
				labelView.setLines(2);
				labelView.setScrolling(true, 4000, 3000);
				// The line count, indicator and auto-scroll are set only when the label is
				// created; autoScroll changes after that are ignored.
				labelView.setAutoScroll(autoScroll);
			}
			labelView.setLineSpacing(lineSpacing);
			labelView.setText(labelText != null ? labelText : fallbackText, textColor);
			// textSize is passed as the alignment.
			labelView.setAlignment(textSize);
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
