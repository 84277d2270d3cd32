/*
 * Renders widgets onto a 1280x720 ARGB bitmap with Robolectric's native graphics and checks
 * placement and state from the pixels. ink() scans for non-transparent pixels to find the drawn
 * span. setUp loads the default theme and a fresh bitmap before each test. The scrolling and
 * long-press tests use real sleeps between frames, so they depend on wall-clock time.
 * TouchInputState is static, so the long-press test restores its start point at the end.
 */
package com.valsano.perfectplayer.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.draw.ScrollWheel;
import com.valsano.perfectplayer.draw.TextLabel;
import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.draw.WheelListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/** TextLabel's and ThemeLoader's rules, drawn through the widgets on a 1280x720 canvas, and the widgets' own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTextTest {
	/**
	 * Replaced before every test, so ink() sees only the current test's drawing.
	 */
	private Bitmap shot;
	private Canvas canvas;

	@Before
	public void setUp() {
		ThemeLoader.load(null);
		shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(shot);
	}

	/** Leftmost and rightmost x, and the lowest y, of what is drawn. */
	private int[] ink() {
		// All three stay -1 when nothing is drawn, so a value of 0 or more means something was
		// drawn.
		int[] span = {-1, -1, -1};
		// x is the outer loop, so the first hit is the leftmost column and the last hit the
		// rightmost; for example, pixels at (10,5) and (20,30) give {10, 20, 30}.
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				if (Color.alpha(shot.getPixel(x, y)) > 0) {
					if (span[0] < 0) span[0] = x;
					span[1] = x;
					span[2] = Math.max(span[2], y);
				}
		return span;
	}

	private int[] drawItem(int direction, int align) {
		// Erased first so only this item's ink counts.
		shot.eraseColor(0);
		MenuItem item = new MenuItem();
		// No border, so only the label's pixels set the span.
		item.strokeColor = 0;
		item.labelText = "Menu";
		item.labelSize = ThemeLoader.windowItem;
		item.textDirection = direction;
		item.labelAlign = align;
		// Full width and the top tenth of the canvas, which is 72 px high.
		item.setFractions(0f, 0f, 1f, 0.1f);
		item.rebuild();
		item.draw(canvas, null);
		return ink();
	}

	@Test
	public void labelIsPlacedByDirectionAndAlignment() {
		assertTrue(drawItem(0, 0)[0] < 40);
		int[] centred = drawItem(1, 0);
		// Centred text has the midpoint of its span within 3 px of 640.
		assertEquals(640, (centred[0] + centred[1]) / 2, 3);
		assertTrue(drawItem(2, 0)[1] > 1240);
		// The end of a right to left text is its left.
		assertTrue(drawItem(2, 2)[0] < 40);
		// Direction 0 with alignment 1 starts the text past x = 500.
		assertTrue(drawItem(0, 1)[0] > 500);
	}

	@Test
	public void drawReturnsTheWidthTakenInsideTheOffsets() {
		TextLabel label = new TextLabel("Short", ThemeLoader.windowItem);
		// Half the canvas (640 px) with offsets of 100 and -200 leaves a 440 px box starting at x
		// = 100, so the ink must end before 540.
		label.setBounds(0f, 0f, 0.5f, 0.1f);
		label.setOffsets(100f, 0f, -200f, 0f);
		// Text that fits returns its measured width.
		assertEquals(label.measure(canvas), label.draw(canvas, null), 0.01f);
		assertTrue(ink()[0] >= 100);

		label.setText("A text far too long for a box of four hundred and forty pixels", ThemeLoader.windowItem);
		// Text too long for the box returns the full 440 px box width.
		assertEquals(440f, label.draw(canvas, null), 0.01f);
		assertTrue(ink()[1] < 540);

		// a {label} is drawn bold, without its braces
		label.setText("Bold", ThemeLoader.windowItem, true);
		float bold = label.draw(canvas, null);
		label.setText("{Bold} text", ThemeLoader.windowItem);
		float marked = label.draw(canvas, null);
		label.setText(" text", ThemeLoader.windowItem);
		// The bold width of "Bold" plus the width of " text" must equal the width of "{Bold}
		// text".
		assertEquals(bold + label.draw(canvas, null), marked, 0.01f);
	}

	@Test
	public void textTooLongScrollsOnlyWhileScrollingIsOn() throws Exception {
		TextLabel label = new TextLabel("A text far too long for a box of four hundred and forty pixels", ThemeLoader.windowItem);
		// A quarter of the width, 320 px, is far too narrow for the text.
		label.setBounds(0f, 0f, 0.25f, 0.1f);
		assertFalse(movesWithin(label, 300));
		label.setScrolling(true, 0, 60000);
		assertTrue(movesWithin(label, 300));
		label.setScrolling(false, 0, 0);
		assertFalse(movesWithin(label, 300));
	}

	/**
	 * The first frame is copied because the bitmap is erased and redrawn before the comparison.
	 */
	private boolean movesWithin(TextLabel label, long ms) throws Exception {
		shot.eraseColor(0);
		label.draw(canvas, null);
		Bitmap before = shot.copy(Bitmap.Config.ARGB_8888, false);
		Thread.sleep(ms);
		shot.eraseColor(0);
		label.draw(canvas, null);
		return !before.sameAs(shot);
	}

	@Test
	public void longTextWrapsIntoTwoLinesAtMostAndTheFallbackShowsWithoutIt() {
		TwoLineLabel item = new TwoLineLabel();
		item.strokeColor = 0;
		item.textStyle = ThemeLoader.windowItem;
		item.labelText = "word word word word word word word word word word word word word word word word word word";
		// 0.3 of the width and half the height, 360 px; two lines should end between 36 and 72 px
		// down.
		item.setFractions(0f, 0f, 0.3f, 0.5f);
		item.rebuild();
		item.draw(canvas, null);
		// Two lines of 0.04 of the height each, below the item's padding.
		int bottom = ink()[2];
		assertTrue(bottom > 720 * 0.05f && bottom < 720 * 0.1f);

		shot.eraseColor(0);
		item.labelText = null;
		item.fallbackText = "No description";
		item.rebuild();
		item.draw(canvas, null);
		// With no label text, something is still drawn: the leftmost x is no longer -1.
		assertTrue(ink()[0] >= 0);
	}

	@Test
	public void aHeldFingerGrowsTheLongPressFillUntilItIsLifted() throws Exception {
		TouchWidget widget = new TouchWidget(0f, 0f, 1f, 1f);
		widget.strokeColor = 0;
		widget.setLongPressColor(0xFFFF0000);
		// One finger down at the centre; the 200 ms sleep between frames lets the fill grow over
		// that point.
		TouchInputState.setPointerCount(1);
		TouchInputState.setStartPoint(640, 360);
		widget.draw(canvas, null);
		Thread.sleep(200);
		widget.draw(canvas, null);
		assertTrue(Color.alpha(shot.getPixel(640, 360)) > 0);
		// lifted: one more frame with the fill, then none
		TouchInputState.setPointerCount(0);
		widget.draw(canvas, null);
		shot.eraseColor(0);
		widget.draw(canvas, null);
		assertEquals(0, Color.alpha(shot.getPixel(640, 360)));
		// Restored so later tests don't see a touch in progress.
		TouchInputState.setStartPoint(-1, -1);
	}

	@Test
	public void groupSkipsItsEmptyAndDisabledChildren() {
		// Index 0 is null and index 1 is disabled, so selectNext must land on index 2.
		ItemGroup group = new ItemGroup(new ArrayList<TouchWidget>(Arrays.asList(null, new TouchWidget(), new TouchWidget())));
		group.getChildren().get(1).setEnabled(false);
		group.selectNext();
		assertEquals(2, group.getSelectedIndex());
	}

	@Test
	public void wheelKeepsItsListenerOverGroupsAndItsHeaderWhenMoved() {
		ScrollWheel wheel = new ScrollWheel(null, 0f, 0f, 0.5f, 0.5f, 0, 0, 0);
		TouchWidget header = new TouchWidget();
		wheel.setHeader(header);
		wheel.setBounds(0.2f, 0.1f, 0.5f, 0.5f);
		// The header follows the wheel's new left and top and width, and keeps one row height.
		assertArrayEquals(new float[] {0.2f, 0.1f, 0.5f, PlayerOverlayView.rowHeight}, header.getFractions(), 0f);

		// The items are plain, group, plain, so the selections below cross the group in both
		// directions.
		wheel.setItems(new ArrayList<TouchWidget>(Arrays.asList(new TouchWidget(), new ItemGroup(), new TouchWidget())));
		final int[] selected = {-1};
		wheel.setListener(new WheelListener() {
			public void onSelectionChanged(TouchWidget w, int itemIndex) { selected[0] = itemIndex; }
			public void onLongPress() { }
		});
		// a group after a plain item, a plain item after the group, then the first again
		wheel.selectItem(1);
		wheel.selectItem(2);
		wheel.selectItem(0);
		assertEquals(0, selected[0]);
	}

	@Test
	public void colourInPlaceOfStyleAndAlphaScaling() {
		AlphabetBar bar = new AlphabetBar();
		bar.strokeColor = 0;
		bar.setFractions(0f, 0f, 1f, 0.1f);
		bar.selectLetter('c');
		// The letters are clipped to the bounds the bar's previous frame took.
		bar.draw(canvas, null);
		bar.draw(canvas, null);
		// The selected letter is drawn in selectionBg, a colour given where a text style goes.
		boolean found = false;
		// Only the bar's top 72 px are scanned, for an exact match with selectionBg.
		for (int x = 0; x < 1280 && !found; x++)
			for (int y = 0; y < 72 && !found; y++)
				found = shot.getPixel(x, y) == ThemeLoader.selectionBg;
		assertTrue(found);

		shot.eraseColor(0);
		TouchWidget fill = new TouchWidget(0f, 0f, 1f, 1f);
		fill.strokeColor = 0;
		fill.backgroundColor = 0x80FF0000;
		fill.setPressAlpha(0.5f);
		fill.draw(canvas, null);
		// The background alpha 0x80 = 128 scaled by the press alpha 0.5 gives 64, within 1.
		assertEquals(64, Color.alpha(shot.getPixel(640, 360)), 1);
	}
}
