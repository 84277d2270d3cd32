/*
 * Drives PlaybackController against Robolectric's fake MediaPlayer, in which every stream lasts
 * 60000 ms and is prepared at once. Each test writes the decoder preference, calls prepare and
 * then idles the main looper so preparation finishes. It then reads the private decoder field to
 * see which implementation was chosen, and checks seeking, the resume position saved on stop, the
 * order in which decoders are chosen, volume steps beyond full scale and the crop arithmetic.
 */
package com.valsano.perfectplayer.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Looper;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

    @Before
    public void setUp() {
        // The activity setup fills MainActivity's static context and preferences, which the
        // helpers and the tests read.
        Robolectric.buildActivity(MainActivity.class).setup();
        // the device plays every stream: one minute long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static Channel channel(String url) {
        Channel channel = new Channel();
        channel.name = url;
        channel.url = url;
        return channel;
    }

    /**
     * The chosen decoder is held in a private field, so reflection reads it, and the tests tell
     * the implementations apart with instanceof.
     */
    private static Decoder decoder(PlaybackController player) throws Exception {
        Field field = PlaybackController.class.getDeclaredField("decoder");
        field.setAccessible(true);
        return (Decoder) field.get(player);
    }

    private static void play(PlaybackController player, String decoderSetting, Channel channel) {
        // commit writes the setting synchronously, so prepare already reads the new decoder
        // choice.
        MainActivity.preferences.edit().putString("pref_key_decoder", decoderSetting).commit();
        player.prepare(channel);
        // Preparation completes through posted main-looper tasks, and idle runs them before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAChannelThroughTheChosenDecoderSeeksAndStops() throws Exception {
        PlaybackController player = new PlaybackController();
        Channel channel = channel("http://127.0.0.1/film.mp4");
        play(player, "hw", channel);
        assertTrue(decoder(player) instanceof HwDecoder);
        assertTrue(player.isPlaying() && player.isPrepared() && !player.isPaused());
        assertSame(channel, player.getMediaItem());
        assertTrue(player.isHwDecodingActive());
        assertEquals(60000, player.getLength());
        assertEquals(0, player.getTimePlayed());
        // Fifty percent of the 60000 ms stream is 30000 ms, and the seek also lands through the
        // main looper.
        player.seekToPercent(50, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getTimePlayed());

        // the stop button; where the film was left stays known
        player.stop();
        assertFalse(player.isPlaying());
        // stop records the position of 30000 ms for the URL, and the cached progress is 30000 /
        // 60000 = 0.5.
        assertEquals(30000, player.getDelay(channel.url));
        assertEquals(0.5f, MediaInfoCache.getProgress(channel.url), 0.001f);
    }

    @Test
    public void decoderIsChosenByChannelThenSettingThenAuto() throws Exception {
        PlaybackController player = new PlaybackController();
        Channel channel = channel("http://127.0.0.1:4022/udp/239.0.0.1:1234");
        // With this multicast address behind a local proxy, the "sw" setting still yields
        // HwDecoder, as the assertion expects.
        play(player, "sw", channel);
        assertTrue(decoder(player) instanceof HwDecoder);

        // a choice for the channel beats the setting, also through another proxy, and is kept
        PlaybackController.putDecoderForChannel(channel("http://127.0.0.2:8080/udp/239.0.0.1:1234"), "hw_plus");
        // Reloading the cache shows that the stored choice outlives the in-memory state.
        MediaInfoCache.load();
        play(player, "sw", channel);
        assertTrue(decoder(player) instanceof HwPlusDecoder);

        // A null choice removes the channel's entry, so the "native" setting decides again and
        // gives SwDecoder.
        PlaybackController.putDecoderForChannel(channel, null);
        play(player, "native", channel);
        assertTrue(decoder(player) instanceof SwDecoder);

        // auto: the native decoder, unless the app ended while it was being released
        PlaybackController.saveDecoderResetState(2, true);
        play(player, "auto", channel);
        assertTrue(decoder(player) instanceof HwDecoder);
        // This native play comes between the two auto plays, and after it auto resolves to
        // SwDecoder instead of HwDecoder.
        play(player, "native", channel);
        play(player, "auto", channel);
        assertTrue(decoder(player) instanceof SwDecoder);
    }

    /**
     * The field is read from HwDecoder, so this helper works only while the current decoder is
     * HwDecoder.
     */
    private static LoudnessEnhancer enhancer(PlaybackController player) throws Exception {
        Field field = HwDecoder.class.getDeclaredField("enhancer");
        field.setAccessible(true);
        return (LoudnessEnhancer) field.get(decoder(player));
    }

    @Test
    public void volumeStepsStopAtFullScaleAndOnlyHwGoesBeyond() throws Exception {
        // The volume starts at 0.99 so that the first step up is clamped at exactly 1.0.
        MainActivity.preferences.edit().putFloat("pref_key_volume", 0.99f).commit();
        AudioManager audio = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        PlaybackController player = new PlaybackController();
        play(player, "hw", channel("http://127.0.0.1/live.ts"));
        player.volumeUp();
        assertEquals(1f, player.getVolume(), 0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At full scale the system stream is already at its maximum and no enhancer has been
        // created yet.
        assertNull(enhancer(player));

        player.volumeUp();
        // The step past full scale is 0.025, which leaves the system volume at max and gives the
        // rest to the enhancer.
        assertEquals(1.025f, player.getVolume(), 0.0001f);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 20 * log10(1.025) dB in millibels
        assertEquals(21, Math.round(enhancer(player).getTargetGain()));
        assertTrue(enhancer(player).getEnabled());
        player.volumeDown();
        assertEquals(1f, player.getVolume(), 0);
        // Stepping back to 1.0 disables the enhancer but does not release it, because the getter
        // still returns an object.
        assertFalse(enhancer(player).getEnabled());

        // the native decoder stops at full scale
        play(player, "native", channel("http://127.0.0.1/other.ts"));
        player.volumeUp();
        assertEquals(1f, player.getVolume(), 0);
    }

    @Test
    public void cropRectangleTrimsTheZoomAndFollowsTheOffset() {
        PlaybackController player = new PlaybackController();
        // The crop fields are read straight after setCropParams, and every expected value is a
        // share of this 1920 x 1080 frame.
        player.setVideoSize(1920, 1080);
        // 16:9 picture zoomed by 0.1: a tenth of the width off each side, the height kept at 16:9
        player.setCropParams(1, 1, 0, 0, 0.1f);
        assertEquals(1536, player.cropWidth);
        assertEquals(864, player.cropHeight);
        // 192 is 1920 * 0.1 and 108 is 1080 * 0.1, so the window stays centred.
        assertEquals(192, player.cropX);
        assertEquals(108, player.cropY);
        // a picture wider than 16:9 is trimmed at the sides, moved by the offsets
        player.setCropParams(1, 0.5f, 0.05f, 0.1f, 0);
        // Half of 1920 is 960, with the height at 540 to keep 16:9.
        assertEquals(960, player.cropWidth);
        assertEquals(540, player.cropHeight);
        assertEquals(576, player.cropX);
        assertEquals(108, player.cropY);
    }
}
