package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.draw.TextLabel;

/**
 * Cell of a table view: a MenuItem with a detail text in the cell's height below the label's row.
 */
public class TableItem extends MenuItem {
	private TextLabel detailLabel = null;

	public void setDetail(String detail) {
		if (detailLabel == null) detailLabel = new TextLabel();
		detailLabel.setText(detail, ThemeLoader.windowItemDisabled);
	}

	@Override
	public int draw(Canvas canvas, RectF clip) {
		final int result = super.draw(canvas, clip);
		if (result == -1 || detailLabel == null) return result;
		float padding = canvas.getHeight() * 0.01f;
		detailLabel.setBounds(fracX, fracY - offsetTop + heightRatio, fracWidth, fracHeight - heightRatio);
		detailLabel.setOffsets(padding + textOffset, 0, -2 * padding - textOffset, -padding);
		detailLabel.setDirection(textDirection);
		detailLabel.setLines(2);
		detailLabel.setAlpha(pressAlpha);
		detailLabel.draw(canvas, clip);
		return result;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (detailLabel != null) detailLabel.release();
	}
}
