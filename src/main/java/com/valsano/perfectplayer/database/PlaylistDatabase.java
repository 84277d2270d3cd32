/*
 * Keeps the user's playlist entries and a snapshot of the last loaded channels in a SQLite file,
 * playlist.db, with a playlist table and a channel table whose rows point at a playlist through
 * id_playlist. open gets the writable database and init compiles the insert that saveChannels
 * needs, so both must run in that order before saving; close releases the statement and then the
 * database. Playlists are added, updated, listed and deleted one row at a time. Channels are
 * written only by saveChannels, which replaces them all, and are read back by loadChannels, which
 * joins them to their playlist and reattaches Account objects. Old playlists stored as JSON in
 * preferences are moved into the table by migrateLegacyPreferences.
 */
package com.valsano.perfectplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.catchup.CatchupSettings;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.util.FileDownloader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The playlists and the last loaded channels. Caller must call open and init before any query.
 */
public class PlaylistDatabase extends SQLiteOpenHelper
{
    /**
     * Null until open and again after close; it is public, so other code may query it directly.
     */
    public SQLiteDatabase database = null;
    /**
     * Compiled once by init and rebound for each row; its column order must match the channel
     * table in onCreate.
     */
    private SQLiteStatement channelStatement = null;

    public PlaylistDatabase(Context context)
    {
      super(context, "playlist.db", null, 1);
    }

    public void open()
    {
      database = getWritableDatabase();
    }

    /**
     * Compiles the channel insert that saveChannels reuses; close releases it.
     */
    public void init()
    {
      channelStatement = database.compileStatement("INSERT INTO channel (id_playlist, secondary, name, url, group_name, tvg_id, name_key, shift, logo_file, logo_url, catchup, catchup_source, catchup_window) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    @Override
    public synchronized void close()
    {
      // Checked because close may run without init having compiled the statement.
      if(channelStatement != null)
      {
        channelStatement.close();
        channelStatement = null;
      }
      // The statement is closed before the database it belongs to.
      database.close();
      database = null;
      super.close();
    }

    private ContentValues playlistValues(Account account)
    {
      ContentValues values = new ContentValues();
      // The row id is left out, so an update never changes it; booleans are stored as 1 or 0 and
      // getPlaylists reads any non-zero value as true.
      values.put("num_pref", account.number);
      values.put("name", account.name);
      values.put("url", account.url);
      values.put("type", account.type);
      values.put("secondary", account.secondary ? 1 : 0);
      values.put("enabled", account.enabled ? 1 : 0);
      values.put("auto_update", account.autoUpdate ? 1 : 0);
      values.put("visible", account.visible ? 1 : 0);
      return values;
    }

    /**
     * Inserts the playlist and gives it the new row's id, which is returned.
     */
    public String addPlaylist(Account account)
    {
      // SQLiteDatabase.insert returns -1 on failure, which would become the id "-1".
      account.id = Long.toString(database.insert("playlist", null, playlistValues(account)));
      return account.id;
    }

    public void updatePlaylist(Account account)
    {
      database.update("playlist", playlistValues(account), "id=?", new String[] {account.id});
    }

    public void deletePlaylist(String id)
    {
      database.delete("playlist", "id=?", new String[] {id});
    }

    /**
     * Moves playlists saved as pref_key_playlist_1, _2, ... (JSON: name, url, type, secondary,
     * enabled, auto_update, visible) into the table as numbers 1, 2, ..., stopping at the first
     * missing key; each key is removed once its row is in.
     */
    public void migrateLegacyPreferences()
    {
      // The key is rebuilt for each i, and the loop stops at the first gap, e.g. keys 1 and 3 with
      // no 2 migrate only 1.
      for(int i = 1; MainActivity.preferences.contains("pref_key_playlist_" + i); i++)
      {
        String key = "pref_key_playlist_" + i;
        try
        {
          JSONObject json = new JSONObject(MainActivity.preferences.getString(key, null));
          Account account = new Account();
          account.number = i;
          account.name = json.optString("name", null);
          account.url = json.optString("url", null);
          // Missing fields default to type 1, not secondary, and enabled, auto-updating and
          // visible.
          account.type = json.optInt("type", 1);
          account.secondary = json.optBoolean("secondary");
          account.enabled = json.optBoolean("enabled", true);
          account.autoUpdate = json.optBoolean("auto_update", true);
          account.visible = json.optBoolean("visible", true);
          addPlaylist(account);
        }
        catch(JSONException ignored)
        {
        }
        // The key is removed even when its JSON could not be read, so a bad entry is dropped
        // without a row and is not tried again.
        MainActivity.preferences.edit().remove(key).apply();
      }
    }

    /**
     * filter 1: the user's playlists (num_pref greater than 0); 2: the data server's (num_pref -1);
     * any other value lists all. An empty result is an empty list.
     */
    public ArrayList<Account> getPlaylists(int filter)
    {
      String sql = "SELECT id, num_pref, name, url, type, secondary, enabled, auto_update, visible FROM playlist";
      // num_pref -1 marks the data server's playlist; user playlists are numbered from 1.
      if(filter == 1) sql += " WHERE num_pref>0";
      else if(filter == 2) sql += " WHERE num_pref=-1";
      // With filter 0 the data server's -1 row comes first, then user playlists by number, with
      // ties ordered by id.
      sql += " ORDER BY num_pref, id";
      ArrayList<Account> list = new ArrayList<>();
      Cursor cursor = database.rawQuery(sql, null);
      while(cursor.moveToNext())
      {
        Account account = new Account();
        account.id = cursor.getString(0);
        account.number = cursor.getInt(1);
        account.name = cursor.getString(2);
        account.url = cursor.getString(3);
        account.type = cursor.getInt(4);
        account.secondary = cursor.getInt(5) != 0;
        account.enabled = cursor.getInt(6) != 0;
        account.autoUpdate = cursor.getInt(7) != 0;
        account.visible = cursor.getInt(8) != 0;
        list.add(account);
      }
      cursor.close();
      return list;
    }

    /**
     * The saved channels of the data server's playlist (dbMode), or of the user's main or
     * secondary playlists, in their saved order; null when there are none.
     */
    public ArrayList<Channel> loadChannels(boolean dbMode, boolean secondary, PlaylistUpdater updater)
    {
      // Indexed by the id as text, which matches how cursor.getString reads id_playlist.
      HashMap<String, Account> accounts = new HashMap<>();
      for(Account account : getPlaylists(0)) accounts.put(account.id, account);

      String sql = "SELECT c.id_playlist, c.name, c.url, c.group_name, c.tvg_id, c.name_key, c.shift, c.logo_file, c.logo_url, c.catchup, c.catchup_source, c.catchup_window FROM channel c JOIN playlist p ON p.id=c.id_playlist";
      Cursor cursor;
      // In either branch, ORDER BY c.id gives back channels in the order insertChannels added
      // them, since the ids autoincrement.
      if(dbMode) cursor = database.rawQuery(sql + " WHERE p.num_pref=-1 ORDER BY c.id", null);
      else cursor = database.rawQuery(sql + " WHERE p.num_pref>0 AND c.secondary=? ORDER BY c.id", new String[] {secondary ? "1" : "0"});
      // The count also scales the progress reported below.
      int count = cursor.getCount();
      if(count == 0)
      {
        cursor.close();
        return null;
      }
      ArrayList<Channel> list = new ArrayList<>(count);
      while(cursor.moveToNext())
      {
        Channel channel = new Channel();
        channel.account = accounts.get(cursor.getString(0));
        channel.name = cursor.getString(1);
        channel.url = cursor.getString(2);
        channel.groupName = cursor.getString(3);
        channel.epgId = cursor.getString(4);
        channel.nameKey = cursor.getString(5);
        channel.timeShift = cursor.getInt(6);
        channel.logoFileName = cursor.getString(7);
        channel.logoUrl = cursor.getString(8);
        // A null catchup column means the channel was saved without catchup; otherwise the saved
        // mode name rebuilds the settings along with the saved template and window.
        if(!cursor.isNull(9))
        {
          channel.catchup = new CatchupSettings(cursor.getString(9));
          channel.catchup.urlTemplate = cursor.getString(10);
          channel.catchup.windowMillis = cursor.getLong(11);
        }
        list.add(channel);
        // E.g. with 200 rows, progress is 25 after the 50th row.
        FileDownloader.publishProgress(100f * (cursor.getPosition() + 1) / count, true, updater);
      }
      cursor.close();
      return list;
    }

    private void bindText(int index, String value)
    {
      // bindString does not accept null, so nulls go through bindNull.
      if(value == null) channelStatement.bindNull(index);
      else channelStatement.bindString(index, value);
    }

    private void insertChannels(ArrayList<Channel> channels, boolean secondary)
    {
      if(channels == null) return;
      for(Channel channel : channels)
      {
        // A channel without an account gets a null id_playlist, and the join in loadChannels never
        // returns such rows.
        bindText(1, channel.account != null ? channel.account.id : null);
        channelStatement.bindLong(2, secondary ? 1 : 0);
        bindText(3, channel.name);
        bindText(4, channel.url);
        bindText(5, channel.groupName);
        bindText(6, channel.epgId);
        bindText(7, channel.nameKey);
        channelStatement.bindLong(8, channel.timeShift);
        bindText(9, channel.logoFileName);
        bindText(10, channel.logoUrl);
        bindText(11, channel.catchup != null ? channel.catchup.getModeName() : null);
        bindText(12, channel.catchup != null ? channel.catchup.urlTemplate : null);
        // timeShift is stored in minutes, as LocalPlaylist sets it; the window is 0 when there is
        // no catchup.
        channelStatement.bindLong(13, channel.catchup != null ? channel.catchup.windowMillis : 0);
        channelStatement.executeInsert();
        // Cleared so that no value from this row carries into the next.
        channelStatement.clearBindings();
      }
    }

    /**
     * Replaces the saved channels with the main and secondary lists given (secondary may be null).
     */
    public void saveChannels(ArrayList<Channel> main, ArrayList<Channel> secondary)
    {
      // The delete and the inserts commit together; if any of them throws, endTransaction rolls
      // back and the old channels stay.
      database.beginTransaction();
      try
      {
        database.delete("channel", null, null);
        insertChannels(main, false);
        insertChannels(secondary, true);
        database.setTransactionSuccessful();
      }
      finally
      {
        database.endTransaction();
      }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // These column lists match playlistValues and the channel insert compiled in init.
      db.execSQL("CREATE TABLE playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, num_pref INTEGER, name TEXT, url TEXT, type INTEGER, secondary INTEGER, enabled INTEGER, auto_update INTEGER, visible INTEGER)");
      db.execSQL("CREATE TABLE channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_playlist INTEGER, secondary INTEGER, name TEXT, url TEXT, group_name TEXT, tvg_id TEXT, name_key TEXT, shift INTEGER, logo_file TEXT, logo_url TEXT, catchup TEXT, catchup_source TEXT, catchup_window INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
