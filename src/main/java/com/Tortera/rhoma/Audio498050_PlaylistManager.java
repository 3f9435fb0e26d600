/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus in SharedPreferences and reports outcomes through
 * LocalBroadcastManager. The current playlist lives in the static loadedPlaylist. LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE read it, so with no playlist set they end in
 * ERROR_EXPANDING or ERROR_SAVING. CANCEL is acted on in onStartCommand on the main thread, which
 * sets the shared volatile cancelled flag and marks the active loader or expander. onHandleIntent
 * checks those marks after the work returns. Static helpers such as getStatus and isLoading read
 * the persisted status, not any service instance.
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
 * An {@link IntentService} subclass for handling asynchronous playlist operations
 * such as loading, saving and expanding.
 */
public class Audio498050_PlaylistManager extends IntentService {

	/**
	 * Actions this service accepts; CANCEL is acted on in onStartCommand, the other three in
	 * onHandleIntent.
	 */
	public final static String LOAD = "com.Tortera.rhoma.Audio498050.PlaylistManager.action.LOAD";
	public final static String SAVE = "com.Tortera.rhoma.Audio498050.PlaylistManager.action.SAVE";
	public final static String EXPAND = "com.Tortera.rhoma.Audio498050.PlaylistManager.action.EXPAND";
	public final static String CANCEL = "com.Tortera.rhoma.Audio498050.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the result broadcasts; ERROR and PLAYLIST_NOT_LOADED also carry the status name
	 * under EXTRA_STATUS.
	 */
	public final static String PLAYLIST_LOADED = "com.Tortera.rhoma.Audio498050.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_SAVED = "com.Tortera.rhoma.Audio498050.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String PLAYLIST_EXPANDED = "com.Tortera.rhoma.Audio498050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ERROR = "com.Tortera.rhoma.Audio498050.PlaylistManager.broadcast.ERROR";
	public final static String PLAYLIST_NOT_LOADED = "com.Tortera.rhoma.Audio498050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private final static String EXTRA_FILENAME = "com.Tortera.rhoma.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Public so receivers can read the status name and playlist id from the broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.Tortera.rhoma.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the last PlaylistStatus name, written by setStatus and read
     * by getStatus.
     */
    private static final String PREF_FILENAME = "com.Tortera.rhoma.Audio498050.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; getLoadedPlaylist and setLoadedPlaylist
	 * expose it within the package.
	 */
	private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


	/**
	 * Sets a max age of 0, which loadPlaylist treats as no freshness limit; without this extra,
	 * onHandleIntent uses 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent startIntent = new Intent(LOAD, null, context, Audio498050_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	public Audio498050_PlaylistManager() {
		super("Audio498050_PlaylistManager");
	}

    /**
     * Returns null when loading fails, is cancelled or is stale. A cancelled load leaves the
     * status unchanged, as set by the caller; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // start is taken before load, so age is measured from the request time: start
                // 10000 and lastModified 4000 give age 6000, which passes a maxAge of 8000 but
                // gives STALE with a maxAge of 5000.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFailed() && !loader.isCancelled()) {
                    final long age = start - loader.lastModified;
                    // A negative age, from a file modified after start, counts as stale unless
                    // maxAge disables the check.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // Get the playlist loading status that's persisted in SharedPreferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

	/**
	 * Common prefix of every action and broadcast constant above.
	 */
	public static String getActionPrefix() {
		return "com.Tortera.rhoma.Audio498050.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

    /**
     * Wraps the playlist in a PlaylistLoader to save it. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. Otherwise it sets ERROR_SAVING and broadcasts ERROR. A
     * null playlist or a null or empty filename fails without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            failed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Updates the in-memory status and writes it with commit(), which is synchronous, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
	}

    // Broadcast that an error was encountered, with the filename and/or playlist id involved when known
    private void broadcastError(String filename, String playlistId) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the status before calling.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistIntent);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created here because every result and error broadcast goes through it, and
        // onHandleIntent runs only after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise an active or pending load is marked
		// cancelled. A running or pending expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
                    (loader.isLoading() ||
							loader.isPending())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
                (expander.isRunning() ||
						expander.isPending())) {
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename;
			long maxAge;
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				boolean failed = false;
				// A missing or empty filename skips loading and falls through to the ERROR_LOADING
				// broadcast below.
				if (filename == null || "".equals(filename)) {
                    failed = true;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through ERROR even if a playlist came back.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_LOADED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getLoadedPlaylist see the new one.
							loadedPlaylist = playlist;
							playlistIntent.putExtra(EXTRA_FILENAME, filename);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
					} else {
						// The status left by loadPlaylist, such as STALE or NOT_FOUND, is sent
						// under EXTRA_STATUS.
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistIntent);
					}
				}
				if (failed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// EXPAND works on the current static playlist; a null one skips straight to
				// ERROR_EXPANDING.
				Playlist originalPlaylist = loadedPlaylist;
				boolean failed = false;
                String originalId = null;
				if (originalPlaylist != null) {
					originalId = originalPlaylist.id;
					// Resource ids of four string arrays that expand receives side by side; each
					// defaults to 0 when absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the flag; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the original's id and title and copies
								// its name, description, owner and tracks before expand receives
								// the resource arrays.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									String[] filenames = resources.getStringArray(filesResId);
	                     			String[] titles = resources.getStringArray(titlesResId);
	                     			String[] descriptions = resources.getStringArray(descriptionsResId);
	                     			String[] trackTypes = resources.getStringArray(trackTypesResId);
	                     			expander.name = originalPlaylist.name;
	                     			expander.description = originalPlaylist.description;
	                     			expander.owner = originalPlaylist.owner;
	                     			expander.tracks = originalPlaylist.tracks;
	                     			expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								} else {
                                    failed = true;
								}
							} else {
								failed = true;
							}
						} else {
							failed = true;
						}
					} else {
						// Returns early so the failed block below does not replace
						// CANCELLED_EXPANDING with ERROR_EXPANDING.
						failed = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
					}
					// A cancel that arrived during expand also returns early, with
					// CANCELLED_EXPANDING and no result broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
					} else if (expandedPlaylist != null) {
						// AudioService is notified before the expanded playlist replaces the
						// static one and PLAYLIST_EXPANDED is sent; a following save then moves
						// the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, (expandedPlaylist != null ? expandedPlaylist.id : ""));
							broadcastManager.sendBroadcast(playlistIntent);
						}
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
					} else {
                        failed = true;
                    }
				} else {
					failed = true;
				}
                if (failed) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
                }
			} else if (SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports a missing playlist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as the intent arrives, so a CANCEL can reach work already
		// running in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the service to end; onDestroy also cancels a running expander and,
				// unless saving, a running load.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
