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
 * IntentService that loads, expands and saves a playlist in the background.
 * 
 * Clients send requests to this service via Intents and receive local broadcasts back from it
 * letting them know when an operation is complete or an error has occurred.
 * 
 * The current status is stored in SharedPreferences so that clients can query the service to
 * determine whether a playlist is in the process of loading/expanding/saving.
 */
public class Audio498059_PlaylistManager extends IntentService {

	// Android-related member variables
	private LocalBroadcastManager broadcaster;

	// Internal state
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Writes from either side must be seen by the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and it stays true for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;

	// Intent actions and broadcasts
	private static final String ACTION_PREFIX = "com.Tortera.rhoma.Audio498059.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// SharedPreferences file holding the current status
	private static final String PREFS_NAME = "com.Tortera.rhoma.Audio498059.PlaylistManager";

	// Broadcast Intent extras
	private static final String EXTRA_PREFIX = "com.Tortera.rhoma.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// -------------------------------------------------------------
	//                     Lifecycle methods
	// -------------------------------------------------------------

	public Audio498059_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio498059_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Upon being destroyed, cancel any running loading/expanding operations.
	 * 
	 * One exception is saving a playlist. If we were saving a playlist in the background,
	 * let the operation finish.
	 * 
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save keeps the loader field, because savePlaylist replaces it with a saving loader.
		// The SAVING check keeps onDestroy from cancelling a save in progress.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Cancel loading/expanding of a playlist if we were asked to cancel
	 * 
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, not in onHandleIntent. Requests are queued
		// one at a time, so a cancel handled there would only run after the work it should stop
		// had finished.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id asks the service to stop even while other requests are
			// still queued.
			stopSelf();
		}
		// The cancel intent is still passed on, so it is queued and reaches onHandleIntent as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	// -------------------------------------------------------------
	//                        Main methods
	// -------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// If we were asked to load a playlist, then after loading the playlist,
			// broadcast the results
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a playlist may be at most 86400000 ms old (24 hours).
				// createLoadIntent sends 0 instead, which turns off the staleness check.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist from disk
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading, because a cancel can arrive from the
					// main thread while the load is still running.
					if (! (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))) {
						if (playlist != null) {
							// Broadcast a local Intent with the name of the playlist
							if (playlist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(responseIntent);
							}
						} else {
							// Broadcast a local Intent stating that the playlist could not be loaded
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(responseIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// If we were asked to expand a playlist, then after expanding the playlist,
				// broadcast the results
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied to a local, so a concurrent setCurrentPlaylist cannot
				// change which playlist is expanded partway through.
				Playlist outstandingPlaylist = currentPlaylist;
				if (outstandingPlaylist != null) {
					String playlistId = outstandingPlaylist.id;
					Playlist playlist = null;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, so getStringArray below would throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, outstandingPlaylist.id);
						return;
					} else if (outstandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(outstandingPlaylist.id, outstandingPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.title = outstandingPlaylist.title;
								expander.imageUrl = outstandingPlaylist.imageUrl;
								expander.description = outstandingPlaylist.description;
								expander.category = outstandingPlaylist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Make sure that we aren't in the process of cancelling expansion
					if ((expander != null)
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Notify other Activities that the playlist has been expanded and save it if asked to
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which is also published
						// through currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast a local Intent with the name of the playlist
						if (playlist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(responseIntent);
						}
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the broadcast, so
							// EXPANDED is overwritten by SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// If we were asked to save a playlist, then after saving the playlist,
				// broadcast the results
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds when the request is handled. If it is
				// null, the result is ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// We have already asked ourselves to cancel in the #onStartCommand()
			}
		}
	}

	// -------------------------------------------------------------
	//                        Helper methods
	// -------------------------------------------------------------

	/**
	 * Returns an Intent to load a playlist from a file
	 * that can be used by the handler of this Intent
	 * 
	 * @param context Context of the Intent
	 * @param filename Name of the playlist file
	 * @return Intent that can be fired to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio498059_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from disk
	 * 
	 * @param filename Name of the playlist file
	 * @param maxAgeMilliseconds Duration that the playlist can be stale for until it is considered
	 * invalid (0 or a negative number means that it can never be stale)
	 * @return Playlist that was loaded, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so time spent opening does not count toward
				// the age. Example: saved 25 hours earlier with a 24-hour limit gives an age of
				// 90000000 > 86400000, so the playlist is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! (loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.lastModified;
					// A negative age means the save time is later than now, and it is treated as
					// stale too.
					if ((maxAgeMilliseconds > 0)
							&& ((age < 0) || (age > maxAgeMilliseconds))) {
						// A stale playlist is reported as not loaded
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the AudioService that the playlist has been loaded
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to disk
	 * 
	 * @param playlist Playlist to save
	 * @param filename Name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null)
				&& (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced here. onDestroy relies on the SAVING status to leave
			// this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(responseIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or an IOException during
		// the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts an error message with the current status
	 * 
	 * @param filename Name of the playlist file, or null
	 * @param playlistId ID of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling, so the broadcast carries the reason for the failure.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(responseIntent);
	}

	/**
	 * Returns prefix used for the Service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @return Currently-loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the currently-loaded playlist to be the one provided
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets current status from SharedPreferences so that it persists across app sessions
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Saves current status to SharedPreferences so that it persists across app sessions
	 */
	private void setStatus(PlaylistStatus nextStatus) {
		// The field is updated before the write, so broadcasts read the new value. commit() writes
		// synchronously, so getStatus from other components sees it at once.
		status = nextStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", nextStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gets whether any playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// This reads the persisted value, so the result reflects the last status written, even one
		// written by an earlier process.
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets whether any playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets whether any playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
}
