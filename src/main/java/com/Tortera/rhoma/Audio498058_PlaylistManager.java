/*
 * Runs in the background to load a saved playlist from a file, expand the current playlist from
 * four string-array resources, and save a playlist, each on request by an intent. onHandleIntent
 * dispatches on the action and sets a status, which setStatus mirrors into shared preferences,
 * then reports the outcome through local broadcasts. A loaded or expanded playlist is kept in a
 * static field and also handed to AudioService. Cancel requests skip the queue in onStartCommand,
 * which flags the current loader and expander that the worker thread checks after each step.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread. Status is persisted to
 * shared preferences so other components can read it through readStatus() without holding this
 * instance.
 */
public class Audio498058_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = Audio498058_PlaylistManager.class.getPackage().getName() + ".Audio498058.PlaylistManager";
	private static final String ACTION_PREFIX = Audio498058_PlaylistManager.class.getPackage().getName() + ".Audio498058.PlaylistManager.";
	
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT added, and a receiving IntentFilter has to
	 * include that category to match it.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix from the actions: the package name plus .PlaylistManager,
	 * without the Audio498058 segment.
	 */
	private static final String EXTRA_FILENAME = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus name as a string, so receivers turn it back into a status with
	 * valueOf.
	 */
	private static final String EXTRA_STATUS = Audio498058_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";
	
	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set in onCreate. All results go out through it, so broadcasts are delivered only inside this
	 * app's process.
	 */
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * Volatile because onStartCommand writes cancellation state on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true and never reset on this instance, so load and expand intents that this
	 * same instance handles after a cancel are also reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recent loader and expander so that onStartCommand and onDestroy can cancel
	 * them. savePlaylist also replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio498058_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio498058_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio498058_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		// contains() is checked first, so the UNKNOWN default passed to getString is not normally
		// used. A stored name that matches no PlaylistStatus constant makes valueOf throw.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			res = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return res;
	}
	
	/**
	 * All actions and broadcasts of this service begin with this prefix, so receivers can use it
	 * to recognise them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Shared by every instance and caller. The worker thread writes it after a load or an expand,
	 * and setCurrentPlaylist replaces it from outside.
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
    
    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING is counted here and also in isLoading, so an expand makes both methods return
	 * true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent reaches onHandleIntent, so the field is always set by
		// the time a broadcast is sent.
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, not in onHandleIntent, because queued intents wait behind the
		// running job. This runs at once on the main thread and flags the active loader and
		// expander. The intent still reaches the queue, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.loader != null) {
				// The loader is cancelled by writing its state field directly, while the expander
				// has its own cancel() method.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			// Asks the system to stop the service, so onDestroy follows and repeats the cancel
			// checks on whatever loader or expander is still pending.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loads and saves outside SAVING status are
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			// Only a loader that is still loading or pending is flagged, so a finished or failed
			// loader keeps its state.
			if (this.loader.isLoading() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String extraFileName;
			final long extraMaxAgeMillisecs;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Written to preferences before the extras are read, so isLoading() returns true
				// for the whole of this job.
				setStatus(PlaylistStatus.LOADING);
				
				extraFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent, but createLoadIntent always
				// supplies 0.
				extraMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (extraFileName != null && !"".equals(extraFileName)) {
					final Playlist playlist = loadPlaylist(extraFileName, extraMaxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist that finished just
					// as cancel arrived is discarded.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(extraFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist() see the new playlist.
							this.currentPlaylist = playlist;
							
							// Data should be passed to the recipient through extras
							i.putExtra(EXTRA_FILENAME, extraFileName);
							// Receivers get only the filename and the id, and read the playlist
							// itself through getCurrentPlaylist().
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							this.localBroadcast.sendBroadcast(i);
						}
					} else {
						// Reached when loadPlaylist returns null without cancellation. The status
						// extra carries STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, extraFileName);
						
						this.localBroadcast.sendBroadcast(i);
					}
				} else {
					// A missing filename extra reaches sendErrorBroadcast as null, which then
					// leaves the filename extra out.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(extraFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist template = this.currentPlaylist;
				Playlist expandedPlaylist = null;
				
				// With no current playlist, the expand ends in ERROR_EXPANDING with neither a
				// filename nor an id in the broadcast.
				if (template != null) {
					// Resource IDs default to 0. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					final boolean extraSaveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this intent was taken from the queue stops
					// here, before any resource is read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, template.id);
						return;
					}  else if (template != null) {
						final Resources r = getResources();
						
						if (r != null) {
							// The expander takes the template's id and title. The remaining
							// metadata is copied below.
							this.expander = new Playlist.PlaylistExpander(template.id, template.title);
							
							if (this.expander != null) {
								// A missing array throws out of onHandleIntent uncaught, so the
								// stored status stays EXPANDING and no broadcast is sent.
								final String[] files = r.getStringArray(extraFilesResId);
								final String[] titles = r.getStringArray(extraTitlesResId);
								final String[] descriptions = r.getStringArray(extraDescriptionsResId);
								final String[] trackTypes = r.getStringArray(extraTrackTypesResId);
								
								this.expander.description = template.description;
								this.expander.category = template.category;
								this.expander.author = template.author;
								this.expander.language = template.language;
								
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation wins over a result, so a partly expanded playlist is never
					// published.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, template.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							this.currentPlaylist = expandedPlaylist;
							
							// Data should be passed to the recipient through extras
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							this.localBroadcast.sendBroadcast(i);
						}
						
						// Runs after the expanded playlist is published. Status then moves
						// EXPANDED, SAVING, and finally SAVED or ERROR_SAVING.
						if (extraSaveAfterExpanding) {
							// A failed save leaves the expanded playlist current, and its EXPANDED
							// broadcast has already gone out.
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, template.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				extraFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If none is current, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = this.currentPlaylist;
				savePlaylist(playlist, extraFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness or I/O error. Cancellation leaves
	 * the status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expirationMillisecs) {
		Playlist res = null;
		// Each load creates a new loader and stores it in the field, so that a cancel from
		// onStartCommand reaches the one now working.
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			PlaylistStatus newStatus;
			
			try {
				// Taken before loading, so the time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					final long age = now - this.loader.lastModified;
					
					// With a one-day limit (86,400,000 ms), a file stamped 25 h earlier has an age
					// of 90,000,000 and is STALE. A negative age, meaning a timestamp in the
					// future, is also STALE. A limit of 0 or less accepts any age.
					if (expirationMillisecs > 0 && (age < 0 || age > expirationMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// toPlaylist runs only for a file within the age limit. FRESH is stored
						// before AudioService is told, and the caller publishes the playlist
						// afterwards.
						res = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);
						return res;
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so it must be caught first. It maps
				// to NOT_FOUND and prints no stack trace.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only from the two catch blocks, since every other path has already returned.
			setStatus(newStatus);
		}
		
		// Always null at this point, because each path that builds a playlist returns earlier.
		return res;
	}
	
	/**
	 * Every rejected argument and every IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel in onStartCommand set this loader's state,
			// while onDestroy leaves it alone as long as the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Data should be passed to the recipient through extras
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				
				this.localBroadcast.sendBroadcast(i);
				return; // Skip the ERROR_SAVING handling below
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * The field is set first because sendErrorBroadcast reads it. commit() writes synchronously,
	 * so readStatus() sees the new value immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Uses the same preference file and key that readStatus reads.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers must call setStatus before this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, this.status.name());
		
		// Null arguments leave their extras out, so receivers must check for an absent filename or
		// id.
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.localBroadcast.sendBroadcast(i);
	}
}
