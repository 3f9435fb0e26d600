/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in
 * a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks can read it through any ContextWrapper. The loaded or expanded playlist is held in a
 * static field that outlives the service instance. An expand uses it as its prototype, and a save
 * writes it out. Cancel requests are handled in onStartCommand on the main thread, which flags the
 * running loader or expander while the worker is busy.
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
 * Playlist Data Manager
 * 
 * This is where the playlist data is loaded or saved asynchronously in a separate thread.
 * 
 */

public class Audio498053_PlaylistManager extends IntentService {
	
	public Audio498053_PlaylistManager() {
		super("Audio498053_PlaylistManager");
	}
	
	// Intent actions
	public static String getActionPrefix() {
		return "com.Tortera.rhoma.Audio498053.PlaylistManager.";
	}
	
	/**
	 * Request actions. onHandleIntent handles each of them except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";
	
	// Broadcast actions
	private static final String ACTION_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	/**
	 * These result broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR
	 * and NOT_LOADED carry the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Intent extra keys
	private static String getExtraPrefix() {
		return "com.Tortera.rhoma.PlaylistManager.extra.";
	}
	
	/**
	 * The four RES_ID extras are read with getIntExtra and a default of 0 in the expand branch.
	 */
	private static final String EXTRA_PLAYLIST_ID = 
		getExtraPrefix() + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = 
		getExtraPrefix() + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		getExtraPrefix() + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = 
		getExtraPrefix() + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		getExtraPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		getExtraPrefix() + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = 
		getExtraPrefix() + "STATUS";
	
	// Shared preferences holding the last status
	private static final String PREFERENCES_NAME = 
		"com.Tortera.rhoma.Audio498053.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	// Cancellation flag
	private volatile boolean cancelled;
	
	// Data Processor;
		private volatile Playlist.PlaylistLoader playlistStore;
		/**
		 * The worker thread writes this field, while onStartCommand and onDestroy read or cancel
		 * it on the main thread, hence volatile, like the loader and the cancel flag.
		 */
		private volatile Playlist.PlaylistExpander playlistExpander;
		
		// Status
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Loaded Playlist
		private static Playlist currentPlaylist;
		
		/**
		 * The field is static, so the last loaded or expanded playlist stays reachable in the
		 * process after the service is destroyed. setCurrentPlaylist lets callers seed the
		 * prototype that an expand uses.
		 */
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		static void setCurrentPlaylist(final Playlist value) {
			currentPlaylist = value;
		}
		
		/**
		 * EXPANDING counts as loading here and also as saving in isSaving, since an expand request
		 * can be followed by a save in the same request.
		 */
		static boolean isLoading(final ContextWrapper c) {
			final PlaylistStatus cS = Audio498053_PlaylistManager.getStatus(c);
			
			return (
					cS == PlaylistStatus.LOADING ||
					cS == PlaylistStatus.EXPANDING
			);
		}
		
		static boolean isSaving(final ContextWrapper c) {
			final PlaylistStatus cS = Audio498053_PlaylistManager.getStatus(c);
			
			return (
					cS == PlaylistStatus.SAVING ||
					cS == PlaylistStatus.EXPANDING
			);
		}
		
		static boolean isExpanding(final ContextWrapper c) {
			final PlaylistStatus cS = Audio498053_PlaylistManager.getStatus(c);
			
			return (cS == PlaylistStatus.EXPANDING);
		}
		
		// Broadcaster
		private LocalBroadcastManager broadcaster;
		
		// Static methods
		static Intent createLoadIntent(final Context context, final String filename) {
			final Intent i = new Intent(
					  Audio498053_PlaylistManager.ACTION_LOAD, 
					  null, 
					   context, 
					   Audio498053_PlaylistManager.class
			);
			
			i.putExtra(Audio498053_PlaylistManager.EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
			// file of any age. Without the extra, onHandleIntent would apply one day.
			i.putExtra(Audio498053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
			
			return i;
		}
		
		/**
		 * Returns the playlist only when the load finishes uncancelled, unfailed and fresh enough.
		 * Otherwise it returns null, with the status left to explain why (STALE, NOT_FOUND,
		 * ERROR_LOADING), or unchanged if the loader was cancelled, so the caller can report the
		 * cancellation.
		 */
		private Playlist loadPlaylist(
				final String filename, 
				final long maxAgeMillisecs
		) {
			Playlist result = null;
			
			playlistStore = new Playlist.PlaylistLoader();
			
			if (playlistStore != null) {
				try {
					final long startTimeMillisecs = System.currentTimeMillis();
					
					playlistStore.load(this, filename);
					
					if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
						// Example: with maxAge 86400000 and a file last modified 100000000 ms
						// before the start, age is 100000000, which exceeds the limit, so the
						// status is STALE and the result is null. A lastModified after the start
						// gives a negative age and is also treated as stale.
						final long age = startTimeMillisecs - playlistStore.lastModified;
						
						if (maxAgeMillisecs > 0 && (
								age < 0 || 
								age > maxAgeMillisecs
						)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = playlistStore.toPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
							
							AudioService.onPlaylistLoaded(result);
						}
					} else if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					// This catch must come before the IOException one because
					// FileNotFoundException is a subclass. A missing file is reported as NOT_FOUND
					// rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			return result;
		}
		
		/**
		 * Reads the persisted status, so it works from any component even when no service instance
		 * exists, and returns UNKNOWN when nothing was stored. valueOf needs the stored text to be
		 * an exact PlaylistStatus name.
		 */
		static PlaylistStatus getStatus(final ContextWrapper c) {
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			
			final SharedPreferences sp = c.getSharedPreferences(
					Audio498053_PlaylistManager.PREFERENCES_NAME, 
					Context.MODE_PRIVATE
			);
			
			if (sp != null && sp.contains(Audio498053_PlaylistManager.PREFERENCE_STATUS)) {
				result = PlaylistStatus.valueOf(
						sp.getString(
								Audio498053_PlaylistManager.PREFERENCE_STATUS, 
								PlaylistStatus.UNKNOWN.name()
		        )
		    );
			}
			
			return result;
		}
		
		private void setStatus(final PlaylistStatus value) {
			status = value;
			
			final SharedPreferences sp = this.getSharedPreferences(
					Audio498053_PlaylistManager.PREFERENCES_NAME, 
					Context.MODE_PRIVATE
			);
			
			if (sp != null) {
				final SharedPreferences.Editor editor = sp.edit();
				
				if (editor != null) {
					editor.putString(Audio498053_PlaylistManager.PREFERENCE_STATUS, value.name());
					
					// commit writes synchronously, so a getStatus call made right after this
					// returns the new value.
					editor.commit();
				}
			}
		}
		
		/**
		 * No playlist, or a null or empty filename, fails at once with ERROR_SAVING. Success sets
		 * SAVED and broadcasts PLAYLIST_SAVED with the filename.
		 */
		private void savePlaylist(
				final Playlist playlist, 
				final String filename
		) {
			if (playlist == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				
				playlistStore = new Playlist.PlaylistLoader(playlist);
				
				if (playlistStore != null) {
					try {
						playlistStore.save(this, filename);
						
						setStatus(PlaylistStatus.SAVED);
						
						Intent i = new Intent();
						
						i.setAction(Audio498053_PlaylistManager.ACTION_PLAYLIST_SAVED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio498053_PlaylistManager.EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(i);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
		}
		
		private void broadcastError(
				final String filename,
				final String playlistId
		) {
			Intent i = new Intent();
			
			i.setAction(Audio498053_PlaylistManager.ACTION_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Reads the current status field, so every caller sets the failure status before
			// calling this.
			i.putExtra(Audio498053_PlaylistManager.EXTRA_STATUS, status.name());
			
			if (filename != null) {
				i.putExtra(Audio498053_PlaylistManager.EXTRA_FILENAME, filename);
			}
			
			if (playlistId != null) {
				i.putExtra(Audio498053_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
			}
			
			broadcaster.sendBroadcast(i);
		}
		
		// Lifecycle methods
		@Override
		public void onCreate() {
			super.onCreate();
			
			// Every broadcast path uses this broadcaster. The service lifecycle runs onCreate
			// before any intent reaches onHandleIntent.
			broadcaster = LocalBroadcastManager.getInstance(this);
		}
		
		/**
		 * A loader is left alone while status is SAVING, so a save in progress is not cut off.
		 * Otherwise a loading or pending loader and a pending or running expander are cancelled.
		 */
		@Override
		public void onDestroy() {
			if (
					status != PlaylistStatus.SAVING &&
					playlistStore != null && (
							playlistStore.isLoading() || 
							playlistStore.isPending()
					)
			) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (
					 playlistExpander != null &&
					(playlistExpander.isPending() ||
					 playlistExpander.isRunning())

			) {
				playlistExpander.cancel();
			}
			
			super.onDestroy();
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				
				if (ACTION_LOAD.equals(action)) {
					// Set first so that isLoading reports true for the whole request.
					setStatus(PlaylistStatus.LOADING);
					
					final String filename = intent.getStringExtra(Audio498053_PlaylistManager.EXTRA_FILENAME);
					// Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent
					// always supplies 0.
					final long maxAgeMillisecs = intent.getLongExtra(
							Audio498053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
							86400000L
					);
					
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist result = loadPlaylist(filename, maxAgeMillisecs);
						
						// The expander check can trip because of an earlier cancelled expand in
						// this instance. Also, cancelled is never reset once set, so later loads
						// in the same instance also end as CANCELLED_LOADING.
						if (cancelled || 
								(playlistStore != null && 
								playlistStore.isCancelled()
						) || (
								playlistExpander != null &&
								playlistExpander.isCancelled()
						)) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (result != null) {
								if (result != null) {
									Intent i = new Intent();
									
									i.setAction(Audio498053_PlaylistManager.ACTION_PLAYLIST_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// Set before the broadcast so receivers that call
									// getCurrentPlaylist see the new playlist.
									currentPlaylist = result;
									i.putExtra(Audio498053_PlaylistManager.EXTRA_FILENAME, filename);
									i.putExtra(Audio498053_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
									
									broadcaster.sendBroadcast(i);
								}
							} else {
								// The result is null here, and EXTRA_STATUS carries the reason
								// loadPlaylist left, for example STALE or NOT_FOUND.
								Intent i = new Intent();
								
								i.setAction(Audio498053_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra(Audio498053_PlaylistManager.EXTRA_STATUS, status.name());
								i.putExtra(Audio498053_PlaylistManager.EXTRA_FILENAME, filename);
								
								broadcaster.sendBroadcast(i);
							}
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					
					// The prototype is whatever a previous load, an expand or setCurrentPlaylist
					// left. With none, the expand fails with ERROR_EXPANDING.
					final Playlist prototype = currentPlaylist;
					
					// A missing id extra reads as 0, which is not a valid resource id, so callers
					// must supply all four arrays.
					final int filesResId = intent.getIntExtra(Audio498053_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio498053_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio498053_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio498053_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(Audio498053_PlaylistManager.EXTRA_FILENAME);
					// Only an empty string blocks the save here. A null filename with the flag set
					// still calls savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfter = (
							!"".equals(saveFilename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false
					  )
					);
					
					Playlist result = null;
					
					if (prototype == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						final String playlistId = prototype.id;
						
						// If a cancel already arrived, the request returns before any expander is
						// built.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, prototype.id);
							return;
						} else {
							final Resources r = this.getResources();
							
							if (r != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										 prototype.id,
										 prototype.title
								);
								
								if (playlistExpander != null) {
									final Playlist.PlaylistExpander expander = playlistExpander;
									
									// Carry the prototype's bleed settings over to the expander
									expander.bleedAtFront = prototype.bleedAtFront;
									expander.frontBleedEnabled = prototype.frontBleedEnabled;
									expander.bleedAtBack = prototype.bleedAtBack;
									expander.backBleedEnabled = prototype.backBleedEnabled;
									
									// Runs synchronously on the worker thread. A cancel from
									// onStartCommand during this call is seen by the isCancelled
									// check below.
									result = expander
											 .expand(
													r.getStringArray(filesResId), 
													r.getStringArray(titlesResId),
													r.getStringArray(descriptionsResId),
													r.getStringArray(trackTypesResId)
											 )
											 .build();
								}
							}
						}
						
						// playlistId was captured before expanding, so the error still names the
						// prototype.
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							if (result != null) {
								setStatus(PlaylistStatus.EXPANDED);
								
								// AudioService is notified before currentPlaylist changes and
								// before the broadcast goes out.
								AudioService.onPlaylistExpanded(result);
								
								if (result != null) {
									Intent i = new Intent();
									
									i.setAction(Audio498053_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = result;
									i.putExtra(Audio498053_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
									
									broadcaster.sendBroadcast(i);
								}
								
								// The save runs within this same request, so status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING. A
								// PLAYLIST_SAVED or ERROR broadcast follows the EXPANDED one.
								if (saveAfter) {
									savePlaylist(result, saveFilename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
				} else if (ACTION_SAVE.equals(action)) {
					// Saves whatever the static currentPlaylist holds. With none loaded,
					// savePlaylist reports ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					
					final Playlist playlist = currentPlaylist;
					final String filename = intent.getStringExtra(Audio498053_PlaylistManager.EXTRA_FILENAME);
					
					savePlaylist(playlist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Ignore cancel here, handled in onStartCommand
				}
			}
		}
		
		/**
		 * Runs on the main thread as each intent arrives, before the superclass queues it, so a
		 * cancel takes effect while onHandleIntent is still busy with an earlier request.
		 */
		@Override
		public int onStartCommand(Intent intent,int flags,int startId) {
			if (intent != null) {
				final String action = intent.getAction();
				
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					
					if (playlistStore != null) {
						playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					
					stopSelf();
				}
			}
			
			// The superclass still queues the cancel intent, and onHandleIntent then does nothing
			// with it.
			return super.onStartCommand(intent, flags, startId);
		}
}
