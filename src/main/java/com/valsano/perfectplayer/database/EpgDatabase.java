/*
 * Manages the EPG store in "epg.db" (schema version 2), with source, channel and programme tables
 * linked by source id. open must run first, since every query goes through the database field.
 * Sources store format and download case as localized resource strings, which listSources maps
 * back to numeric codes. Channel and programme inserts reuse lazily compiled statements until the
 * closeChannelStatement/closeProgrammeStatement calls release them. migrateLegacyPreferences turns
 * numbered preference entries into source rows.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.hypespp.po.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epg.Channel;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgSource;

import java.util.ArrayList;

public class EpgDatabase extends SQLiteOpenHelper
{
    /**
     * Set by open and nulled by close.
     */
    public SQLiteDatabase database = null;
    private SQLiteStatement channelStatement = null;
    private SQLiteStatement programmeStatement = null;

    public EpgDatabase(Context context)
    {
      super(context, "epg.db", null, 2);
    }

    /**
     * Update returns the affected row count and insert returns the new row id (-1 on error).
     * Stored values are resource strings, so changing those resources stops listSources from
     * recognising existing rows.
     */
    private long saveSource(EpgSource source, boolean update)
    {
      ContentValues values = new ContentValues();
      values.put("id_user", source.userId);
      values.put("num_pref", source.number);
      values.put("url", source.url);
      values.put("format", source.format == 2 ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
      // Codes 2, 3 and 4 map to their own values; any other code is stored as the "if no data"
      // value and read back as 1.
      values.put("download_case", source.downloadCase == 2 ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value) : (source.downloadCase == 3 ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value) : (source.downloadCase == 4 ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value) : MainActivity.appContext.getString(R.string.epg_download_if_no_data_value))));
      values.put("shift", source.timeShift);
      if(update) return database.update("epg_source", values, "id="+source.id, null);
      return database.insert("epg_source", null, values);
    }

    public long insertProgramme(long channelId, long sourceId, EpgEntry entry)
    {
      // Compiled once and cached, so later calls only rebind the seven positional parameters.
      if(programmeStatement == null) programmeStatement = database.compileStatement("INSERT INTO epg_programme (id_epg_channel, id_epg_source, title, start, stop, category, description) VALUES(?, ?, ?, ?, ?, ?, ?)");
      programmeStatement.bindLong(1, channelId);
      programmeStatement.bindLong(2, sourceId);
      // Null text fields are bound as SQL NULL, since bindString rejects null.
      if(entry.title == null) programmeStatement.bindNull(3);
      else programmeStatement.bindString(3, entry.title);
      programmeStatement.bindLong(4, entry.startTime);
      programmeStatement.bindLong(5, entry.stop);
      if(entry.category == null) programmeStatement.bindNull(6);
      else programmeStatement.bindString(6, entry.category);
      if(entry.description == null) programmeStatement.bindNull(7);
      else programmeStatement.bindString(7, entry.description);
      long programmeId = programmeStatement.executeInsert();
      // Clearing after each execution releases the bound values before the statement's next reuse.
      programmeStatement.clearBindings();
      return programmeId;
    }

    public long insertChannel(long sourceId, Channel channel)
    {
      // Cached the same way as the programme statement, with three parameters.
      if(channelStatement == null) channelStatement = database.compileStatement("INSERT INTO epg_channel (id_epg_source, tvg_id, tvg_name) VALUES(?, ?, ?)");
      channelStatement.bindLong(1, sourceId);
      if(channel.xmltvId == null) channelStatement.bindNull(2);
      else channelStatement.bindString(2, channel.xmltvId);
      if(channel.displayName == null) channelStatement.bindNull(3);
      else channelStatement.bindString(3, channel.displayName);
      long channelId = channelStatement.executeInsert();
      channelStatement.clearBindings();
      return channelId;
    }

    public long addSource(EpgSource source)
    {
      return saveSource(source, false);
    }

    public ArrayList<EpgSource> listSources(int filter)
    {
      String sql = "SELECT id, id_user, num_pref, url, format, download_case, shift FROM epg_source";
      // filter on num_pref: 1 equals 0, 2 greater than 0, 3 not negative, 4 equals -1; any
      // other value lists all.
      if(filter == 2) sql += " WHERE num_pref>0";
      else if(filter == 1) sql += " WHERE num_pref=0";
      else if(filter == 3) sql += " WHERE num_pref>=0";
      else if(filter == 4) sql += " WHERE num_pref=-1";
      // id_user is TEXT, so within one num_pref, "10" sorts before "2".
      sql += " ORDER BY num_pref, id_user";
      ArrayList<EpgSource> list = new ArrayList<>();
      Cursor cursor = database.rawQuery(sql, null);
      // An empty result yields an empty list, not null.
      if(!cursor.moveToFirst())
      {
        cursor.close();
        return list;
      }
      do
      {
        EpgSource source = new EpgSource();
        source.id = cursor.getLong(0);
        source.userId = cursor.getString(1);
        source.number = cursor.getInt(2);
        source.url = cursor.getString(3);
        // Any stored format other than the jtv value is read as 1.
        source.format = (MainActivity.appContext.getString(R.string.epg_format_value_jtv)).equals(cursor.getString(4)) ? 2 : 1;
        source.downloadCase = MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(cursor.getString(5)) ? 2 : MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(cursor.getString(5)) ? 3 : MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(cursor.getString(5)) ? 4 : 1;
        source.timeShift = cursor.getInt(6);
        list.add(source);
      }
      while(cursor.moveToNext());
      cursor.close();
      return list;
    }

    public void open()
    {
      // The first call creates or upgrades the schema through onCreate/onUpgrade.
      database = getWritableDatabase();
    }

    public void deleteSource(long id)
    {
      // Programme and channel rows go first, then the source row itself.
      deleteSourceData(id);
      database.delete("epg_source", "id=" + id, null); //delete Source database record
    }

    public long updateSource(EpgSource source)
    {
      return saveSource(source, true);
    }

    /**
     * Scans pref_key_epg_1, 2, 3 and so on, stopping at the first missing index. Each value is
     * split on ';' with empty fields kept: field 0 is the URL, field 1 the format, field 3 the
     * time shift. E.g. four fields with "3" last set timeShift 3.
     */
    public void migrateLegacyPreferences()
    {
      int i = 1;
      while(true)
      {
        String key = "pref_key_epg_" + i;
        if(!MainActivity.preferences.contains(key)) break;
        String value = MainActivity.preferences.getString(key, null);
        if(value != null)
        {
          EpgSource source = new EpgSource();
          source.userId = Integer.toString(i);
          source.number = i;
          String[] parts = value.split(";", -1);
          if(parts.length > 0) source.url = parts[0];
          if(parts.length > 1) source.format = (MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(parts[1])) ? 2 : 1;
          if(parts.length > 3) try { source.timeShift = Integer.parseInt(parts[3]); } catch(Exception ignored) {}
          addSource(source);
          // Removing each key after its source is added keeps a later run from inserting it again.
          SharedPreferences.Editor ed = MainActivity.preferences.edit();
          ed.remove(key);
          ed.apply();
        }
        i++;
      }
    }

    public void deleteSourceData(long id)
    {
      database.delete("epg_programme", "id_epg_source=" + id, null); //delete programme records
      database.delete("epg_channel", "id_epg_source=" + id, null); //delete channel records
    }

    public void closeChannelStatement()
    {
      if(channelStatement != null)
      {
        channelStatement.close();
        channelStatement = null;
      }
    }

    public boolean hasRecentProgramme(EpgSource source)
    {
      // Threshold is now minus the shift in hours; e.g. shift 3 subtracts 10,800,000 ms.
      long time = System.currentTimeMillis() - source.timeShift * 60 * 60 * 1000;
      String sql = "SELECT MAX(stop) FROM epg_programme WHERE id_epg_source=" + source.id;
      boolean res = false;
      Cursor cursor = database.rawQuery(sql, null);
      if(cursor.moveToFirst())
      {
        // With no programmes, MAX(stop) is NULL, which reads as 0 and gives false.
        if(cursor.getLong(0) > time) res = true;
      }
      cursor.close();
      return res;
    }

    @Override
    public synchronized void close()
    {
      // The field is nulled, so open must run again before further queries.
      database.close();
      database = null;
      super.close();
    }

    public void closeProgrammeStatement()
    {
      if(programmeStatement != null)
      {
        programmeStatement.close();
        programmeStatement = null;
      }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      db.execSQL("CREATE TABLE epg_source(id INTEGER PRIMARY KEY AUTOINCREMENT, id_user TEXT, num_pref INTEGER, url TEXT, format TEXT, download_case TEXT, shift INTEGER)");
      db.execSQL("CREATE TABLE epg_channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_source INTEGER, tvg_id TEXT, tvg_name TEXT)");
      db.execSQL("CREATE TABLE epg_programme(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_channel INTEGER, id_epg_source INTEGER, title TEXT, start INTEGER, stop INTEGER, category TEXT, description TEXT)");
      db.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(tvg_id)");
      db.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(tvg_name)");
      // The composite index serves programme lookups by channel and time range.
      db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Going from version 1 rebuilds only the programme index, keeping all rows.
      if(oldVersion == 1 && newVersion > 1)
      {
        db.execSQL("DROP INDEX IF EXISTS index_epg_programme_1");
        db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
      }
    }
}
