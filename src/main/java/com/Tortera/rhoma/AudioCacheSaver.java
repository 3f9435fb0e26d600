/*
 * IntentService that saves one cache map to disk on its worker thread. It runs in the foreground
 * with the shared audio_cache notification, writes the map AudioCacheService holds under FILENAME
 * with AudioCacheMap.write, and broadcasts the outcome locally. The map must be registered before
 * the request runs; the saver never reads or creates one.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that private file of the app, then
 * answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started by startForegroundService must call startForeground soon after
        // starting or the system stops it, so this comes before the request is queued for
        // onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the cache file writers show while in the foreground. */
    static Notification notification(Context context) {
        // Uses the "audio_cache" channel, which must exist on Android 8 and later for the
        // notification to show; the updater reuses this builder.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String outcome = "SAVED";
        try {
            // No registered map under that name is treated like a write error and answered with
            // ERROR.
            if (cacheMap == null)
                throw new IOException("No cache map registered as " + fileName);
            cacheMap.write(this, fileName);
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent reply = new Intent("com.Tortera.rhoma.AudioCacheSaver.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, unlike the loader and the updater, which copy all the request's
        // extras.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
