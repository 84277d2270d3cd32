package com.valsano.perfectplayer.decoder;

/**
 * Receives what the player shows besides the picture (the subtitle renderer); PlaybackController
 * hands it to each decoder.
 */
public interface PlayerEventListener
{
}
