package com.valsano.perfectplayer.decoder;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;

/**
 * The "auto" decoder choice: the native decoder, unless the app last ended while the native
 * player was resetting or being released; then the hw one. The choice holds until reset().
 */
public class DecoderSelector
{
    /**
     * Chosen once and reused until reset.
     */
    private static String selected = null;

    public static String select(Channel channel)
    {
        return select();
    }

    public static String select(String url, String mimeType, int protocol, int queueDelay)
    {
        return select();
    }

    private static String select()
    {
        if (selected == null)
        {
            int state = PlaybackController.getDecoderResetState();
            // States 1 and 2 are what a decoder made with resetState 1 saves while resetting and
            // while releasing. The 3 and 4 of HwDecoder do not switch the choice.
            selected = MainActivity.appContext.getString(state == 1 || state == 2
                ? R.string.array_decoder_value_hw : R.string.array_decoder_value_native);
        }
        return selected;
    }

    public static void reset()
    {
        selected = null;
    }
}
