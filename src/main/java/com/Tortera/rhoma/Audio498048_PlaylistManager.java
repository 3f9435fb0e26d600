/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time, while cancel requests act at once in onStartCommand on the main thread
 * through volatile fields. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Each
 * outcome goes out as a local broadcast carrying the status, file name or playlist id. A loaded or
 * expanded playlist is kept in a static field that the expand and save actions read, so those
 * actions need a successful load, or a setCurrentPlaylist call, first.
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

public class Audio498048_PlaylistManager extends IntentService {
    
    /**
     * Request actions; only LOAD has a factory method here, and CANCEL takes effect in
     * onStartCommand rather than in the queue.
     */
    private static final String LOAD_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.action.LOAD";
    
    private static final String EXPAND_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String LOAD_BROADCAST_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOAD_BROADCAST_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPAND_BROADCAST_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String SAVE_BROADCAST_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.Tortera.rhoma.Audio498048.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys shared by request intents and result broadcasts; STATUS carries a PlaylistStatus
     * name.
     */
    private static final String FILENAME = "com.Tortera.rhoma.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = "com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.Tortera.rhoma.PlaylistManager.extra.STATUS";
    
    /**
     * Max playlist age in milliseconds; 0 turns the staleness check off, and an absent extra means
     * one day.
     */
    static private final String MAX_AGE = "com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    static final private String PLAYLIST_MANAGER_ID = "com.Tortera.rhoma.Audio498048.PlaylistManager";
    
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Set by a CANCEL request and not cleared anywhere in this class, so load and expand requests
     * handled afterwards by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared by all instances and callers; expand and save read it, and successful load and expand
     * replace it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has written once; the stored text is turned back with
     * valueOf, so it has to be a constant name as written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.Tortera.rhoma.Audio498048.PlaylistManager.";
    }
    
    public Audio498048_PlaylistManager() {
        super("Audio498048_PlaylistManager");
    }
    
    /**
     * The max age is set to 0, so loads started through this intent skip the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio498048_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE, 0L);
        
        return intent;
    }
    
    /**
     * Runs on the main thread before the request is queued, so a cancel reaches a loader or
     * expander the worker is busy with; the CANCEL intent is still passed to super and so is
     * queued as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving a playlist is not interrupted
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
            
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (LOAD_ACTION.equals(action)) {
                
                // LOADING is written first so status pollers see the service as busy while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(FILENAME);
                long maxAge = intent.getLongExtra(MAX_AGE, 24L * 3600L * 1000L);
                
                if (filename != null && !"".equals(filename)) {
                    
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still dropped if a cancel arrived meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            
                            Intent successIntent = new Intent();
                            successIntent.setAction(LOAD_BROADCAST_ACTION);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static field holds the new playlist before the broadcast goes
                            // out, so receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            successIntent.putExtra(FILENAME, filename);
                            successIntent.putExtra(PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        Intent failureIntent = new Intent();
                        failureIntent.setAction(NOT_LOAD_BROADCAST_ACTION);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, and lets receivers tell the reasons apart.
                        failureIntent.putExtra(STATUS, status.name());
                        failureIntent.putExtra(FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(failureIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion builds on whichever playlist the last load or expand stored; without
                // one it fails at once.
                Playlist playlist = currentPlaylist;
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    return;
                }
                
                Playlist newPlaylist = null;
                
                String sourceId = playlist != null ? playlist.id : null;
                
                // The four ids name string-array resources; 0 is the default for a missing extra,
                // and getStringArray throws for an id that names no resource, so callers supply
                // all four.
                int fileResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                
                String filename = intent.getStringExtra(FILENAME);
                
                // Saving follows only when the extra is true and the file name is not the empty
                // string.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs so that a cancel
                        // from onStartCommand or onDestroy can reach it meanwhile.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            
                            playlistExpander.description = playlist.description;
                            playlistExpander.backgroundUrl = playlist.backgroundUrl;
                            playlistExpander.iconUrl = playlist.iconUrl;
                            playlistExpander.sourceUrl = playlist.sourceUrl;
                            
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                
                // The cancel check comes first so an expansion stopped midway is reported as
                // cancelled rather than as ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, sourceId);
                    
                } else if (newPlaylist != null) {
                    
                    // Order: status, then AudioService, then the static field, then the broadcast,
                    // so receivers already see the expanded playlist as current.
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(newPlaylist);
                    
                    if (newPlaylist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(EXPAND_BROADCAST_ACTION);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = newPlaylist;
                        
                        successIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                        
                        broadcastManager.sendBroadcast(successIntent);
                    }
                    
                    // Saving runs within the same request and moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, sourceId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whichever playlist is current; with none, or with no file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Creates a fresh loader in the field so cancels can reach it, loads the file, and returns the
     * playlist only when loading succeeded and the file is fresh enough; every other outcome
     * returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        if (playlistLoader != null) {
            
            try {
                // The age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    
                    // A playlist older than maxAgeMillis is stale and not returned
                    long age = now - playlistLoader.lastModified;
                    // Example: with a max age of one day, a file last modified two days earlier
                    // gives an age of two days and is STALE; a last-modified time in the future
                    // gives a negative age and is STALE too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * commit writes synchronously on the calling worker thread, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        
        SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                
                editor.commit();
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty file name fails at once with ERROR_SAVING;
        // otherwise the playlist is wrapped in a new loader for writing.
        if (playlist == null || filename == null || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the field means onDestroy sees this loader, and because the status is
            // SAVING it leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent successIntent = new Intent();
                    successIntent.setAction(SAVE_BROADCAST_ACTION);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    successIntent.putExtra(FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(successIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                
                    setStatus(PlaylistStatus.ERROR_SAVING);
                
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Every error broadcast carries the current status; file name and playlist id are added only
     * when known, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorIntent.putExtra(STATUS, status.name());
        
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(errorIntent);
    }
}
