/*
 * Runs playlist work on the background worker thread of an IntentService: LOAD reads a playlist
 * file and checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE
 * writes a playlist back to a file. LOAD and EXPAND publish their result in the static
 * currentPlaylist, which EXPAND and SAVE later read, so LOAD (or setCurrentPlaylist) must come
 * before them. Each step records a PlaylistStatus both in a field and in shared preferences, where
 * the static helpers read it from any context. Outcomes go out as local broadcasts. CANCEL is
 * caught in onStartCommand on the main thread and reaches the worker through volatile flags and
 * the loader and expander objects.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class that handles loading, saving, and expansion of playlists
 */
public class Audio498064_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.Tortera.rhoma.Audio498064.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000; this is the default maximum playlist age for LOAD
     * when the intent has no max-age extra.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000;

    // Extras use a prefix without the "Audio498064." part
    private static final String EXTRA_PREFIX = "com.Tortera.rhoma.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String PREFS_NAME =
            "com.Tortera.rhoma.Audio498064.PlaylistManager";

    private static final String PREFS_STATUS =
            "STATUS";

    /**
     * Static, so it outlives one service instance and is shared with the static getter and setter;
     * it stays null until a load, an expand or setCurrentPlaylist supplies a playlist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster must exist before any intent is handled, because every branch of
        // onHandleIntent and savePlaylist sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    public Audio498064_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio498064_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here, which turns the age check in loadPlaylist
                // off; the one-day default applies only to intents built some other way.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is published only if none of the three cancel signals is set: the
                    // service flag, the loader state or the expander state.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            //-----------------------------------------
                            // Broadcast the loaded playlist
                            //-----------------------------------------
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the source that a later EXPAND or
                                // SAVE request works from.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist (for example STALE, NOT_FOUND or
                            // ERROR_LOADING) tells receivers why no playlist was returned.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);

                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Use the current, non-expanded playlist to build the expanded playlist
                Playlist nonExpandedPlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (nonExpandedPlaylist != null) {
                    String nonExpandedPlaylistId = nonExpandedPlaylist.id;
                    // Each of the four resource ids defaults to 0 when the extra is missing.
                    int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                        return;
                    } else if (nonExpandedPlaylist != null){
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] audioFilenames = res.getStringArray(audioFilesResId);
                                String[] audioTitles = res.getStringArray(audioTitlesResId);
                                String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander gets the non-expanded playlist's metadata so that
                                // the built playlist keeps the same title, author, description and
                                // category.
                                playlistExpander.title = nonExpandedPlaylist.title;
                                playlistExpander.author = nonExpandedPlaylist.author;
                                playlistExpander.description = nonExpandedPlaylist.description;
                                playlistExpander.category = nonExpandedPlaylist.category;
                                expandedPlaylist = playlistExpander.expand(audioFilenames, audioTitles, audioDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a result built after a cancel is
                    // neither published nor saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast, and currentPlaylist is then
                        // replaced, so any later SAVE request writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //-----------------------------------------
                        // Broadcast the expanded playlist
                        //-----------------------------------------
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        //-----------------------------------------
                        // Save the playlist, if the outcome is success
                        //-----------------------------------------
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // EXPANDED status is overwritten once saving begins.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // (expandedPlaylist == null)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, nonExpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist reports the error itself when no playlist is current or the
                // filename is empty.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A PlaylistLoader wrapping the playlist does the actual writing. Success gives SAVED and a
     * saved broadcast. An IOException gives ERROR_SAVING and an error broadcast. A null playlist
     * or a null or empty filename fails at once with the same error status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //-----------------------------------------
                    // Broadcast the saved playlist
                    //-----------------------------------------
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when loading succeeds and the file is young enough; in every other
     * case it returns null and leaves a status saying why. If the loader is cancelled during load,
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, name);
                if ( ! playlistLoader.isCancelled()) {
                    if ( ! playlistLoader.isFailed()) {
                        long playlistAge = now - playlistLoader.lastModified;
                        // With maxAge 86400000, a file changed two days ago has an age of
                        // 172800000, which is more than maxAge, so it is STALE. A negative age
                        // (modified in the future) is also STALE. When maxAge is 0, every file
                        // counts as fresh.
                        if ( ! (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) ) {
                            playlist = playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made right after this sees the new
        // value from any context.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String s = prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // Only setStatus writes this key, always with an enum name(), so valueOf maps it back
            // to a constant.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL must be handled here because onHandleIntent runs requests one at a time, and
            // it would reach a cancel only after the work it should stop. The intent is still
            // passed to super below, which queues it, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress is left to run
        // its course; the expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell which failure
     * happened. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the last playlist loaded, expanded or set, or null if there has been none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The broadcast actions are private, so this gives other classes the prefix that the action
     * strings are built from.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }


    /**
     * These checks read the persisted status rather than a service field, so callers need only a
     * ContextWrapper, not a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this service. Because max age is set to 0, loadPlaylist
     * accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio498064_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests read, without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
