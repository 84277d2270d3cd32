package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.draw.TextLabel;

/**
 * Menu row with a choice: the label takes the row's start and the options the rest, visibleCount of
 * them side by side from the selected one on; next and previous move the selection.
 */
public class ChoiceItem extends MenuItem {
	/**
	 * While null, draw shows only the plain row.
	 */
	public String[] options = null;
	// Captions of the options, each drawn before its option where given
	public String[] labels = null;
	/**
	 * The first option shown. It is not clamped when options change.
	 */
	public int selectedIndex = 0;
	public int optionsStyle = 0;
	// Style of the selected option while the row is pressed; 0 keeps optionsStyle
	public int highlightStyle = 0;
	// Alpha of the options while the row is not pressed
	public float alpha = 1f;
	/**
	 * Slots beyond the last option are drawn empty.
	 */
	public int visibleCount = 1;
	// 1: next and previous go round past the ends
	public int mode = 0;
	// Share of the row before the options when the label may take the whole row
	private float optionsWidthRatio = 0.5f;
	private TextLabel[] optionLabels = new TextLabel[0];

	public void setOptionsWidthRatio(float ratio) {
		optionsWidthRatio = ratio;
	}

	public void next() {
		if (options == null || options.length == 0) return;
		// Unless mode is 1, next stops at the last option.
		if (selectedIndex < options.length - 1) selectedIndex++;
		else if (mode == 1) selectedIndex = 0;
	}

	public void previous() {
		if (options == null || options.length == 0) return;
		if (selectedIndex > 0) selectedIndex--;
		else if (mode == 1) selectedIndex = options.length - 1;
	}

	@Override
	public int draw(Canvas canvas, RectF clip) {
		final int result = super.draw(canvas, clip);
		// -1 from super means the row was not drawn.
		if (result == -1 || options == null) return result;

		// Labels are made again only when visibleCount changes.
		if (optionLabels.length != visibleCount) {
			optionLabels = new TextLabel[visibleCount];
			for (int i = 0; i < visibleCount; i++) {
				optionLabels[i] = new TextLabel();
				optionLabels[i].setDirection(1);
			}
		}
		// For example, fracWidth 1, ratio 0.5 and two visible options give a start of 0.5 and
		// slots of 0.25.
		float start = fracWidth * (widthScale < 1f ? widthScale : optionsWidthRatio);
		float slot = (fracWidth - start) / visibleCount;
		float padding = canvas.getHeight() * 0.01f;
		for (int i = 0; i < visibleCount; i++) {
			int index = selectedIndex + i;
			// Past the end of the options the slot is left empty.
			String option = index >= 0 && index < options.length ? options[index] : null;
			if (labels != null && index >= 0 && index < labels.length && option != null)
				option = labels[index] + ": " + option;
			// Only the selected option, the first slot, is highlighted.
			boolean highlighted = pressed && i == 0 && highlightStyle != 0;
			optionLabels[i].setText(option, highlighted ? highlightStyle : optionsStyle);
			// Right to left, the options take the row's left part, the first at its right end.
			float x = PlayerOverlayView.isRightToLeft ? fracX + fracWidth - start - (i + 1) * slot : fracX + start + i * slot;
			optionLabels[i].setBounds(x, fracY - offsetTop, slot, fracHeight);
			// Text is inset by 1% of the canvas height on each side.
			optionLabels[i].setOffsets(padding, 0, -2 * padding, 0);
			// The options fade with the row, and fade further by alpha while the row is not
			// pressed.
			optionLabels[i].setAlpha(pressAlpha * (pressed ? 1f : alpha));
			optionLabels[i].draw(canvas, clip);
		}
		return result;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		for (TextLabel label : optionLabels)
			label.release();
	}
}
