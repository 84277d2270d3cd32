package com.valsano.perfectplayer.decoder;

import android.media.audiofx.LoudnessEnhancer;

/**
 * Stands for the HW/SW playback engine (hw and sw modes), which is not available here: it plays
 * through the platform's android.media.MediaPlayer like the native decoder.
 */
public class HwDecoder extends Decoder
{
    private LoudnessEnhancer enhancer = null;

    public HwDecoder(PlaybackController controller)
    {
        // Saves 3 while resetting and 4 while releasing, which DecoderSelector does not act on.
        super(controller, 3);
    }

    /** The platform player chooses hardware or software decoding itself. */
    public void setHardwareMode(boolean hardware)
    {
    }

    /** A gain above 1 (full volume) is added by a loudness enhancer on the player's audio. */
    public void setGain(float gain)
    {
        // No enhancer is made until a gain above 1 is asked for.
        if (enhancer == null && gain <= 1)
            return;
        if (enhancer == null)
            enhancer = new LoudnessEnhancer(player.getAudioSessionId());
        // in millibels: 2000 * log10(gain), e.g. 1.5 gives 352
        enhancer.setTargetGain(Math.round(2000 * (float)Math.log10(gain)));
        // Once made, the enhancer stays attached and is only disabled at a gain of 1 or below.
        enhancer.setEnabled(gain > 1);
    }

    @Override
    public void close()
    {
        super.close();
        if (enhancer != null)
            enhancer.release();
    }
}
