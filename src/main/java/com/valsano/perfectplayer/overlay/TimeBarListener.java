package com.valsano.perfectplayer.overlay;

import com.valsano.perfectplayer.epg.EpgEntry;

/** Told by TimeBar which programme its selected row shows at the time line, as that changes. */
public interface TimeBarListener {

    /** @param entry the programme, or null where the row has none at that time */
    void onEventSelected(EpgEntry entry);
}
