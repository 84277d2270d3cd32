package com.valsano.perfectplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class PlayerOverlayView extends View {

    public PlayerOverlayView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000);
    }
}
