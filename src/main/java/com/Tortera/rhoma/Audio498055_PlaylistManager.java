/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with PREFIX. Every step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * isLoading, isSaving and isExpanding checks can answer from any Context without a service
 * instance. The loaded or expanded playlist is kept in a static field, which EXPAND and SAVE
 * requests then work on, so a successful LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it sets a flag and cancels
 * the active loader and expander while the worker may still be busy.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService finishes each queued intent before starting the next, so loader and expander refer
 * either to the request in progress or to the last one that finished.
 */
public class Audio498055_PlaylistManager extends IntentService {
    // Our associated BroadcastManager instance...
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast also read it, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy reach the loader that
     * is currently working.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Equals the SharedPreferences file name plus a dot and starts every action and broadcast
     * string here; the extra keys use a different prefix without the Audio498055 segment, so
     * receivers must use those literal keys.
     */
    private static final String PREFIX = "com.Tortera.rhoma.Audio498055.PlaylistManager.";
    /**
     * Stays set after an EXPAND finishes, so its cancelled state is still seen by later LOAD
     * requests handled by this instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance that produced it; it is the input for
     * EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Both isLoading and isSaving count EXPANDING, since an expansion can end by saving its
        // result.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so it works while the service
        // is not running; with no STATUS key stored yet the answer is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences("com.Tortera.rhoma.Audio498055.PlaylistManager",
                Context.MODE_PRIVATE);
        if(playlistManagerPreferences != null) {
            if(playlistManagerPreferences.contains("STATUS")) {
                // setStatus stores the constant's name(), which valueOf turns back into the same
                // constant.
                status = PlaylistStatus.valueOf(playlistManagerPreferences.
                        getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static void setCurrentPlaylist(Playlist explicitCurrentPlaylist) {
        currentPlaylist = explicitCurrentPlaylist;
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Tortera.rhoma.Audio498055.PlaylistManager.action.LOAD", null,
                context, Audio498055_PlaylistManager.class);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without
        // this extra gets the 24-hour default in onHandleIntent instead.
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns a playlist only when the load succeeded and the file is fresh enough. Status becomes
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays unchanged if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the volatile field before load starts so a CANCEL on the main thread can mark
        // this loader while it is still reading.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.lastModified;
                    // Because && binds tighter than ||, this reads as maxAgeMilliSecs <= 0 or 0 <=
                    // age <= max. With max 86400000 and a file last modified 90000000 ms before
                    // now, the age exceeds the limit and the result is STALE; a lastModified later
                    // than now gives a negative age, also STALE unless the limit is off.
                    if (maxAgeMilliSecs <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMilliSecs) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING; the error broadcast
        // then carries the filename only when it is not null.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set here as well because the EXPAND path calls this method without going through the
            // SAVE action, and SAVING is what keeps onDestroy from cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast so a receiver calling readStatus sees
                    // the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistManagerPreferences = getSharedPreferences("com.Tortera.rhoma.Audio498055.PlaylistManager",
                Context.MODE_PRIVATE);
        if(playlistManagerPreferences != null) {
            SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus from another component right after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus first; filename and
        // playlistId are added only when not null.
        broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    public static String getPrefix() {
        return PREFIX;
    }
    public Audio498055_PlaylistManager() {
        super("Audio498055_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize our associated BroadcastManager instance.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Skipped while saving so a save in progress is not marked cancelled; the expander is
        // cancelled either way.
        if(status != PlaylistStatus.SAVING) {
            // Instruct the PlaylistLoader to cancel the loading process.
            // The actual PlaylistLoader shutdown will occur when it gets around to it.
            if (loader != null && (loader.isLoading() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Instruct the PlaylistExpander to cancel the expansion process.
        // The actual PlaylistExpander shutdown will occur when it gets around to it.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 hours of milliseconds.
                long maxAgeMilliSecs = intent.getLongExtra("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of three signals counts as cancellation: the CANCEL flag, the current
                    // loader, or an expander left from an earlier EXPAND in this instance.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if(playlist != null) {
                                // Broadcast with status FRESH.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast with one of many possible status values.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Overrides whatever status loadPlaylist stored, and a loaded playlist, if
                        // any, is dropped without becoming current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A null here means no playlist was ever loaded or set, handled by the final else
                // with ERROR_EXPANDING and no playlist id in the broadcast.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if(basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // All four ids must be supplied: with the default 0 getStringArray finds no
                    // resource and throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a missing filename still reads the save flag;
                    // savePlaylist then rejects the null name with ERROR_SAVING after the
                    // expansion succeeded.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before any arrays are read, so an earlier CANCEL skips the expansion
                    // work; the return also skips the status handling below.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Expand the base playlist with the tracks listed in the given string array resources.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.link = basePlaylist.link;
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL that arrives during expand is seen only here, after the work; the
                    // result is discarded and currentPlaylist keeps the base playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // On success the status goes to EXPANDED, then, if a save was asked
                            // for, to SAVING and on to SAVED or ERROR_SAVING; AudioService hears
                            // of the result before broadcast receivers do.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast with status EXPANDED.
                            if(expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Only if we have explicitly been told to do so do we save an expanded playlist.
                            if(saveAfterExpanding) {
                                // savePlaylist sets its own statuses and sends its own saved or
                                // error broadcast.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelActionRequested = false;
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still inside an earlier request.
            if ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.CANCEL".equals(action)) {
                cancelActionRequested = true;
            }
        }
        if(cancelActionRequested) {
            // Read by the checkpoints in onHandleIntent for the running request and for any later
            // one in this instance.
            cancelled = true;
            // Instruct the PlaylistLoader to cancel the loading process.
            // The actual PlaylistLoader shutdown will occur when it gets around to it.
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Instruct the PlaylistExpander to cancel the expansion process.
            // The actual PlaylistExpander shutdown will occur when it gets around to it.
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues this intent, so a CANCEL also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
