package com.valsano.perfectplayer.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valsano.perfectplayer.channel.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds archive URLs for each catchup mode from a programme's start and end.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamResolverTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private Channel channel(String url, String mode, String template) {
        Channel channel = new Channel();
        channel.url = url;
        if (mode != null) {
            channel.catchup = new CatchupSettings(mode);
            channel.catchup.urlTemplate = template;
            // validate() may hand back another object, so its result replaces the field.
            channel.catchup = channel.catchup.validate();
        }
        return channel;
    }

    @Test
    public void eachCatchupKindGivesItsArchiveUrl() {
        // Start is two hours back so it has already begun, and it is cut to a whole minute so the
        // xc minute format renders it exactly. The window is one hour, which gives duration=60.
        long start = (System.currentTimeMillis() - 2 * HOUR) / 60000 * 60000, end = start + HOUR;
        String seconds = Long.toString(start / 1000);

        Channel channel = channel("http://host/1.ts", "default", "http://host/1.ts?utc=${start}");
        StreamResolver.setStreamUrl(channel, 0, start, end);
        assertEquals("http://host/1.ts?utc=" + seconds, channel.streamUrl);

        channel = channel("http://host/1.ts", "append", "?utc=${start}&lutc=${timestamp}");
        StreamResolver.setStreamUrl(channel, 0, start, end);
        // The value after the last '=' is the current time, so only the prefix before it is
        // compared.
        assertEquals(channel.url + "?utc=" + seconds + "&lutc=", channel.streamUrl.substring(0, channel.streamUrl.lastIndexOf('=') + 1));

        channel = channel("http://host/live/user/pass/7.ts", "xc", null);
        StreamResolver.setStreamUrl(channel, 0, start, end);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("http://host/streaming/timeshift.php?username=user&password=pass&stream=7&start=" + format.format(start) + "&duration=60", channel.streamUrl);
        // Whatever the URL form, the programme's end is recorded.
        assertEquals(end, channel.catchupEnd);

        // ez-ts: the time left in a three-hour window
        channel = channel("http://host/1.ts", "ez-ts", "180");
        long before = System.currentTimeMillis();
        StreamResolver.setStreamUrl(channel, 0, start, end);
        long left = Long.parseLong(channel.streamUrl.substring("http://host/1.ts:timestamp=".length()));
        // The time left is 3 hours less the time since start, about 1 hour here. The 1000 ms
        // tolerance covers the clock moving between the reading and the call.
        assertEquals(3 * HOUR - (before - start), left, 1000);
        // a window of 50000 minutes, some 35 days, is kept whole
        assertEquals(50000 * 60000L, channel("http://host/1.ts", "ez-ts", "50000").catchup.windowMillis);

        channel = channel("http://ottclub.ru/1.ts", null, null);
        StreamResolver.setStreamUrl(channel, 0, start, end);
        // This host gets archive parameters with no catchup settings. Only the part before '&' is
        // compared.
        assertEquals("http://ottclub.ru/1.ts?utc=" + seconds, channel.streamUrl.substring(0, channel.streamUrl.indexOf("&")));

        channel = channel("http://spacetv.in/1.ts", null, null);
        StreamResolver.setStreamUrl(channel, 0, start, end);
        assertEquals("http://spacetv.in/1.ts?timeshift=" + seconds, channel.streamUrl.substring(0, channel.streamUrl.indexOf("&")));

        // no archive of what has not begun
        assertFalse(StreamResolver.setStreamUrl(channel, 0, System.currentTimeMillis() + HOUR, 0));
    }
}
