package com.valsano.perfectplayer.decoder;

/**
 * The native decoder: plays through the platform's android.media.MediaPlayer (see Decoder).
 */
public class SwDecoder extends Decoder
{
    public SwDecoder(PlaybackController controller)
    {
        // The 1 is this decoder's fixed argument to Decoder; every SwDecoder passes the same
        // value.
        super(controller, 1);
    }
}
