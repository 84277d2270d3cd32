package com.valsano.perfectplayer.ui.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.valsano.perfectplayer.draw.ImageWidget;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Cell of a table view: a MenuItem with its detail, the URL of its cover image, drawn in the cell's
 * height below the label's row.
 */
public class TableItem extends MenuItem {
	private ImageWidget detailImage = null;

	/**
	 * A null or malformed detail clears the image. The image widget is made on the first call and
	 * kept, so later calls only change its URL.
	 */
	public void setDetail(String detail) {
		if (detailImage == null) {
			detailImage = new ImageWidget(true);
			detailImage.setScaleByHeight(false);
			detailImage.setAsyncLoad(true);
		}
		try {
			detailImage.setUrl(detail != null ? new URL(detail) : null);
		} catch (MalformedURLException e) {
			detailImage.setUrl(null);
		}
	}

	@Override
	public int draw(Canvas canvas, RectF clip) {
		final int result = super.draw(canvas, clip);
		if (result == -1 || detailImage == null) return result;
		// The image starts heightRatio below the cell's top, under the label's row, and stops 0.01
		// short of the cell's bottom.
		detailImage.setBounds(fracX, fracY + heightRatio, fracWidth, fracHeight - heightRatio - 0.01f);
		detailImage.setOffsetY(offsetTop);
		detailImage.setAlpha(pressAlpha);
		detailImage.draw(canvas, clip);
		return result;
	}

	@Override
	public void onRelease() {
		super.onRelease();
		if (detailImage != null) detailImage.release();
	}
}
