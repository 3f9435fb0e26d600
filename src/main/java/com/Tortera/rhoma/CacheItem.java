/*
 * A plain record of public fields with no checks, read and written directly by its callers;
 * empty() gives the constructor's defaults: status NONE, not saved, no path and position 0.
 */
package com.Tortera.rhoma;

/** What the cache knows of one track, kept in an AudioCacheMap under the track's url. */
public class CacheItem {

    /** Download states set by the cache service and playback marks set by the screens. */
    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        STREAMING,
        PLAYING,
        STOPPED,
        PAUSED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /** True while the downloaded file at filePath counts as the track's offline copy. */
    public boolean saved;
    /**
     * Starts as an empty string, not null.
     */
    public String filePath = "";
    /** The playback position kept for the track, in milliseconds. */
    public int position;

    /** A fresh item with nothing known, for callers that have no map to ask. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
