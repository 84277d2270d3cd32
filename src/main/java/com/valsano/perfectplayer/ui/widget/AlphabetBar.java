/*
 * Draws a strip of 27 one-character labels, "0" then A to Z, and keeps one selected slot.
 * selectLetter, nextLetter and previousLetter move the index. draw highlights that slot with the
 * selection colour on every frame, and getSelectedLetter turns the index back into a character.
 */
package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.TextLabel;

public class AlphabetBar extends AnimatedBadgeItem {
	// Slot 0 is the digit entry, slots 1..26 are the letters A..Z
	private TextLabel[] letterViews = new TextLabel[27];
	
	private int selectedLetter = 0;
	
	public AlphabetBar() {
		super(false);
		createLetters();
	}
	
	private void createLetters() {
		for (int i = 0; i < letterViews.length; i++)
			letterViews[i] = new TextLabel();
	}

	@Override
	public int draw(Canvas canvas, RectF clip) {
		char currentLetter = 'A';
		float padding = canvas.getHeight() * 0.015f;
		float leftPadding = canvas.getHeight() * 0.003f;
		for (int i = 0; i < letterViews.length; i++) {
			letterViews[i].setText(
					(i == 0) ? "0" : Character.toString(currentLetter++),
					(i == selectedLetter) ? ThemeLoader.selectionBg : ThemeLoader.windowTitle,
					i == selectedLetter);
			letterViews[i].setDirection(1);
			// Each slot gets an equal share of fracWidth/27 and holds a fixed 0.06-wide label
			// centred on it. With fracX 0 and fracWidth 0.81, slot 1 spans 0.03 to 0.06 and its
			// label starts at 0.015.
			letterViews[i].setBounds(fracX
					+ i * fracWidth / letterViews.length
					+ (fracWidth / letterViews.length - 0.06f) / 2
					,
					fracY, 0.06f, fracHeight);
			letterViews[i].setOffsets(padding - leftPadding, padding, -(padding * 2f), -(padding * 2f));
			letterViews[i].draw(canvas, getBounds());
		}
		return super.draw(canvas, clip);
	}
	
	public void selectLetter(final char letter) {
		// Digits map to slot 0. Letters are folded to lower case, so 'c' or 'C' gives slot 3. Any
		// other character leaves the selection unchanged.
		if (!Character.isDigit(letter)) {
			final char l = Character.toLowerCase(letter);
			if (l < 'a') return;
			if (l > 'z') return;
			selectedLetter = l - 'a' + 1;
			if (selectedLetter < 0 || selectedLetter >= letterViews.length)
				selectedLetter = 0;
			return;
		}
		selectedLetter = 0;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		for (TextLabel view : letterViews)
			view.release();
	}

	/**
	 * Both step methods wrap: next from Z returns to the digit slot, and previous from the digit
	 * slot goes to Z.
	 */
	public void nextLetter() {
		selectedLetter++;
		selectedLetter %= letterViews.length;
	}

	public void previousLetter() {
		selectedLetter--;
		if (selectedLetter < 0)
			selectedLetter = letterViews.length - 1;
	}
	
	/**
	 * Counts up from 'a', so the result is lower case even though the bar shows capitals; slot 3
	 * yields 'c'.
	 */
	public char getSelectedLetter() {
		if (selectedLetter == 0) return '0';

		char l = 'a';
		for (int i = 1; i < selectedLetter; i++) {
			l++;
		}
		return l;
	}
}
