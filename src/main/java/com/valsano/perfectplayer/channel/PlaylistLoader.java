/*
 * Loads an account's channels into a caller's list by handing the work to one of two loaders, each
 * created on first use and then reused. Downloads, and accounts of type 1, go through
 * LocalPlaylist; type 2 goes through XspfParser. Any other type returns -3, and an account that is
 * neither enabled nor active returns -2. The EPG URL list from the first successful local load is
 * kept until clear().
 */
package com.valsano.perfectplayer.channel;

import com.valsano.perfectplayer.PlaylistUpdater;

import java.util.ArrayList;

public class PlaylistLoader {

    private LocalPlaylist local = null;
    private XspfParser xspfLoader = null;
    private ArrayList<String> epgUrls = null;

    public PlaylistLoader() {
        ChannelHelper.init();
    }

    public int load(Account account, ArrayList<Channel> list, boolean download, PlaylistUpdater updater) {
        int res;

        // An account is skipped only when both flags are false; either one being true lets the
        // load go ahead.
        if (!account.enabled && !account.active) {
            res = -2;
        } else {
            if (download || account.type == 1) {
                if (local == null) {
                    local = new LocalPlaylist();
                }

                res = local.load(account, list, download, updater);

                if (res == 0) {
                    // Only the first successful local load sets this. Later loads keep the old
                    // list until clear() sets it back to null.
                    if (epgUrls == null) {
                        epgUrls = local.getEpgUrls();
                    }
                }
            } else if (account.type == 2) {
                if (xspfLoader == null) {
                    xspfLoader = new XspfParser();
                }

                res = xspfLoader.parse(account, list);
            } else
                res = -3;
        }

        return res;
    }

    public void clear() {
        epgUrls = null;
    }

    public ArrayList<String> getEpgUrls() {
        return epgUrls;
    }
}
