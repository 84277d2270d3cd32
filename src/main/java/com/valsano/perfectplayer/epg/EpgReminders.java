package com.valsano.perfectplayer.epg;

import android.database.Cursor;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.GeneralDatabase;

import java.util.ArrayList;

/** The programme reminders, kept in general.db's epg_programme_notification table. */
public class EpgReminders {

    /** Whether a reminder is set for this programme (same start and title) of this channel. */
    public static boolean isScheduled(EpgEntry entry, Channel channel) {
        // Without a title or a channel name no reminder can be found, so this returns false.
        if (entry == null || entry.title == null || channel == null || channel.name == null) return false;

        // Each call opens and closes its own database connection.
        GeneralDatabase db = new GeneralDatabase(MainActivity.appContext);
        db.open();
        // A reminder is keyed by start, title and channel name. Its channel URL is stored but not
        // compared.
        Cursor cursor = db.database.rawQuery("SELECT id FROM epg_programme_notification WHERE start=? AND title=? AND channel_name=?",
                new String[]{Long.toString(entry.startTime), entry.title, channel.name});
        boolean scheduled = cursor.moveToFirst();
        cursor.close();
        db.close();
        return scheduled;
    }

    /** Sets the reminder of this programme of this channel, or cancels it. */
    public static void schedule(EpgEntry entry, Channel channel, boolean on) {
        if (entry == null || entry.title == null || channel == null || channel.name == null) return;

        GeneralDatabase db = new GeneralDatabase(MainActivity.appContext);
        db.open();
        // Deleting first means setting a reminder again never doubles it, and turning it off only
        // deletes.
        db.database.execSQL("DELETE FROM epg_programme_notification WHERE start=? AND title=? AND channel_name=?",
                new Object[]{entry.startTime, entry.title, channel.name});
        if (on)
            db.database.execSQL("INSERT INTO epg_programme_notification(start, stop, title, channel_name, channel_url) VALUES(?, ?, ?, ?, ?)",
                    new Object[]{entry.startTime, entry.stop, entry.title, channel.name, channel.url});
        db.close();
    }

    /**
     * The reminders whose programme has begun by that time, as {title, channel name}, taken out of
     * the table; those of programmes already over go unshown.
     */
    public static ArrayList<String[]> takeBegun(long time) {
        ArrayList<String[]> begun = new ArrayList<>();
        GeneralDatabase db = new GeneralDatabase(MainActivity.appContext);
        db.open();
        // Only reminders for programmes still running are returned.
        Cursor cursor = db.database.rawQuery("SELECT title, channel_name FROM epg_programme_notification WHERE start<=? AND stop>?",
                new String[]{Long.toString(time), Long.toString(time)});
        while (cursor.moveToNext()) begun.add(new String[]{cursor.getString(0), cursor.getString(1)});
        cursor.close();
        // This also deletes reminders for programmes already over, so each reminder is returned at
        // most once and past ones are dropped.
        db.database.execSQL("DELETE FROM epg_programme_notification WHERE start<=?", new Object[]{time});
        db.close();
        return begun;
    }
}
