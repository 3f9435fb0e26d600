/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist on top of the current one from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and also under the STATUS key of a private preferences file, so the static
 * helpers can report progress to other components. Results go out as local broadcasts. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE jobs act on. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running loader or
 * expander.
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

public class Audio498060_PlaylistManager extends IntentService {
	
	/**
	 * Created in onCreate, which runs before any intent is handled; every result and error
	 * broadcast goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread sets it while onStartCommand and onDestroy read it from
	 * the main thread. savePlaylist reuses this field for the loader that writes the file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last status written by writeStatus. broadcastError and the not-loaded broadcast
	 * send its name, so the status must be written before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread by CANCEL, and checked by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives one service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio498060_PlaylistManager() {
		super("Audio498060_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by writeStatus, so callers outside the service can check
	 * progress; with no STATUS key yet the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		if ((prefs = context.getSharedPreferences("com.Tortera.rhoma.Audio498060.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets max age 0, which turns off the staleness check in loadPlaylist, so a playlist loaded
	 * through this intent is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio498060_PlaylistManager.class);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	public static String getPrefix() {
		return "com.Tortera.rhoma.Audio498060.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio498060_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Return null if error, stale or cancelled. If not cancelled, status will be
	 * {@link PlaylistStatus#ERROR_LOADING} or {@link PlaylistStatus#NOT_FOUND}
	 * in case of error, or {@link PlaylistStatus#STALE} if the playlist is
	 * older than the specified age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured against when the load
				// began.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) errorStatus = PlaylistStatus.ERROR_LOADING;
				// A cancel without a failure returns null and writes no status here;
				// onHandleIntent then sees the cancel and writes CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) return playlist;
				long age = time - loader.lastModified;
				// Example: with a max age of 86,400,000 ms and a file last modified 90,000,000 ms
				// before the load, the age is over the limit, so the status is STALE. A
				// modification time after the start gives a negative age, which also counts as
				// stale. A max age of 0 or less skips the check.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					writeStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.toPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sets currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} finally {
				if (errorStatus != null) {
					writeStatus(errorStatus);
				}
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while IntentService hands queued intents to one
		// worker thread in order. Checking CANCEL here lets it reach the job that is running
		// instead of waiting behind it.
		if (intent != null && "com.Tortera.rhoma.Audio498060.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Tortera.rhoma.Audio498060.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding reports true during the read.
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86,400,000 ms, one day; createLoadIntent always
				// sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is tested before the null result because a cancelled load also
					// returns null.
					if ((cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (("com.Tortera.rhoma.Audio498060.PlaylistManager.action.EXPAND").equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only from currentPlaylist; with none, it ends with ERROR_EXPANDING
				// and no id.
				Playlist oldPlaylist = currentPlaylist, newPlaylist = null;
				String playlistID = null;
				if (oldPlaylist != null) {
					playlistID = oldPlaylist.id;
					// Each of the four ids must name a string-array resource, since getStringArray
					// is called on all of them.
					int filesResID = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one leaves the flag as sent, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander keeps the old id and title, and the fields copied below
							// carry over the art, description and artist.
							if ((expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title)) != null) {
								String[] files = res.getStringArray(filesResID), titles = res
										.getStringArray(titlesResID), descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.albumArt64 = oldPlaylist.albumArt64;
								expander.description = oldPlaylist.description;
								expander.albumArt256 = oldPlaylist.albumArt256;
								expander.artist = oldPlaylist.artist;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the expand takes priority over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (newPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						
						// This intent lets all the listeners know that an
						// unexpanded playlist has been expanded.
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is swapped only after AudioService has the new
							// playlist, so a SAVE queued next writes the expanded one.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Saving writes SAVING and then SAVED or ERROR_SAVING, which replaces
						// EXPANDED as the last status.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.Tortera.rhoma.Audio498060.PlaylistManager.action.SAVE").equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME");
				// SAVE always writes the static currentPlaylist; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.Tortera.rhoma.Audio498060.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			writeStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, and onDestroy does not cancel it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here leaves the error path below only for invalid input or a failed
				// write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field before persisting, so a broadcastError right after sends the new name. commit
	 * writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Tortera.rhoma.Audio498060.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name with whichever of filename and playlist id is non-null, so
	 * receivers can tell load and save errors (filename) from expand errors (id).
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write is not marked cancelled; a
		// running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
