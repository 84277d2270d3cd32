/*
 * Holds one channel's catchup configuration: a numeric mode parsed from a name, a URL template and
 * an archive window. formatTemplate fills the template with times in seconds, and validate checks
 * the fields required by the mode, returning this or null.
 */
package com.valsano.perfectplayer.catchup;

import android.text.TextUtils;

public class CatchupSettings
{
    //modes: 0 - unknown type, 1 - default catchup, 2 - append to url, 3 - xc type, 4 - ez-ts type
    public int mode = 0;
    public String urlTemplate = null;
    public long windowMillis = 0;

    public CatchupSettings(String modeName)
    {
      // Names match case-insensitively, and any unrecognised name or null leaves mode 0, which
      // validate rejects.
      if("default".equalsIgnoreCase(modeName)) mode = 1;
      else if("append".equalsIgnoreCase(modeName)) mode = 2;
      else if("xc".equalsIgnoreCase(modeName)) mode = 3;
      else if("ez-ts".equalsIgnoreCase(modeName)) mode = 4;
    }

    public String getModeName()
    {
      switch(mode)
      {
        case 1: return "default";
        case 2: return "append";
        case 3: return "xc";
        case 4: return "ez-ts";
      }
      return null;
    }

    public String formatTemplate(long startMs, long nowMs)
    {
      if(urlTemplate == null) return null;
      // Placeholders match case-insensitively; e.g. startMs 1,000,000 and nowMs 1,600,000 give
      // start 1000, timestamp 1600, offset 600.
      return urlTemplate.replaceAll("(?i)\\$\\{start\\}", Long.toString(startMs/1000L))
                        .replaceAll("(?i)\\$\\{timestamp\\}", Long.toString(nowMs/1000L))
                        .replaceAll("(?i)\\$\\{offset\\}", Long.toString((nowMs-startMs)/1000L));
    }

    public CatchupSettings validate()
    {
      if(windowMillis < 0) windowMillis = 0;
      switch(mode)
      {
        case 3: //don't need any other parameters for "xc" type
          return this;
        case 4: //ez-ts
          if(TextUtils.isEmpty(urlTemplate)) return null;
          try
          {
            // The template holds the window in minutes; e.g. "12" gives 720,000 ms, while "0", a
            // negative number or non-numeric text yields null.
            windowMillis = Integer.parseInt(urlTemplate) * 60L * 1000; //template string contains archive window in minutes
          }
          catch(Exception e)
          {
            return null;
          }
          if(windowMillis <= 0) return null;
          return this; //everything is ok
        case 1: //default
        case 2: //append
          if(TextUtils.isEmpty(urlTemplate)) return null;
          return this; //everything is ok
      }
      return null;
    }
}
