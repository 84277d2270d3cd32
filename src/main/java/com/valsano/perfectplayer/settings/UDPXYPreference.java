package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/** The UDP-to-HTTP proxy (udpxy) server, typed as host:port. */
public class UDPXYPreference extends EditTextPreference {

    public UDPXYPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The server's host:port as typed, trimmed; empty when none is set. */
    public String getServerAddress() {
        // Empty when nothing was ever typed. Spaces around the address are dropped.
        return getText() == null ? "" : getText().trim();
    }
}
