/*
 * IntentService that records one finished download in a cache file. It runs in the foreground with
 * the saver's notification, updates the map registered under the file name or else the one read
 * from that file, writes the whole map back, and answers by local broadcast with every extra of
 * the request.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or the file's content) and writes that file, then answers SAVED or ERROR with
 * the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.Tortera.rhoma.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Tortera.rhoma.extra.KEY");
        String outcome = "SAVED";
        try {
            // A registered map is changed in place, so its status callback fires and readers of
            // that map see the change; a map read from the file is only changed and written.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
                cacheMap = AudioCacheMap.read(this, fileName);
            // The path is set before saved and status, so by the time those changes are reported,
            // isCached already holds for the key.
            cacheMap.setPath(key, intent.getStringExtra("com.Tortera.rhoma.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.write(this, fileName);
        } catch (IOException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        Intent reply = new Intent("com.Tortera.rhoma.AudioCacheUpdater.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Passing the extras back lets the receiver act on AUTOPLAY and AUTOPLAY_INTENT after a
        // SAVED reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
