/*
 * Android service that keeps an in-memory map of cached audio items for one named cache file,
 * starts downloads, loads and saves of that map through separate services, and reports results as
 * local broadcasts. Requests arrive through start intents or the bound AudioCacheApi methods;
 * outcomes come back on four LocalBroadcastManager receivers registered in onCreate, which update
 * item status, the pending-download set and the activeDownloads counter. The service stays in the
 * foreground while that counter is above zero and, when it falls to zero, saves the map if it
 * changed and leaves the foreground. A static registry keeps maps by file name, so a map can
 * outlive an instance and be adopted again.
 */
package com.Tortera.rhoma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * Registry of maps keyed by cache file name, static so entries outlive any one service
     * instance, and created lazily on first registration. ConcurrentHashMap rejects null keys and
     * values, so registerCacheMap filters out null or empty names and turns a null map into a
     * removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Adds or replaces the map for fileName; passing a null map removes the entry. A null or empty
     * name is ignored, so nothing is ever registered under "". saveCache, setCurrentFile,
     * switchCurrentFile and the merge path of the loader receiver register through here.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name is unknown. setCurrentFile takes null as the signal to create a fresh map and start
     * loading the file.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Name of the cache file the in-memory map belongs to; "" until switchCurrentFile picks one.
     * startDownload and cancelDownload send it with each request so downloader broadcasts can be
     * matched back to this map.
     */
    private String currentFile = "";
    /**
     * File whose load waits for the running save; each saver outcome starts it and clears it, and
     * loadFile clears it when it starts that file directly.
     */
    private String queuedFile = "";
    /**
     * Start time of the last save that the saver confirmed with SAVED; hasUnsavedChanges compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Time saveCache started the save in flight; copied to lastSaveTime only when SAVED arrives.
     */
    private long savingTime;
    /**
     * Stamped on every status change reported to itemListener and on each adopted load, so the map
     * counts as changed afterwards.
     */
    private long lastChangeTime;
    /**
     * Downloads started and not yet finished, cancelled or failed. While it is above zero the
     * service is in the foreground; the receivers decrement it, clamp it at 0, then save and call
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * File being saved, or "". While it names a file, a second saveCache for that name is dropped,
     * and saver broadcasts for other names are ignored.
     */
    private String savingFile;
    /**
     * File being loaded by a plain load, or "". loadFile skips a repeat request for it;
     * merge-and-delete loads never set it.
     */
    private String loadingFile;

    /**
     * Optional extra listener that itemListener forwards each status change to when it is set.
     */
    private StatusCallback statusListener;

    /**
     * Saves only currentFile and only when a change is newer than the last confirmed save; runs
     * when the download counter reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that fileName has no usable cache
     * file, under "notfound_" plus the name, for example "notfound_podcasts". markedNotFound reads
     * the same key so mergeAndDelete skips that file later. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Created once in onCreate and unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns FileDownloader broadcasts into item status updates and this service's own broadcasts.
     * A broadcast is handled for the current map when its cache file name equals currentFile or
     * when the current map already holds the url. A finished download for another named cache file
     * is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.Tortera.rhoma.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the file that is current now; a download
            // requested before a switch carries the old name and then depends on the hasItem
            // check.
            boolean currentCache = fileName != null && fileName.equals(currentFile);
            if ("com.Tortera.rhoma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The url joins pendingDownloads here as well as in startDownload; the set
                        // holds each url once, so a second add changes nothing.
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                        addPending(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.Tortera.rhoma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Completion: the item is flagged downloaded and moved to DOWNLOADED
                        // before anyone is told about it.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent carried in the broadcast
                        // is sent now; a cancelled PendingIntent is ignored and the rest of the
                        // completion still runs.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the url is removed below; after removal isPending would
                        // be false, and a pending download for another cache file would never
                        // decrement the counter.
                        boolean notifyStop = currentCache || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Each pending download that ends decrements the counter once. At zero the
                        // counter is clamped, so more ends than starts cannot drive it negative,
                        // then the map is saved if changed and stopForeground(true) removes the
                        // notification.
                        if (notifyStop) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another named cache file is sent to AudioCacheUpdater with
                    // the SET_DOWNLOADED action for that file. All extras of the downloader
                    // broadcast, the autoplay ones included, are copied, then the file name, key
                    // and path are set explicitly. When the url is also in the current map, both
                    // this forward and the update above happen.
                    if (!currentCache) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The forward needs all three values, so a broadcast without a cache file
                        // name is never forwarded.
                        if (fileName != null && fileName.length() > 0 &&
                                url != null && url.length() > 0 &&
                                path != null && path.length() > 0) {

                            Intent i = new Intent(
                                    "com.Tortera.rhoma.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra(
                                    "com.Tortera.rhoma.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            i.putExtra("com.Tortera.rhoma.extra.KEY", url);
                            i.putExtra("com.Tortera.rhoma.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Progress only refreshes the notification; the item status is left as it is.
            if ("com.Tortera.rhoma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        long progress = intent.getLongExtra("com.Tortera.rhoma.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Tortera.rhoma.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown, split on '/' or, failing that, on
                        // '\\': "/data/cache/ep1.mp3" becomes "ep1.mp3". A path with neither
                        // separator is shown whole, and a null path shows "".
                        String file = "";
                        if (path != null) {
                            file = path;
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            if (index >= 0) {
                                file = path.substring(index + 1);
                            }
                        }
                        // The shared builder is changed and reposted under the foreground
                        // notification's id, so it updates that notification in place. Absent byte
                        // counts default to 0.
                        Notification notification =
                                getNotificationBuilder()
                                .setContentText(file)
                                .setProgress(
                                        (int) total,
                                        (int) progress,
                                        false)
                                .build();
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            // Cancellation sets CANCELLED. Unlike completion, which always removes the url, the
            // url leaves pendingDownloads and the counter is decremented only when notifyStop
            // holds.
            if ("com.Tortera.rhoma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                        boolean notifyStop = currentCache || isPending(url);
                        if (notifyStop) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // An error sets ERROR and is rebroadcast. With a message, the text travels in
            // EXTRA_FILE and no key is sent; without one, broadcastError sends an empty
            // EXTRA_FILE. Pending bookkeeping then follows the cancellation rules.
            if ("com.Tortera.rhoma.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.hasItem(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        boolean notifyStop = currentCache || isPending(url);
                        if (notifyStop) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process
     * arrive; the receiver is kept for unregistering in onDestroy.
     */
    private FileDownloaderReceiver createFileDownloaderReceiver() {
        IntentFilter filter = new IntentFilter("com.Tortera.rhoma.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.Tortera.rhoma.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.Tortera.rhoma.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.Tortera.rhoma.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.Tortera.rhoma.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        FileDownloaderReceiver receiver = new FileDownloaderReceiver();
        if (receiver != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Follows the AudioCacheSaver job that saveCache starts. Each of its three outcomes is
     * accepted only for the name in savingFile, clears savingFile so the next save can start, and
     * then starts any load waiting in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.rhoma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for any other name are stale and ignored. Example: a save starts at
                // 1000 ms, an item changes at 1200 ms and SAVED arrives at 1500 ms; lastSaveTime
                // becomes 1000, and 1200 > 1000 keeps hasUnsavedChanges true.
                if (fileName != null && fileName.equals(savingFile)) {

                    // lastSaveTime is advanced only on a confirmed save, to the time the save
                    // started, so changes made meanwhile still count. After a cancelled or failed
                    // save, the cache still counts as changed.
                    lastSaveTime = savingTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime alone, so the next save writes the same changes
            // again.
            if ("com.Tortera.rhoma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            // A failed save also keeps the map marked as changed; only a generic error broadcast
            // is sent.
            if ("com.Tortera.rhoma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Registration also sets savingFile to "" in place of its initial null.
     */
    private AudioCacheSaverReceiver createAudioCacheSaverReceiver() {
        IntentFilter filter = new IntentFilter("com.Tortera.rhoma.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.Tortera.rhoma.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.Tortera.rhoma.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AudioCacheSaverReceiver receiver = new AudioCacheSaverReceiver();
        if (receiver != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
            savingFile = "";
        }
        return receiver;
    }

    /**
     * Starts AudioCacheSaver for fileName. Null or empty names and null maps are ignored, and a
     * request for the file already being saved is dropped, not queued; later changes are still
     * caught because lastSaveTime only advances to the start of this save. The map is registered
     * under fileName first, because the intent carries only the name.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0 &&
                cacheMap != null && !fileName.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            intent.putExtra(
                    EXTRA_FILENAME, fileName);
            savingFile = fileName;
            // Taken before the saver starts, so any change stamped after this moment stays newer
            // than the lastSaveTime that results.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private AudioCacheMap.FileDeleteListener mapListener =
            new AudioCacheMap.FileDeleteListener() {
        // Reports the result of a deletion done by the map, either as DELETED or as an ERROR
        // carrying a formatted message with the path. setCurrentFile and the merge path attach it
        // to each map they adopt.
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastFailed(
                        key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current in-memory map. It starts as an unnamed map created with the instance; setCurrentFile
     * and the merge path of the loader receiver replace it, and onDestroy sets it to null, after
     * which the API methods return their fallbacks.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, which is what makes hasUnsavedChanges true, then
     * rebroadcasts the change and forwards it to statusListener.
     */
    private StatusCallback itemListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results. A result flagged MERGE_AND_DELETE folds another cache file
     * into the current map; a plain result is adopted only if its file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.rhoma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Tortera.rhoma.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // Merge path, only for a file other than the current one. The map
                        // registered under fileName takes this service's listeners, is merged with
                        // the current map, becomes the current map and is registered under
                        // currentFile, so that name now points to the combined content. With no
                        // registered map for fileName the merge ends without a broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {

                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                            if (cacheMap != null) {

                                if (cacheMap != null) {

                                    cacheMap.deleteListener = mapListener;
                                    cacheMap.statusCallback = itemListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                }
                                // The merged file is then removed: its stream file is deleted in
                                // the background with the result ignored, it is marked not found
                                // so mergeAndDelete skips it, and its registry entry is dropped.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(
                                            new DeleteFileTask.DeleteResultCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            }
                                    ).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName.length() > 0) {
                                    if(cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }
                                // Stamped so the combined map counts as changed and the next save
                                // writes it under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFile)) {
                        // setCurrentFile with mergeEntries true merges the in-memory map into
                        // the registered one before adopting it.
                        setCurrentFile(fileName, true);
                        // A queued request for the same file is now satisfied.
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after setCurrentFile. While loadingFile still names this
                        // file, the loadFile call that setCurrentFile makes when no map is
                        // registered is skipped, so a load cannot restart itself.
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // The file finished loading after the service had switched to another
                        // file; the result is not adopted, and only the in-flight marker is
                        // cleared.
                        loadingFile = "";
                    }
                }
            }
            // Cancellation is reported only for the plain load in progress.
            if ("com.Tortera.rhoma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // For a merge, an absent file is marked not found so later mergeAndDelete calls skip
            // it at once; for a plain load it is reported as a generic error.
            if ("com.Tortera.rhoma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.Tortera.rhoma.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            // A failed merge load is ignored and not marked, so a later mergeAndDelete for that
            // file starts the loader again.
            if ("com.Tortera.rhoma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.Tortera.rhoma.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Registration also sets loadingFile to "" in place of its initial null.
     */
    private AudioCacheLoaderReceiver createAudioCacheLoaderReceiver() {

        IntentFilter filter = new IntentFilter(
                "com.Tortera.rhoma.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.Tortera.rhoma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.Tortera.rhoma.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.Tortera.rhoma.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AudioCacheLoaderReceiver receiver = new AudioCacheLoaderReceiver();
        if (receiver != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
            loadingFile = "";
        }
        return receiver;
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results. Only urls still in pendingDownloads end a counted
     * download; a SAVED broadcast for any other url only rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.rhoma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.Tortera.rhoma.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.Tortera.rhoma.extra.PATH");
                    // Autoplay is also fired here, from the extras this broadcast carries.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                        EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Same ending as in the downloader receiver: drop the url from the pending
                    // set, report it, decrement, and at zero save and leave the foreground.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            // A cancelled or failed update sends no broadcast of its own; it only ends the pending
            // download so the counter can reach zero.
            if ("com.Tortera.rhoma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Tortera.rhoma.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.Tortera.rhoma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Tortera.rhoma.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate like the other three receivers.
     */
    private AudioCacheUpdaterReceiver createAudioCacheUpdaterReceiver() {
        IntentFilter filter = new IntentFilter("com.Tortera.rhoma.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.Tortera.rhoma.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.Tortera.rhoma.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AudioCacheUpdaterReceiver receiver = new AudioCacheUpdaterReceiver();
        if (receiver != null) {
            localBroadcastManager.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * With no registered map for fileName, an empty map is registered and filled asynchronously by
     * loadFile. Its LOADED broadcast comes back here with mergeEntries true. With a registered
     * map, the listeners are re-attached and the map becomes current. The old map's entries are
     * merged in only when mergeEntries is true.
     */
    private void setCurrentFile(String fileName, boolean mergeEntries) {

        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            cacheMap = this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusCallback = itemListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // Listeners are attached again because a registered map may have been detached by an
            // earlier instance's onDestroy.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusCallback = itemListener;
            if (mergeEntries && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.merge(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        // Set last. The loader is started with startService and runs later, so its LOADED
        // broadcast arrives after this point and matches currentFile.
        currentFile = fileName;
    }

    /**
     * Starts AudioCacheLoader for fileName unless that file is already loading. It uses
     * startService rather than a foreground start and does not change currentFile; the loader
     * receiver handles the result.
     */
    final void loadFile(String fileName) {

        if (fileName != null && fileName.length() > 0 &&
                    !fileName.equals(loadingFile)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * True only when a change was stamped after the start of the last confirmed save. A fresh
     * instance has both at 0 and reports false, and equal stamps also count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and shared; startDownload and progress updates overwrite its text and progress on
     * the same instance, so each posted notification reflects the latest call.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Urls whose download this service is waiting on; null rather than empty, which is why
     * isPending checks for null. Each removal site sets it back to null once it becomes empty.
     */
    private Set<String> pendingDownloads;

    final boolean isPending(String url) {
        return pendingDownloads != null && url != null &&
                pendingDownloads.contains(url);
    }

    /**
     * Creates the set on first use; adding a url already present leaves it unchanged.
     */
    private void addPending(String url) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    public AudioCacheService() { }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    @Override // AudioCacheApi
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    @Override // AudioCacheApi
    public final void cancelDownload(String url) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader with
        // the url, a timestamp and currentFile, and the outcome returns as its CANCELLED
        // broadcast; items in other states, and calls after onDestroy, are ignored.
        if(cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(url);
            if(status == CacheItem.CacheItemStatus.QUEUED ||
                    status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.Tortera.rhoma.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra("com.Tortera.rhoma.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Tortera.rhoma.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override // AudioCacheApi
    public final boolean deleteCachedFile(String url) {
        // Returns true whenever the url is cached in the current map, even if its path is empty or
        // the background delete later fails. An existing file is deleted asynchronously, and the
        // item is reset to READY with a DELETED broadcast only on success; a file already gone is
        // reset at once with no broadcast.
        if(cacheMap != null && url != null && url.length() > 0 && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    new DeleteFileTask(
                            new DeleteFileTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastFailed(
                                        url,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override // AudioCacheApi
    public final void mergeAndDelete(String fileName) {
        // Asks AudioCacheLoader to load another cache file flagged MERGE_AND_DELETE, and the
        // loader receiver does the merge. Files marked not found and the current file are skipped,
        // and loadingFile is not set, so this can run beside a plain load.
        if(fileName.length() > 0) {
            boolean notFound = fileName.length() > 0 && markedNotFound(fileName);
            if (!notFound) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra("com.Tortera.rhoma.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override // AudioCacheApi
    public final void updateProgress(String key, int position) {
        // These writers delegate to the map and do nothing once onDestroy has set it to null.
        if(cacheMap != null)
            cacheMap.setPosition(key, position);
    }

    @Override // AudioCacheApi
    public final void setItemSaved(String key, boolean saved) {
        if(cacheMap != null)
            cacheMap.setDownloaded(key, saved);
    }

    @Override // AudioCacheApi
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override // AudioCacheApi
    public final CacheItem getCacheItem(String key) {
        // Reads fall back when the map is null: CacheItem.empty() here, false for hasItem and
        // isInCache, and "" for getCachePath.
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override // AudioCacheApi
    public final boolean hasItem(String key) {
        if(cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String url) {
        if(cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final String getCachePath(String url) {
        if(cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Assigned in onCreate; every receiver registration and outgoing broadcast goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained first, because the receiver setup below registers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // Android O and later need a channel for notifications. This one is low importance, hidden
        // on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the EMPTY sentinel, then attaches itemListener so status changes
        // stamp lastChangeTime and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusCallback = itemListener;

        // Each receiver is created only if it is not already present.
        if (downloaderReceiver == null) {
            downloaderReceiver = createFileDownloaderReceiver();
        }

        if (saverReceiver == null) {
            saverReceiver = createAudioCacheSaverReceiver();
        }
        if (loaderReceiver == null) {
            loaderReceiver = createAudioCacheLoaderReceiver();
        }
        if (updaterReceiver == null) {
            updaterReceiver = createAudioCacheUpdaterReceiver();
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first so no late broadcast reaches a service being torn down. Clearing
        // savingFile also lets the final saveIfChanged start even if a save of the same file was
        // in flight.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Last chance to store changes; the save itself runs in AudioCacheSaver, a separate
        // service.
        saveIfChanged();
        // Listeners are detached because the map may remain in the static registry and be adopted
        // by a later instance.
        if(cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action reads its own extras; START and SET_ITEM do nothing beyond getting the
        // service started.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // Defaults to currentFile when no name is given. Whatever name is used, the current
            // map is what gets saved and registered under it; with ONLY_IF_CHANGED set, nothing
            // happens unless hasUnsavedChanges.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName, cacheMap);

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // Loading does not switch files: the result is adopted only if this name is
            // currentFile when LOADED arrives.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            startDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));

        }
        // The system does not restart the service after killing it, and no start intent is
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * A url already pending returns true without counting it again. Otherwise the count goes up
     * and the foreground notification is shown once a download starts. A cached url whose file still
     * exists is reported as already in cache and no download starts. Without connectivity, false
     * is returned.
     */
    public final boolean startDownload(String url,
                                  boolean overwrite, boolean autoplay, PendingIntent intent) {
        if(isPending(url))
            return true;
        // Resets the shared builder's text, dropping the file name left by earlier progress
        // updates, before building the notification that startForeground shows.
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        if(cacheMap != null && url != null && url.length() > 0) {
            // The overwrite argument only bypasses this already-cached shortcut. A cached entry
            // whose file is gone falls through to a new download.
            if(!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if(file.exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Without connectivity nothing changes: no count, no status, no notification, and
            // false is returned.
            if(ConnectivityChecker.isAvailable()) {

                // Counted and put in the foreground before FileDownloader starts; the matching
                // decrement comes from a DOWNLOADED, CANCELLED or ERROR broadcast for a pending
                // url, or from the updater receiver.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);

                // The cache directory is created if absent, then the map builds a path for the url
                // and stores it, and the downloader receives that stored path.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String path = cacheMap.makePath(url);
                cacheMap.setPath(url, path);
                Intent downloadIntent = new Intent(
                        this,
                        FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, url);
                downloadIntent.putExtra(
                        EXTRA_TO_PATH,
                        cacheMap.getPath(url));
                // The downloader is asked for audio and given text/html as a type to reject. The
                // current file name travels with the request so its broadcasts can be matched back
                // to this map.
                downloadIntent.putExtra(
                        "com.Tortera.rhoma.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra("com.Tortera.rhoma.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.Tortera.rhoma.extra.TIMESTAMP", System.currentTimeMillis());
                if(intent != null)
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.Tortera.rhoma.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending after the downloader starts; its own DOWNLOADING broadcast adds
                // the same url again with no effect.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Should the onRebind() method be called for subsequent binding connections
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Start actions handled by onStartCommand.
     */
    public static final String ACTION_START =
            "com.Tortera.rhoma.AudioCache.action.START";

    public static final String ACTION_LOAD_CACHE =
            "com.Tortera.rhoma.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SAVE_CACHE =
            "com.Tortera.rhoma.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM =
            "com.Tortera.rhoma.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD =
            "com.Tortera.rhoma.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
            "com.Tortera.rhoma.AudioCache.action.DELETE";


    /**
     * Actions of the local broadcasts this service sends about loads, saves, downloads, deletions,
     * status changes and errors.
     */
    public static final String BROADCAST_ACTION_STATUS_CHANGE =
            "com.Tortera.rhoma.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_ACTION_LOADED =
            "com.Tortera.rhoma.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED =
            "com.Tortera.rhoma.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_DOWNLOADING =
            "com.Tortera.rhoma.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED =
            "com.Tortera.rhoma.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE =
            "com.Tortera.rhoma.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_DELETED =
            "com.Tortera.rhoma.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_CANCELLED =
            "com.Tortera.rhoma.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR =
            "com.Tortera.rhoma.AudioCache.broadcast.ERROR";

    /**
     * Extra names. EXTRA_FILE carries an item key in status and failure broadcasts, but the
     * message text in a rebroadcast downloader error and "" in broadcastError.
     */
    public static final String EXTRA_FILENAME =
            "com.Tortera.rhoma.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.Tortera.rhoma.extra.STATUS";

    public static final String EXTRA_FROM_URI =
            "com.Tortera.rhoma.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.Tortera.rhoma.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.Tortera.rhoma.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE =
            "com.Tortera.rhoma.extra.FILE";

    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.Tortera.rhoma.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_OVERWRITE =
            "com.Tortera.rhoma.extra.OVERWRITE";

    public static final String EXTRA_AUTOPLAY =
            "com.Tortera.rhoma.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.Tortera.rhoma.extra.AUTOPLAY_INTENT";

    /**
     * Id of the channel created in onCreate and used by the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Every broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process see them.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status travels as its enum name, for example "DOWNLOADED", which CacheItemStatus.valueOf
     * turns back into the constant.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one item: the key goes in EXTRA_FILE and the readable message in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastFailed(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with no item and no message; EXTRA_FILE is "".
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache file; choosing the current file again does nothing. With no
     * current file yet, setCurrentFile is called with merging allowed. Otherwise the outgoing map
     * is registered and saved under its own name before switching without merging, so the save of
     * the old file and the load of the new one may run at the same time.
     */
    public final void switchCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {

                if (fileName.equals(currentFile))
                    return;

                if ((currentFile == null || currentFile.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                } else {
                    // Registered first so a later switch back to this name reuses the map instead
                    // of loading the file again.
                    AudioCacheService.registerCacheMap(
                            currentFile, cacheMap);
                    saveCacheFor(currentFile);
                } // Save the previous cache
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Saves the current map under fileName, whichever file that is.
     */
    private void saveCacheFor(String fileName) {
        saveCache(fileName, cacheMap);
    }

    /**
     * Reads the flag that markNotFound writes; false for an empty name or a name never marked.
     */
    private boolean markedNotFound(String fileName) {
        if(fileName.length() > 0) {
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPref != null)
                return sharedPref.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }
}
