/*
 * Renders the overlay bars onto an off-screen 1280 x 720 canvas and checks what is drawn on it.
 * Screen records each text passed to drawText, and count scans one pixel row for a colour, so
 * tests can check both the strings and the geometry of the timeline and the badge. Playback runs
 * through PlaybackController on Robolectric's fake MediaPlayer with the length each test
 * registers. Touches come from the static TouchInputState, and draw applies them. tearDown puts
 * back the unlock flag, the theme and the touch state, which these tests change and which other
 * tests share.
 */
package com.valsano.perfectplayer.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlayerOverlayView;
import com.valsano.perfectplayer.ThemeLoader;
import com.valsano.perfectplayer.TouchInputState;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.decoder.PlaybackController;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.overlay.infobar.ClockBar;
import com.valsano.perfectplayer.overlay.infobar.InfoBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class InfoBarTest {

    /** Keeps the texts drawn on it. */
    static class Screen extends Canvas {
        /**
         * The bitmap stays reachable so the tests can sample the pixels after a draw.
         */
        final Bitmap bitmap;
        final ArrayList<String> texts = new ArrayList<>();

        Screen() {
            this(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        }

        private Screen(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Each string is recorded before the real drawing is done, so the texts and the pixels
            // describe the same frame.
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private static Screen draw(OsdRenderer osd) {
        Screen screen = new Screen();
        osd.draw(screen);
        return screen;
    }

    /**
     * Counts the pixels of exactly this colour in row y, from fromX to the right edge, with no
     * blending tolerance.
     */
    private static int count(Bitmap bitmap, int y, int fromX, int color) {
        int n = 0;
        for (int x = fromX; x < bitmap.getWidth(); x++)
            if (bitmap.getPixel(x, y) == color)
                n++;
        return n;
    }

    private PlaybackController play(String url, int length) {
        // The fake player reports this URL as length ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(length, 0));
        // The "hw" decoder is forced, which the HW badge check in the first test relies on.
        MainActivity.preferences.edit().putString("pref_key_decoder", "hw").commit();
        Channel item = new Channel();
        item.url = url;
        PlaybackController player = new PlaybackController();
        player.prepare(item);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // These statics outlive a single test, so they are put back to keep the state of one test
        // out of the next.
        MainActivity.fullVersionUnlocked = false;
        ThemeLoader.load(null);
        TouchInputState.reset();
    }

    @Test
    public void channelShowsNameProgrammesTimelineBadgeAndClockInTheFullVersionOnly() throws Exception {
        OsdRenderer.setBackgroundStyle(ThemeLoader.model);
        PlaybackController player = play("http://127.0.0.1/live.ts", 3600000);
        Channel channel = new Channel();
        channel.name = "Channel One";
        channel.url = "http://127.0.0.1/live.ts";
        long now = System.currentTimeMillis();
        channel.currentProgram = new EpgEntry();
        channel.currentProgram.title = "Morning News";
        channel.programStart = channel.currentProgram.startTime = now - 1800000;
        channel.programEnd = channel.currentProgram.stop = now + 1800000;
        channel.nextProgram = new EpgEntry();
        channel.nextProgram.title = "Weather";
        channel.nextProgram.startTime = channel.programEnd;

        // Before the unlock the bar reports itself not visible and leaves the canvas blank: no
        // text, and a transparent pixel near the bottom centre.
        OsdRenderer free = new ClockBar(player);
        free.setEpgItem(channel);
        free.setDisplayMode(3, 0);
        Screen screen = draw(free);
        assertFalse(free.isOsdVisible(true));
        assertTrue(screen.texts.isEmpty());
        assertEquals(0, screen.bitmap.getPixel(640, 700));

        MainActivity.fullVersionUnlocked = true;
        OsdRenderer osd = new ClockBar(player);
        osd.setEpgItem(channel);
        osd.setDisplayMode(3, 0);
        // The programme's times are known from the first frame on, the bar fully shown after 250 ms.
        draw(osd);
        // The first draw starts the timed show-up and the second draw, after 300 ms, sees the bar
        // fully in.
        Thread.sleep(300);
        screen = draw(osd);
        assertTrue(screen.texts.toString(), screen.texts.contains("Channel One"));
        assertTrue(screen.texts.contains("Morning News"));
        assertTrue(screen.texts.contains("Next: "));
        assertTrue(screen.texts.contains("Weather"));
        // The expected start time uses the app's 12 or 24 hour setting, with AM and PM in lower
        // case as the bar writes them.
        String start = new SimpleDateFormat(PlayerOverlayView.is24HourClock ? "HH:mm" : "hh:mm a", Locale.US).format(channel.programStart);
        assertTrue(screen.texts.contains(start.replace("AM", "am").replace("PM", "pm")));
        // The clock is found by its pattern, hh:mm:ss with an optional am or pm, because its exact
        // value depends on when the draw ran.
        assertTrue(screen.texts.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d:\\d\\d( am| pm)?")));

        // The timeline row: half of the programme has passed.
        int y = Math.round(720 * 0.905f);
        int fill = count(screen.bitmap, y, 0, ThemeLoader.epgNow1);
        int x = 0;
        // Finds where the filled part begins, so that the track can be sampled 3 px past the end
        // of the fill.
        while (screen.bitmap.getPixel(x, y) != ThemeLoader.epgNow1)
            x++;
        int track = count(screen.bitmap, y, x + fill, screen.bitmap.getPixel(x + fill + 3, y));
        // The programme started 30 minutes ago and ends in 30, so the fill should be half of fill
        // plus track, within 2 percent.
        assertEquals(0.5f, fill / (float) (fill + track), 0.02f);

        // The HW badge stands in the next row, left of the clock.
        int badge = ThemeLoader.getIcon(1001).getPixel(32, 32);
        y = Math.round(720 * 0.945f);
        assertTrue(count(screen.bitmap, y, 640, badge) > 10);
        // None of that colour appears from x 1150 onward, where the clock is, so the badge stands
        // left of it.
        assertEquals(0, count(screen.bitmap, y, 1150, badge));
    }

    @Test
    public void fileShowsItsNameStateAndTimesAndATapOnTheTimelineSeeks() {
        MainActivity.fullVersionUnlocked = true;
        ThemeLoader.load("flat");
        OsdRenderer.setBackgroundStyle(ThemeLoader.model);
        PlaybackController player = play("http://127.0.0.1/films/film.mp4", 60000);
        // Half of the 60000 ms film puts the played time at 00:00:30 against a length of 00:01:00.
        player.seekToPercent(50, true);
        shadowOf(Looper.getMainLooper()).idle();
        OsdRenderer osd = new InfoBar(player);
        // The bar is given only the file URL, and it shows the last path segment as the name.
        osd.setChannel("http://127.0.0.1/films/film.mp4", null);
        osd.setDisplayMode(3, 0);
        Screen screen = draw(osd);
        assertTrue(screen.texts.toString(), screen.texts.contains("film.mp4"));
        assertTrue(screen.texts.contains("Playing"));
        assertTrue(screen.texts.contains("00:00:30"));
        assertTrue(screen.texts.contains("00:01:00"));

        // A tap at three quarters of the line along the bar's top, from the square cover to the edge
        float left = 720 * OsdRenderer.heightRatio;
        float x = left + (1280 - left) * 0.75f;
        // The tap is 4 px below the bar's top edge, at three quarters of the line, which should
        // seek to 0.75 * 60000 = 45000 ms.
        float y = 720 * (1 - OsdRenderer.heightRatio) + 4;
        TouchInputState.setDownPoint(x, y);
        TouchInputState.setUpPoint(x, y);
        // A draw applies the pending touch. The state is then cleared so the later draws do not
        // seek again, and idle lets the seek land.
        draw(osd);
        TouchInputState.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, player.getTimePlayed(), 500);

        player.setPaused(true);
        assertTrue(draw(osd).texts.contains("Paused"));
        player.stop();
        assertTrue(draw(osd).texts.contains("Stopped"));
    }
}
