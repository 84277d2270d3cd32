package com.valsano.perfectplayer.decoder;

/**
 * Stands for the HW+ playback engine, which is not available here: it plays through the platform's
 * android.media.MediaPlayer like the native decoder.
 */
public class HwPlusDecoder extends Decoder
{
    public HwPlusDecoder(PlaybackController controller)
    {
        // 0: this decoder saves no reset state.
        super(controller, 0);
    }
}
