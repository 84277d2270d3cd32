package com.valsano.perfectplayer.series;

/**
 * Rewrites a media URL; PlaybackController passes an item's URL through its filters to build the
 * key the item is known under.
 */
public interface UrlFilter
{
    /**
     * Returns the rewritten URL, which goes into the item's key.
     */
    String apply(String url);
}
