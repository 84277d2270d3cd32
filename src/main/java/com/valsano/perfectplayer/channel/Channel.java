package com.valsano.perfectplayer.channel;

import com.valsano.perfectplayer.catchup.CatchupSettings;
import com.valsano.perfectplayer.epg.EpgEntry;

import java.util.Objects;

public class Channel {

    public String name;
    public String url;
    public String urlSuffix;
    public String streamUrl;
    public Account account;
    public boolean group;
    public String groupName;
    public boolean hidden;
    public boolean locked;
    public boolean favorite;
    public boolean excluded;

    // EPG matching: the channel's EPG id (tvg-id) and its name key
    public String epgId;
    public String nameKey;
    public String vlcId;
    public int timeShift; // minutes; 100000 = unset

    // a file name in the download folder, or a logo URL still to be fetched
    public String logoFileName;
    public String logoUrl;
    public String logoType;
    public String previousLogo;
    public boolean rememberLogo;

    public CatchupSettings catchup;
    public long catchupStart;
    public long catchupEnd;

    public EpgEntry currentProgram;
    public EpgEntry nextProgram;
    public long programStart;
    public long programEnd;

    public Channel() {
    }

    /**
     * A shallow copy: the account, the catchup settings and the programmes are shared with other,
     * not copied.
     */
    public Channel(Channel other) {
        name = other.name;
        url = other.url;
        urlSuffix = other.urlSuffix;
        streamUrl = other.streamUrl;
        account = other.account;
        group = other.group;
        groupName = other.groupName;
        hidden = other.hidden;
        locked = other.locked;
        favorite = other.favorite;
        excluded = other.excluded;
        epgId = other.epgId;
        nameKey = other.nameKey;
        vlcId = other.vlcId;
        timeShift = other.timeShift;
        logoFileName = other.logoFileName;
        logoUrl = other.logoUrl;
        logoType = other.logoType;
        previousLogo = other.previousLogo;
        rememberLogo = other.rememberLogo;
        catchup = other.catchup;
        catchupStart = other.catchupStart;
        catchupEnd = other.catchupEnd;
        currentProgram = other.currentProgram;
        nextProgram = other.nextProgram;
        programStart = other.programStart;
        programEnd = other.programEnd;
    }

    /** Brings the current programme up to now. */
    public void updateProgram() {
        updateProgramAt(System.currentTimeMillis());
    }

    /**
     * Brings the current programme up to the time: the next programme follows once the time reaches
     * its start, and a programme over with none known after it leaves none current.
     */
    public void updateProgramAt(long time) {
        // The next programme is checked first, so it takes over once it starts even when the
        // current one has no end yet.
        if (nextProgram != null && time >= nextProgram.startTime) {
            currentProgram = nextProgram;
            nextProgram = null;
        } else if (currentProgram != null && programEnd != 0 && time >= programEnd) {
            currentProgram = null;
        } else {
            // Nothing changed, so programStart and programEnd stay as they are.
            return;
        }
        // A null programme sets both times to 0, so the branch above cannot fire for it again.
        programStart = currentProgram != null ? currentProgram.startTime : 0;
        programEnd = currentProgram != null ? currentProgram.stop : 0;
    }

    /** The playlist's logo URL, and the file in the download folder it is fetched to. */
    public void setLogoUrl(String url) {
        logoUrl = url;
        // Only a URL with a "/" that does not end in one gives a file name: "x/logos/one.png"
        // gives "one.png". Any other URL keeps the earlier logoFileName.
        if (url != null && url.contains("/") && !url.endsWith("/")) {
            logoFileName = url.substring(url.lastIndexOf('/') + 1);
        }
    }

    /** The same channel: the same name and stream URL. */
    public boolean isSameChannel(Channel other) {
        // Two null names or two null URLs count as equal.
        return other != null && Objects.equals(name, other.name) && Objects.equals(url, other.url);
    }
}
