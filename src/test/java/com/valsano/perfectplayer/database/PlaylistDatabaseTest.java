/*
 * Checks that PlaylistDatabase keeps playlists and their channels across a save and a load. The
 * test opens and initialises the database, adds a user playlist and one numbered -1, then saves
 * one channel and one VOD item and reads them back field by field. A second save moves the channel
 * to the other playlist, and the loads show that it replaced the first save.
 */
package com.valsano.perfectplayer.database;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.catchup.CatchupSettings;
import com.valsano.perfectplayer.channel.Account;
import com.valsano.perfectplayer.channel.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDatabaseTest {

    @Test
    public void playlistsAndChannelsAreKeptInPlaylistDb() {
        // PlaylistDatabase and the preference reads behind it use these statics, so they are set
        // before the database is built.
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        PlaylistDatabase db = new PlaylistDatabase(MainActivity.appContext);
        // The database is opened and then initialised, and only after that is it used.
        db.open();
        db.init();

        Account user = new Account();
        user.number = 1;
        user.url = "http://host/list.m3u";
        user.type = 1;
        user.enabled = true;
        String id = db.addPlaylist(user);
        // addPlaylist writes the new id back into the account it is given as well as returning it.
        assertEquals(id, user.id);
        user.name = "Mine";
        db.updatePlaylist(user);
        Account server = new Account();
        server.number = -1;
        // This second playlist keeps its default fields apart from number -1, and the later checks
        // find it only through getPlaylists(2).
        db.addPlaylist(server);

        // getPlaylists(1) returns only the user playlist here, and its name comes from the
        // updatePlaylist call, not from the add.
        ArrayList<Account> users = db.getPlaylists(1);
        assertEquals(1, users.size());
        assertEquals(id, users.get(0).id);
        assertEquals("Mine", users.get(0).name);
        assertEquals("http://host/list.m3u", users.get(0).url);
        assertTrue(users.get(0).enabled);
        assertEquals(server.id, db.getPlaylists(2).get(0).id);

        Channel channel = new Channel();
        channel.account = user;
        channel.name = "One";
        channel.url = "http://host/one";
        channel.groupName = "News";
        channel.epgId = "one.id";
        channel.nameKey = "ONE";
        channel.timeShift = -90;
        channel.logoFileName = "one.png";
        channel.logoUrl = "http://host/one.png";
        // The catchup object is built from the "append" string, and after a reload that string
        // reads back as mode 2.
        channel.catchup = new CatchupSettings("append");
        channel.catchup.urlTemplate = "?utc=${start}";
        channel.catchup.windowMillis = 3600000;
        Channel vod = new Channel();
        vod.account = user;
        vod.name = "Film";
        // The first list holds the channels and the second holds the VOD items, which is why
        // "Film" is found only by the load with the second flag true.
        db.saveChannels(new ArrayList<>(Arrays.asList(channel)), new ArrayList<>(Arrays.asList(vod)));

        // Neither flag is set, so this load returns the channels of the user playlist, restored
        // with their account, logo, time shift and catchup fields.
        Channel loaded = db.loadChannels(false, false, null).get(0);
        assertEquals(id, loaded.account.id);
        assertEquals(Arrays.asList(channel.name, channel.url, channel.groupName, channel.epgId, channel.nameKey, channel.logoFileName, channel.logoUrl),
                Arrays.asList(loaded.name, loaded.url, loaded.groupName, loaded.epgId, loaded.nameKey, loaded.logoFileName, loaded.logoUrl));
        assertEquals(-90, loaded.timeShift);
        assertEquals(2, loaded.catchup.mode);
        assertEquals("?utc=${start}", loaded.catchup.urlTemplate);
        assertEquals(3600000, loaded.catchup.windowMillis);
        assertEquals("Film", db.loadChannels(false, true, null).get(0).name);
        // No channel belongs to the -1 playlist yet, so a load with the first flag true returns
        // null rather than an empty list.
        assertNull(db.loadChannels(true, false, null));

        // a new save replaces the channels saved before
        channel.account = server;
        // Passing null for the VOD list still clears the film that was saved before.
        db.saveChannels(new ArrayList<>(Arrays.asList(channel)), null);
        // Once the only channel belongs to the -1 playlist, the load without the flag returns null
        // and the load with the flag finds that one channel.
        assertNull(db.loadChannels(false, false, null));
        assertEquals(1, db.loadChannels(true, false, null).size());
        db.close();
    }
}
