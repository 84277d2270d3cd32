package com.valsano.perfectplayer.epg;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.util.FileDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Gives the playlist channels their programmes from the EPG database. A channel is matched by its
 * EPG id (tvg-id) or else by its name key against the EPG channels' display names, in the sources
 * of the mode (the provider's source in database mode, the numbered sources otherwise), the first
 * source in their order with programmes from now on winning. Programme times are shifted by the
 * channel's shift (minutes) and the source's shift (hours).
 */
public class ChannelStore {

    private static final String TAG = "e";

    // the EPG channels the EPG assign mode lists, sorted
    private static volatile ArrayList<EpgChannel> epgChannels = null;
    // the sources' mode the channels were last matched in, for getProgrammes
    private static volatile Boolean matchedMode = null;

    private final PlaylistUpdater updater;

    public ChannelStore(PlaylistUpdater updater) {
        this.updater = updater;
    }

    /**
     * The list from the last assignEpg call, or null before any call. It is swapped in whole and
     * not changed after that.
     */
    public static ArrayList<EpgChannel> getChannels() {
        return epgChannels;
    }

    private static ArrayList<EpgSource> listSources(Boolean dbMode) {
        // A null mode counts as not being in database mode.
        return PlaylistUpdater.epgDatabase.listSources(dbMode != null && dbMode ? 4 : 2);
    }

    /** The EPG channel rows with this value in the column, as {channel id, source index}, in source order. */
    private static ArrayList<long[]> findEpgChannels(EpgDatabase db, String column, String value, ArrayList<EpgSource> sources) {
        ArrayList<long[]> found = new ArrayList<>();
        // A missing tvg id or name key runs no query.
        if (TextUtils.isEmpty(value)) return found;
        // The column goes into the SQL text as given, so it must be a column of epg_channel. The
        // value is bound as an argument.
        Cursor cursor = db.database.rawQuery("SELECT id, id_epg_source FROM epg_channel WHERE " + column + "=?", new String[]{value});
        while (cursor.moveToNext()) {
            for (int i = 0; i < sources.size(); i++) {
                // Rows from sources outside the mode's list are dropped. The source's index in
                // that list takes the place of its id.
                if (sources.get(i).id == cursor.getLong(1)) {
                    found.add(new long[]{cursor.getLong(0), i});
                    break;
                }
            }
        }
        cursor.close();
        // Collections.sort is stable, so rows of one source keep the order the query gave them.
        Collections.sort(found, (a, b) -> Long.compare(a[1], b[1]));
        return found;
    }

    /**
     * The EPG channels matched to the channel, by its tvg id then its name, in source order, as
     * {channel id, shift of their times in ms}: the channel's own shift and its source's.
     */
    private static ArrayList<long[]> matchEpgChannels(EpgDatabase db, Channel channel, ArrayList<EpgSource> sources) {
        ArrayList<long[]> candidates = findEpgChannels(db, "tvg_id", channel.epgId, sources);
        // Every tvg id match comes before any name match, and each set is in source order.
        candidates.addAll(findEpgChannels(db, "tvg_name", channel.nameKey, sources));
        // A shift of 100000 or more counts as none. Example: 30 minutes gives 1,800,000 ms.
        long channelShift = channel.timeShift >= 100000 ? 0 : channel.timeShift * 60 * 1000L;
        for (long[] candidate : candidates)
            candidate[1] = channelShift + sources.get((int) candidate[1]).timeShift * 60 * 60 * 1000L;
        return candidates;
    }

    private static EpgEntry readEntry(Cursor cursor, long shift) {
        // The column order must match the SELECTs in match and getProgrammes.
        EpgEntry entry = new EpgEntry();
        entry.title = cursor.getString(0);
        entry.startTime = cursor.getLong(1) + shift;
        entry.stop = cursor.getLong(2) + shift;
        entry.category = cursor.getString(3);
        entry.description = cursor.getString(4);
        return entry;
    }

    /** Sets the channel's current and next programmes; false when none is found. */
    private static boolean match(EpgDatabase db, Channel channel, ArrayList<EpgSource> sources, long now) {
        for (long[] candidate : matchEpgChannels(db, channel, sources)) {
            long shift = candidate[1];
            // The stored times are unshifted, so now is shifted back before comparing. The query
            // returns the first two programmes not yet over, which are the current one and the
            // next.
            Cursor cursor = db.database.rawQuery("SELECT title, start, stop, category, description FROM epg_programme WHERE id_epg_channel=? AND stop>? ORDER BY start LIMIT 2",
                    new String[]{Long.toString(candidate[0]), Long.toString(now - shift)});
            if (cursor.moveToFirst()) {
                EpgEntry first = readEntry(cursor, shift);
                // A first programme that starts later sets only the next programme and leaves the
                // current one null.
                if (first.startTime <= now) {
                    channel.currentProgram = first;
                    channel.programStart = first.startTime;
                    channel.programEnd = first.stop;
                    if (cursor.moveToNext()) channel.nextProgram = readEntry(cursor, shift);
                } else {
                    channel.nextProgram = first;
                }
                cursor.close();
                // The first candidate with any programme not yet over wins, and later candidates
                // are not tried.
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Gives each channel its current and next programmes and returns how many got any. Channels
     * from the cache, shown before the real load, are matched without moving the progress bar; a
     * single channel, resolved for the view, neither moves it nor logs.
     */
    public int matchEpg(ArrayList<Channel> channels, Boolean dbMode, boolean cached, boolean single) {
        EpgDatabase db = PlaylistUpdater.epgDatabase;
        if (channels == null || db == null) return 0;

        ArrayList<EpgSource> sources = listSources(dbMode);
        matchedMode = dbMode;
        boolean progress = !cached && !single;
        long now = System.currentTimeMillis();
        int matched = 0;
        int done = 0;
        for (Channel channel : channels) {
            // Reset first, so a channel that finds nothing keeps nothing from the last match.
            channel.currentProgram = null;
            channel.nextProgram = null;
            channel.programStart = 0;
            channel.programEnd = 0;
            // Group entries are never matched, but they still count toward progress.
            if (!channel.group && !sources.isEmpty() && match(db, channel, sources, now)) ++matched;
            if (progress) FileDownloader.publishProgress(100.0F * ++done / channels.size(), false, updater);
        }
        if (progress) FileDownloader.publishProgress(100.0F, true, updater);
        if (!single) Log.i(TAG, "EPG matched to " + matched + " of " + channels.size() + " channels");
        return matched;
    }

    /**
     * All the channel's programmes in time order, found and shifted as matchEpg finds and shifts
     * them: those of the first EPG channel matched that has any.
     */
    public static ArrayList<EpgEntry> getProgrammes(Channel channel) {
        ArrayList<EpgEntry> list = new ArrayList<>();
        EpgDatabase db = PlaylistUpdater.epgDatabase;
        // Group entries have no programmes.
        if (channel == null || channel.group || db == null) return list;

        // Uses the same sources as the last matchEpg, so the guide agrees with the list.
        ArrayList<EpgSource> sources = listSources(matchedMode);
        ArrayList<long[]> candidates = matchEpgChannels(db, channel, sources);
        // Programmes already over count here too. The first candidate with any row at all wins.
        for (int i = 0; i < candidates.size() && list.isEmpty(); i++) {
            long shift = candidates.get(i)[1];
            Cursor cursor = db.database.rawQuery("SELECT title, start, stop, category, description FROM epg_programme WHERE id_epg_channel=? ORDER BY start",
                    new String[]{Long.toString(candidates.get(i)[0])});
            while (cursor.moveToNext()) list.add(readEntry(cursor, shift));
            cursor.close();
        }
        return list;
    }

    /** Gives the channel its programme at that time and the one after it, as matchEpg does for now. */
    public static void matchAt(Channel channel, long time) {
        channel.currentProgram = null;
        channel.nextProgram = null;
        channel.programStart = 0;
        channel.programEnd = 0;
        for (EpgEntry entry : getProgrammes(channel)) {
            // The stop time is exclusive, so a programme that ends exactly at that time is over.
            if (entry.stop <= time) continue;
            // The list is in start order. The first programme not yet over that starts later, or
            // that follows the current one, becomes the next one.
            if (entry.startTime > time || channel.currentProgram != null) {
                channel.nextProgram = entry;
                return;
            }
            channel.currentProgram = entry;
            channel.programStart = entry.startTime;
            channel.programEnd = entry.stop;
        }
    }

    /**
     * For the EPG assign mode: lists the EPG channels of the mode's sources for getChannels, then
     * matches the channels as matchEpg does.
     */
    public int assignEpg(ArrayList<Channel> channels, Boolean dbMode) {
        EpgDatabase db = PlaylistUpdater.epgDatabase;
        if (db == null) return 0;

        ArrayList<EpgChannel> list = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (EpgSource source : listSources(dbMode)) {
            Cursor cursor = db.database.rawQuery("SELECT tvg_name, tvg_id FROM epg_channel WHERE id_epg_source=?", new String[]{Long.toString(source.id)});
            while (cursor.moveToNext()) {
                String id = cursor.getString(1);
                // The name falls back to the tvg id. Rows with neither are skipped.
                String name = cursor.isNull(0) ? id : cursor.getString(0);
                // The newline keeps "ab" + "c" apart from "a" + "bc". A null id joins the key as
                // the text "null".
                if (name != null && seen.add(name + '\n' + id)) list.add(new EpgChannel(name, id));
            }
            cursor.close();
        }
        Collections.sort(list);
        // The list is built in full before it is published, so getChannels never returns a partial
        // list.
        epgChannels = list;

        // Runs with progress and logging, like a normal update.
        return matchEpg(channels, dbMode, false, false);
    }
}
