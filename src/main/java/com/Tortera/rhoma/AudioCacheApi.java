/*
 * Interface a screen calls on the bound cache service to download, cancel and delete tracks, look
 * them up, and set an item's saved flag, status and position.
 */
package com.Tortera.rhoma;

/** What a screen asks of the cache service it has bound. Keys are the tracks' urls. */
public interface AudioCacheApi {
    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    /** Takes the entries of the cache file fileName into the current one, then deletes that file. */
    void mergeAndDelete(String fileName);

    void updateProgress(String key, int position);

    void setItemSaved(String key, boolean saved);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String url);

    String getCachePath(String url);
}
