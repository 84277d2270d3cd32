package com.valsano.perfectplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The display's part in the tests: keys pressed on the activity, each followed by a frame. */
public class Frames {

    /** The main view, drawn last over the video in the activity's layout. */
    public static PlayerOverlayView overlay(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (PlayerOverlayView) root.getChildAt(root.getChildCount() - 1);
    }

    public static void keys(Activity activity, int... codes) {
        for (int code : codes) {
            // Both down and up, as a real press sends them.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            frame(activity);
        }
    }

    /** A frame as the display draws it, after the looper has run. */
    public static void frame(Activity activity) {
        // Runs the work posted on the main looper within the next 300 ms of its clock, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View decor = activity.getWindow().getDecorView();
        // Drawing runs the views' draw code; the decor must already be laid out, as a bitmap
        // cannot be 0 wide or high.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
