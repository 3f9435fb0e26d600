/*
 * In-memory cache table from key (a track url) to CacheItem, with a saved flag, status, file path
 * and position per item. Only the setters add entries, through itemFor, and each setter reports a
 * real change to statusCallback. merge folds another map in and deletes files that are no longer
 * pointed at. write and read store the table in a private app file in a fixed binary layout, and
 * makePath builds the download file names under getDirectory.
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by track url. Every change to an item is reported to statusCallback; files the
 * map itself deletes are reported to deleteListener. Downloads go under one directory in the app's
 * private files. A map is written to and read from a private file of the app.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** The cache file every screen makes current. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** Stands for "no map yet"; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Receives key, path and whether File.delete succeeded, for files merge removes; null means no
     * reports.
     */
    FileDeleteListener deleteListener;
    /**
     * Gets the key and the item's current status on every real change; the constructor does not
     * set it, and null means no reports.
     */
    StatusCallback statusCallback;

    /** Read by the saver thread while the main thread changes it. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * The listener may be null, as for EMPTY and for maps built by read.
     */
    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The item for key, or an empty one when the map has none. */
    public CacheItem getItem(String key) {
        // Lookups never add an entry; only the setters, through itemFor, do.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** Downloaded, with a file path. */
    public boolean isCached(String url) {
        CacheItem item = getItem(url);
        // A path with saved still false, as after setPath without setDownloaded, does not count as
        // cached.
        return item.saved && item.filePath.length() > 0;
    }

    /** The file path of the url's download, "" when there is none. */
    public String getPath(String url) {
        return getItem(url).filePath;
    }

    /**
     * Returns the key's item, first putting a fresh CacheItem into the map when there is none, so
     * every setter works on a stored entry.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reports the key and the item's status whichever field changed, so a path or position change
     * also reports the status.
     */
    private void changed(String key, CacheItem item) {
        if (statusCallback != null)
            statusCallback.onStatusChanged(key, item.status);
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = itemFor(key);
        // Only a real change is stored and reported, so setting the same status twice calls
        // statusCallback once.
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    public void setDownloaded(String key, boolean saved) {
        CacheItem item = itemFor(key);
        if (item.saved != saved) {
            item.saved = saved;
            changed(key, item);
        }
    }

    public void setPath(String url, String path) {
        CacheItem item = itemFor(url);
        if (!item.filePath.equals(path)) {
            item.filePath = path;
            changed(url, item);
        }
    }

    public void setPosition(String key, int position) {
        CacheItem item = itemFor(key);
        if (item.position != position) {
            item.position = position;
            changed(key, item);
        }
    }

    /**
     * Takes over other's items, which win over this map's. An item of other without a file keeps
     * this map's file; a file of this map that other's item no longer points at is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            // put stores other's CacheItem object itself, so both maps now share it, and the fixes
            // below change other's item too.
            CacheItem mine = items.put(key, theirs);
            // Nothing to settle when this map had no item, no file, or the same file.
            if (mine == null || mine.filePath.length() == 0 || mine.filePath.equals(theirs.filePath))
                continue;
            if (theirs.filePath.length() == 0) {
                // Other's item has no file, so it takes this map's path and saved flag: theirs ""
                // with mine "/x.mp3" ends as "/x.mp3".
                theirs.filePath = mine.filePath;
                theirs.saved = mine.saved;
            } else if (new File(mine.filePath).exists()) {
                boolean deleted = new File(mine.filePath).delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(key, mine.filePath, deleted);
            }
        }
    }

    public String getDirectory() {
        // An "audio" folder under the app's files dir, taken from RhomaApplication.context rather
        // than a passed context; nothing here creates it.
        return new File(RhomaApplication.context.getFilesDir(), "audio").getPath();
    }

    /** A file in the directory named after the url's last segment, made distinct by the url's hash. */
    public String makePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Uri.getLastPathSegment gives the decoded segment, so ".../Show%201.mp3" becomes "Show
        // 1.mp3" and then "Show_1.mp3"; a url without a path segment gives an empty name.
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The url's hash in hex comes first, so two urls ending in the same segment get different
        // files unless their hashes collide.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Writes the items to the app's private file fileName. */
    public void write(Context context, String fileName) throws IOException {
        // Works on a copy so the count written matches the entries written while the main thread
        // keeps changing items.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: an int count, then for each entry the key, the status name, saved, the path
            // and the position; read takes them in exactly this order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.filePath);
                out.writeInt(item.position);
            }
        }
    }

    /** Reads a map written by write; a FileNotFoundException tells the file is missing. */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map read has no delete listener and no status callback.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(fileName)))) {
            // A zero or negative count gives an empty map, a short file ends in EOFException, and
            // an unknown status name makes valueOf throw IllegalArgumentException, which the
            // loader and updater catch.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.filePath = in.readUTF();
                item.position = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
