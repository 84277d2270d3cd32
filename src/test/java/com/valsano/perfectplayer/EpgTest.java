/*
 * Tests EPG loading and matching against an EpgDatabase opened fresh for each test. The inputs are
 * XMLTV data in plain, gzip, zip, xz and tar.gz form, a zipped JTV pair of index and title files,
 * and a reminder row in the general database. Each loader reads the file the test writes into
 * private storage under the source's file name. ChannelStore.matchEpg then links channels by EPG
 * id or by upper-cased name key and sets their current and next programmes. The source's one-hour
 * shift and each channel's own minute shift together decide which programme counts as on now.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valsano.perfectplayer.channel.Channel;
import com.valsano.perfectplayer.database.EpgDatabase;
import com.valsano.perfectplayer.database.GeneralDatabase;
import com.valsano.perfectplayer.epg.ChannelStore;
import com.valsano.perfectplayer.epg.EpgEntry;
import com.valsano.perfectplayer.epg.EpgReminders;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.JtvLoader;
import com.valsano.perfectplayer.epg.XmltvLoader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    private static final long MIN = 60 * 1000L, HOUR = 60 * MIN;
    /**
     * Truncated to whole seconds so it survives the second-resolution XMLTV timestamps and
     * compares exactly.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    private Context context;
    private PlaylistUpdater updater;
    private EpgSource source;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        MainActivity.appContext = context;
        MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlaylistUpdater.epgDatabase = new EpgDatabase(context);
        PlaylistUpdater.epgDatabase.open();
        updater = new PlaylistUpdater(new PlayerOverlayView(context), true);
        source = new EpgSource();
        source.number = 1;
        source.userId = "1";
        source.timeShift = 1; // hours: the programmes below are stored an hour early
        source.cacheName = "epg1";
        // The database id is kept on the source for the loaders that store programmes under it.
        source.id = PlaylistUpdater.epgDatabase.addSource(source);
    }

    @After
    public void tearDown() {
        PlaylistUpdater.epgDatabase.close();
        PlaylistUpdater.epgDatabase = null;
    }

    /**
     * XMLTV's yyyyMMddHHmmss layout in UTC, with an explicit +0000 offset appended.
     */
    private String time(long t) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(t) + " +0000";
    }

    private String programme(String channel, long start, long stop, String title) {
        return "<programme start=\"" + time(start) + "\" stop=\"" + time(stop) + "\" channel=\"" + channel + "\"><title>" + title + "</title></programme>";
    }

    /**
     * "One now" is stored from 90 to 30 minutes ago; with the source's hour added it runs from 30
     * minutes ago to 30 minutes ahead, so it is current and "One next" follows it. "Two early"
     * starts at now minus 240 minutes at -01:30, which is the same instant as now minus 150
     * minutes in UTC.
     */
    private byte[] xmltv() {
        return ("<?xml version=\"1.0\"?><tv>"
                + "<channel id=\"one.id\"><display-name>Channel One</display-name></channel>"
                + "<channel id=\"two.id\"><display-name>Channel Two</display-name></channel>"
                + programme("one.id", now - 90 * MIN, now - 30 * MIN, "One now")
                + programme("one.id", now - 30 * MIN, now + 30 * MIN, "One next")
                // its start in a zone at -01:30
                + programme("two.id", now - 150 * MIN, now - 90 * MIN, "Two early").replace(time(now - 150 * MIN), time(now - 240 * MIN).replace("+0000", "-0130"))
                + programme("two.id", now - 90 * MIN, now - 30 * MIN, "Two late")
                + "</tv>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * shiftMinutes goes into timeShift: channel two.id's 60 is added on top of the source's hour,
     * so "Two early", stored from 150 to 90 minutes ago, is current from 30 minutes ago.
     */
    private Channel channel(String epgId, String nameKey, int shiftMinutes) {
        Channel channel = new Channel();
        channel.epgId = epgId;
        channel.nameKey = nameKey;
        channel.timeShift = shiftMinutes;
        return channel;
    }

    /**
     * Writes the bytes into app-private storage under the source's file name, where the loaders
     * are expected to find them.
     */
    private void store(byte[] data) throws Exception {
        try (FileOutputStream out = context.openFileOutput(source.fileName(), Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /**
     * zip holds a single entry, epg.xml; tar.gz nests a tar entry inside the gzip stream; xz and
     * gz write the data straight through their compressor.
     */
    private byte[] pack(String form, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = form.equals("xz") ? new XZCompressorOutputStream(bytes)
                : form.equals("zip") ? new ZipOutputStream(bytes) : new GZIPOutputStream(bytes);
        if (form.equals("zip")) ((ZipOutputStream) out).putNextEntry(new ZipEntry("epg.xml"));
        if (form.equals("tar.gz")) {
            TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
            TarArchiveEntry entry = new TarArchiveEntry("epg.xml");
            // A tar entry's size must be set before its data is written.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
            // Closing the tar also closes the gzip stream under it, which writes the gzip trailer.
            tar.close();
        } else {
            out.write(data);
            out.close();
        }
        return bytes.toByteArray();
    }

    @Test
    public void xmltvInEachFormIsLoadedAndMatchedByIdOrNameWithBothShifts() throws Exception {
        ChannelStore store = new ChannelStore(updater);
        for (String form : new String[]{"xml", "gz", "zip", "xz", "tar.gz"}) {
            source.url = "http://127.0.0.1/epg." + form;
            store(form.equals("xml") ? xmltv() : pack(form, xmltv()));
            // Every form must give the same count, 2, as the two channel elements in the data.
            assertEquals(form, 2, new XmltvLoader(updater).loadEpg(source));

            // No id or name key in the data matches this channel; its currentProgram is set
            // beforehand so the check shows that matching clears it to null.
            Channel unmatched = channel("none.id", "NONE", 100000);
            unmatched.currentProgram = new EpgEntry();
            ArrayList<Channel> channels = new ArrayList<>(Arrays.asList(
                    channel("one.id", null, 100000), channel(null, "CHANNEL_ONE", 0), channel("two.id", "CHANNEL_ONE", 60), unmatched));
            // Three of the four channels match.
            assertEquals(form, 3, store.matchEpg(channels, false, false, false));

            for (int i = 0; i < 2; i++) {
                assertEquals(form, "One now", channels.get(i).currentProgram.title);
                assertEquals(now - 30 * MIN, channels.get(i).programStart);
                assertEquals(now + 30 * MIN, channels.get(i).programEnd);
                assertEquals("One next", channels.get(i).nextProgram.title);
            }
            assertEquals("Two early", channels.get(2).currentProgram.title);
            // The entry's own startTime carries both shifts as well.
            assertEquals(now - 30 * MIN, channels.get(2).currentProgram.startTime);
            assertNull(unmatched.currentProgram);
        }
        // the provider's source is matched in database mode only
        assertEquals(0, store.matchEpg(new ArrayList<>(Arrays.asList(channel("one.id", null, 0))), true, false, false));
    }

    @Test
    public void jtvIsLoadedAndMatchedByName() throws Exception {
        Charset cp1251 = Charset.forName("windows-1251");
        ByteArrayOutputStream pdt = new ByteArrayOutputStream();
        pdt.write(new byte[26]); // the JTV header
        int[] offsets = new int[2];
        String[] titles = {"Новости", "Погода"};
        // Each .pdt record is a two-byte little-endian length (low byte, then 0), followed by the
        // windows-1251 bytes; offsets keeps where each record begins.
        for (int i = 0; i < 2; i++) {
            offsets[i] = pdt.size();
            byte[] title = titles[i].getBytes(cp1251);
            pdt.write(title.length);
            pdt.write(0);
            pdt.write(title);
        }
        long[] starts = {now - 90 * MIN, now - 30 * MIN, now + 30 * MIN};
        // The .ndx holds a two-byte record count, then 12 bytes per programme: two zero bytes, an
        // eight-byte start and a two-byte offset into the .pdt, all little-endian.
        ByteBuffer ndx = ByteBuffer.allocate(2 + 12 * 3).order(ByteOrder.LITTLE_ENDIAN);
        ndx.putShort((short) 3);
        for (int i = 0; i < 3; i++) {
            // Each start is turned from milliseconds into 100-nanosecond units (times 10000) after
            // the fixed offset is added. Math.min lets the third record reuse the second title;
            // that record only gives the second programme its end.
            ndx.putShort((short) 0).putLong((starts[i] + 11644473600000L) * 10000).putShort((short) offsets[Math.min(i, 1)]);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Entry names are encoded in IBM866; the base name is what the channel's name key
        // ПЕРВЫЙ_КАНАЛ must match.
        try (ZipOutputStream out = new ZipOutputStream(zip, Charset.forName("IBM866"))) {
            out.putNextEntry(new ZipEntry("Первый канал.ndx"));
            out.write(ndx.array());
            out.putNextEntry(new ZipEntry("Первый канал.pdt"));
            out.write(pdt.toByteArray());
        }
        source.format = 2;
        store(zip.toByteArray());
        JtvLoader.load(source, updater);

        // With the source's hour added, the first record (stored from 90 to 30 minutes ago) is
        // current from 30 minutes ago to 30 minutes ahead, and the second, Погода, comes next.
        ArrayList<Channel> channels = new ArrayList<>(Arrays.asList(channel(null, "ПЕРВЫЙ_КАНАЛ", 100000)));
        assertEquals(1, new ChannelStore(updater).matchEpg(channels, false, false, false));
        assertEquals("Новости", channels.get(0).currentProgram.title);
        assertEquals(now - 30 * MIN, channels.get(0).programStart);
        assertEquals(now + 30 * MIN, channels.get(0).programEnd);
        assertEquals("Погода", channels.get(0).nextProgram.title);
    }

    @Test
    public void reminderIsFoundByStartTitleAndChannel() {
        GeneralDatabase general = new GeneralDatabase(context);
        general.open();
        // The row is inserted directly. The channel built below has no URL, so the match rests on
        // start, title and channel name.
        general.database.execSQL("INSERT INTO epg_programme_notification(start, stop, title, channel_name, channel_url) VALUES(?, ?, ?, ?, ?)",
                new Object[]{now, now + HOUR, "Film", "One", "http://127.0.0.1/1"});
        general.close();
        EpgEntry entry = new EpgEntry();
        entry.startTime = now;
        entry.title = "Film";
        Channel channel = channel(null, null, 0);
        channel.name = "One";
        assertTrue(EpgReminders.isScheduled(entry, channel));
        // Only the name changes, and the row no longer matches.
        channel.name = "Two";
        assertFalse(EpgReminders.isScheduled(entry, channel));
    }
}
