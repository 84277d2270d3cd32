package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.valsano.perfectplayer.draw.TouchWidget;
import com.valsano.perfectplayer.ui.widget.CheckboxItem;
import com.valsano.perfectplayer.ui.widget.IconItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlayerOverlayViewTest {
    private static final int SPLASH = 0xFF1E3C64;

    private PlayerOverlayView start(String theme) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_key_theme", theme).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (PlayerOverlayView) root.getChildAt(1);
    }

    static Bitmap draw(PlayerOverlayView view) {
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    @Test
    public void splashShowsTheLoadingProgressUntilStopped() throws Exception {
        PlayerOverlayView view = start(null);
        view.setLoadingProgress(50, false);
        Bitmap shot = draw(view);
        int barY = Math.round(720 * (ThemeLoader.splashProgressBarTopPos + ThemeLoader.splashProgressBarHeight / 2));
        assertEquals(SPLASH, shot.getPixel(640, 100));
        // The bar spans the middle half; half of it is filled.
        assertEquals(ThemeLoader.splashProgressBarFg, shot.getPixel(400, barY));
        assertNotEquals(ThemeLoader.splashProgressBarFg, shot.getPixel(900, barY));

        view.stopSplash();
        long end = System.currentTimeMillis() + 5000;
        while (draw(view).getPixel(640, 100) != 0xFF000000 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(0xFF000000, draw(view).getPixel(400, barY));
    }

    @Test
    public void osdMessageShowsUntilDismissed() {
        PlayerOverlayView view = start(null);
        int y = Math.round(720 * (1 - PlayerOverlayView.topInset - PlayerOverlayView.rowUnit / 2));
        int plain = draw(view).getPixel(200, y);
        view.showOsdMessage("Update", "Playlist loaded", 6, 5000);
        assertNotEquals(plain, draw(view).getPixel(200, y));
        view.dismissStatus();
        assertEquals(plain, draw(view).getPixel(200, y));
    }

    @Test
    public void aTouchOutsideTheRemotesPlaceIsTakenWhileThePlaceIsKept() {
        TouchInputState.reset();
        TouchInputState.setDeadZone(1030, 250, 1280, 470);
        TouchInputState.setDownPoint(100, 100);
        assertEquals(100, TouchInputState.getDownX(), 0);
        TouchInputState.clearDeadZone();
        TouchInputState.reset();
    }

    @Test
    public void themePreferenceChoosesTheModelAndItsImages() {
        start("flat");
        assertEquals(2, ThemeLoader.model);
        // Without a checkbox colour the checked box shows the theme's checkbox.png.
        assertTrue(drawsColor(drawn(checkedBox()), 0xFFE07020));
        IconItem stop = new IconItem(0f, 0f, 0.2f, 0.2f, 2);
        stop.imagePath = ThemeLoader.toThemeUri("stop.png");
        assertTrue(drawsColor(drawn(stop), 0xFFD04040));

        start("no such theme");
        assertEquals(1, ThemeLoader.model);
        assertNull(ThemeLoader.loadThemeBitmap("checkbox.png"));
        assertTrue(drawsColor(drawn(checkedBox()), ThemeLoader.checkboxFg));
    }

    private static CheckboxItem checkedBox() {
        CheckboxItem box = new CheckboxItem();
        box.setFractions(0f, 0f, 0.5f, 0.1f);
        box.setChecked(true, false);
        return box;
    }

    private static Bitmap drawn(TouchWidget widget) {
        widget.rebuild();
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(shot), null);
        return shot;
    }

    static boolean drawsColor(Bitmap shot, int color) {
        for (int x = 0; x < shot.getWidth(); x++)
            for (int y = 0; y < shot.getHeight(); y++)
                if (shot.getPixel(x, y) == color)
                    return true;
        return false;
    }
}
