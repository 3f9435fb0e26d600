/*
 * A single callback that receives the key of a cache item and its new status.
 */
package com.Tortera.rhoma;

/** Told of every change to an item of an AudioCacheMap, with the item's status. */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
