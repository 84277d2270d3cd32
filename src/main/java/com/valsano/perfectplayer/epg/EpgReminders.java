package com.valsano.perfectplayer.epg;

import android.database.Cursor;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.GeneralDatabase;

/** The programme reminders, kept in general.db's epg_programme_notification table. */
public class EpgReminders {

    /** Whether a reminder is set for this programme (same start and title) of this channel. */
    public static boolean isScheduled(EpgEntry entry, Channel channel) {
        if (entry == null || entry.title == null || channel == null || channel.name == null) return false;

        GeneralDatabase db = new GeneralDatabase(MainActivity.appContext);
        db.open();
        Cursor cursor = db.database.rawQuery("SELECT id FROM epg_programme_notification WHERE start=? AND title=? AND channel_name=?",
                new String[]{Long.toString(entry.startTime), entry.title, channel.name});
        boolean scheduled = cursor.moveToFirst();
        cursor.close();
        db.close();
        return scheduled;
    }
}
