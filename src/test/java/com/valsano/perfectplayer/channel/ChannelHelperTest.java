package com.valsano.perfectplayer.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valsano.perfectplayer.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lock, favourite and watched state kept by ChannelHelper in preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelHelperTest {

    @Before
    public void setUp() {
        // No activity is built, so the static context and preferences must be set before init()
        // reads them.
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        ChannelHelper.init();
    }

    private static Channel channel(String name, String group) {
        Channel channel = new Channel();
        channel.name = name;
        channel.url = "http://127.0.0.1/" + name;
        channel.groupName = group;
        return channel;
    }

    @Test
    public void aLockedGroupLocksItsChannelsAndLocksAndFavouritesAreKeptAcrossStarts() {
        Channel news = new Channel();
        news.group = true;
        news.name = "News";
        // A group is locked through a Channel flagged as a group that carries the group's name.
        ChannelHelper.setLocked(news, true);
        ChannelHelper.setLocked(channel("Two", "Sport"), true);
        ChannelHelper.setFavorite(channel("Two", "Sport"), true);

        // the next start reads them anew for the channels loaded then
        ChannelHelper.init();
        // These are new Channel objects, so locks and favourites can only come from what init()
        // read back.
        ArrayList<Channel> channels = new ArrayList<>(Arrays.asList(channel("One", "News"), channel("Two", "Sport"), channel("Three", "Sport")));
        ChannelHelper.prepare(channels, false, false);
        assertTrue(ChannelHelper.isLocked(channels.get(0)));
        // One is locked through its group, yet its own flags stay false.
        assertFalse(channels.get(0).locked || channels.get(0).favorite);
        assertTrue(channels.get(1).locked && channels.get(1).favorite);
        assertFalse(ChannelHelper.isLocked(channels.get(2)));
    }

    @Test
    public void theAdaptiveOrderPutsTheLatestWatchedFirstAndTheOthersInTheirOrder() {
        Channel one = channel("One", null), two = channel("Two", null), three = channel("Three", null), four = channel("Four", null);
        ChannelHelper.setWatched(two);
        ChannelHelper.setWatched(three);
        // Watching Two a second time moves it back to the front and adds no second entry.
        ChannelHelper.setWatched(two);

        ChannelHelper.init();
        // Two was watched last, then Three. One and Four, never watched, keep their list order.
        assertEquals(Arrays.asList(two, three, one, four), ChannelHelper.sortByWatched(new ArrayList<>(Arrays.asList(one, two, three, four))));
    }
}
