/*
 * Opens "general.db", which holds a single table of programme notifications, with open/close
 * managing the shared database field. Any schema upgrade drops the table and recreates it.
 */
package com.valsano.perfectplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeneralDatabase extends SQLiteOpenHelper
{
    public SQLiteDatabase database = null;

    public GeneralDatabase(Context context)
    {
      super(context, "general.db", null, 1);
    }

    public void open()
    {
      database = getWritableDatabase();
    }

    @Override
    public synchronized void close()
    {
      database.close();
      database = null;
      super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      db.execSQL("CREATE TABLE epg_programme_notification(id INTEGER PRIMARY KEY AUTOINCREMENT, start INTEGER, stop INTEGER, title TEXT, channel_name TEXT, channel_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Upgrades discard every stored notification rather than migrating them.
      db.execSQL("DROP TABLE IF EXISTS epg_programme_notification");
      onCreate(db);
    }
}
