/*
 * Starts MainActivity through Robolectric and checks that it sets itself as the static instance
 * and marks itself created. It also checks that the last child of its content root, the same
 * lookup Frames.overlay uses, is a PlayerOverlayView that is shown and holds focus.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndShowsTheMainView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.instance);
        assertTrue(MainActivity.created);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View main = root.getChildAt(root.getChildCount() - 1);
        assertTrue(main instanceof PlayerOverlayView);
        assertTrue(main.isShown() && main.hasFocus());
    }
}
