/*
 * Picks a catchup type for a channel and writes the matching archive stream URL into the channel's
 * streamUrl, catchupStart and catchupEnd fields. resolveType maps a channel to a code: 0 for none,
 * 1–4 from its catchup settings, or 100/101 from host substrings in the channel or account URL.
 * setStreamUrl resolves the type when given 0, then hands off to a per-type builder. For types 1–4
 * a failed build can leave streamUrl null. resetStreamUrl clears all three fields.
 */
package com.valsano.perfectplayer.catchup;

import android.text.TextUtils;

import com.valsano.perfectplayer.channel.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
Used to return correct stream url based on several parameters:
channel data (provider-specific or catchup-specific) and/or desired start/stop times.
*/
public class StreamResolver
{
    /**
     * Matched as substrings of the lowercased channel URL; any match yields type 100.
     */
    private static final String[] knownHosts = new String[] {
      "edem.tv", "iptvbot.biz", "iptvbot.net", "iptvbot.ru",
      "iptvspy.me", "iptvspy.net", "iptvspy.ru", "iptvzone.me",
      "iptvzone.net", "iptvzone.ru", "ottclub.mobi", "ottclub.ru",
      "ottv.biz", "ottv.info"
    };

    public static int resolveType(Channel channel)
    {
      if(channel == null || channel.hidden) return 0;
      if(TextUtils.isEmpty(channel.url)) return 0;
      // Catchup settings take precedence over host matching, even when their mode is 0.
      if(channel.catchup != null) return channel.catchup.mode;
      String url = channel.url.toLowerCase();
      //use modified Edem or Ottclub for archive?
      for(String host: knownHosts) if(url.indexOf(host) > 0) return 100;
      if(url.indexOf("ott.watch") > 0) return 101;
      if(url.indexOf("spacetv.in") > 0) return 101;
      // Falls back to the account URL only when no host matched the channel URL.
      if(channel.account != null && channel.account.url != null)
      {
        url = channel.account.url.toLowerCase();
        if(url.contains("edem")) return 100;
        if(url.contains("ottclub")) return 101;
      }
      return 0;
    }

    private static String buildTimeshiftUrl(String baseUrl, long startMs, long endMs, Channel channel)
    {
      long durationMs = endMs - startMs;
      if(durationMs <= 0) return null;
      int pos = baseUrl.indexOf("/live");
      // A "/live" at index 0 or absent leaves no host part, so the URL is rejected.
      if(pos <= 0) return null;
      String r = baseUrl.substring(0, pos) + "/streaming/timeshift.php?username=";
      pos++;
      if(baseUrl.length() <= pos) return null;
      //skip the "live" segment
      int end = baseUrl.indexOf("/", pos);
      if(end < 0) return null;
      pos = end + 1;
      if(baseUrl.length() <= pos) return null;
      end = baseUrl.indexOf("/", pos);
      if(end < 0) return null;
      r += baseUrl.substring(pos, end) + "&password=";
      pos = end + 1;
      if(baseUrl.length() <= pos) return null;
      end = baseUrl.indexOf("/", pos);
      if(end < 0) return null;
      r += baseUrl.substring(pos, end) + "&stream=";
      pos = end + 1;
      if(baseUrl.length() <= pos) return null;
      // The stream id ends at the first '.' after the password segment, so a base without an
      // extension fails.
      end = baseUrl.indexOf(".", pos);
      if(end < 0) return null;
      r += baseUrl.substring(pos, end) + "&start=";
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      //duration in minutes (rounded up)
      int durationMin = (int)Math.ceil(durationMs / 60_000.0d);
      if(durationMin <= 0) return null;
      int offsetMs = 0;
      // For this type the template is read as an hour offset added to the start. E.g. "3" adds
      // 10,800,000 ms, while values outside ±24 or non-numeric text leave 0.
      if(channel != null && channel.catchup != null && !TextUtils.isEmpty(channel.catchup.urlTemplate))
      {
        try
        {
          int offset = Integer.parseInt(channel.catchup.urlTemplate);
          if(offset <= 24 && offset >= -24) // offset in hours
            offsetMs = offset * 60 * 60 * 1000;
        }
        catch(Exception ignored) {}
      }
      r += formatter.format((new Date(startMs + offsetMs))) + "&duration=" + durationMin;
      return r;
    }

    public static boolean setStreamUrl(Channel channel, int type, long startMs, long endMs)
    {
      if(channel == null || channel.hidden) return false;
      if(TextUtils.isEmpty(channel.url)) return false;
      long nowMs = System.currentTimeMillis();
      // Only past start times can be played from the archive.
      if(startMs >= nowMs) return false;
      // If resolution also gives 0, the default branch returns false.
      if(type == 0) type = resolveType(channel);
      switch(type)
      {
        case 1: //default catchup
          if(channel.catchup == null) return false;
          channel.streamUrl = channel.catchup.formatTemplate(startMs, nowMs);
          if(channel.streamUrl == null) return false;
          channel.catchupStart = startMs;
          channel.catchupEnd = 0;
          return true;
        case 2: //append
          if(channel.catchup == null) return false;
          channel.streamUrl = channel.catchup.formatTemplate(startMs, nowMs);
          if(channel.streamUrl == null) return false;
          // Here the filled template is a suffix appended to the channel URL.
          channel.streamUrl = channel.url + channel.streamUrl;
          channel.catchupStart = startMs;
          channel.catchupEnd = 0;
          return true;
        case 3: //xc
          channel.streamUrl = buildTimeshiftUrl(channel.url, startMs, endMs, channel);
          if(channel.streamUrl == null) return false;
          channel.catchupStart = startMs;
          // Only this type records an end time; every other type stores 0.
          channel.catchupEnd = endMs;
          return true;
        case 4: //ez-ts
          channel.streamUrl = buildTimestampUrl(channel.url, startMs, nowMs, channel);
          if(channel.streamUrl == null) return false;
          channel.catchupStart = startMs;
          channel.catchupEnd = 0;
          return true;
        case 100: //modified Edem
          // Both times are sent as whole seconds.
          channel.streamUrl = channel.url + "?utc=" + (startMs/1000L) + "&lutc=" + (nowMs/1000L);
          channel.catchupStart = startMs;
          channel.catchupEnd = 0;
          return true;
        case 101: //Ottclub
          channel.streamUrl = channel.url + "?timeshift=" + (startMs/1000L) + "&timenow=" + (nowMs/1000L);
          channel.catchupStart = startMs;
          channel.catchupEnd = 0;
          return true;
        default:
          return false;
      }
    }

    /**
     * Sends the time left in the archive window. E.g. a 720,000 ms window with start 600,000 ms
     * ago gives ttl 120,000, producing base + ":timestamp=120000". A start older than the window
     * returns null.
     */
    private static String buildTimestampUrl(String baseUrl, long startMs, long nowMs, Channel channel)
    {
      if(channel == null || channel.catchup == null) return null;
      if(channel.catchup.windowMillis <= 0) return null;
      long offsetMs = nowMs - startMs;
      long ttlMs = channel.catchup.windowMillis - offsetMs;
      if(ttlMs <= 0) return null;
      return baseUrl + ':' + "timestamp=" + Long.toString(ttlMs);
    }

    public static void resetStreamUrl(Channel channel)
    {
      if(channel == null) return;
      channel.streamUrl = null;
      channel.catchupStart = 0;
      channel.catchupEnd = 0;
    }
}
