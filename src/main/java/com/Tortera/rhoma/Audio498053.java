package com.Tortera.rhoma;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that lists audio recordings from a resource file.
 */
public class Audio498053
		extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.AudioListAdapterListener, AudioListAdapter.AudioListAdapterCallback
{
	// Instance of navigation helper used to power the "parent activity" functionality
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Constants
	// --------------------------------------------------------------------------------------------
	protected static final int DIALOG_SHOW_TRACK_INFO = 2;
	protected static final int DIALOG_GET_TRACK_INFO = 3;

	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int. It is
	 * passed as the maximum playlist age.
	 */
	protected static final int PLAYLIST_EXPIRATION = 1000 * 60 * 60 * 24;

	// Static control fields
	// --------------------------------------------------------------------------------------------
	private static boolean initialized = true;

	// Member variables
	// --------------------------------------------------------------------------------------------
	private int toolbarColor;
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	MetadataTask metadataTask;
	/**
	 * volatile because fetch callbacks may read it off the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private AudioCacheApi audioCacheApi;

	// The playback controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int appNameRes = -1;

	/**
	 * Holds 1, 2 or 3 while a sound request waits on a permission answer, and -1 otherwise.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Define the variables that hold our action service and action service connection
	 */
	private AudioService audioService;

	// A flag that indicates whether we've bound to the service
	private boolean audioServiceBound = false;
	// A flag to indicate whether we're in the middle of a bind attempt
	private boolean audioServiceBinding = false;
	
	// Flags that indicate whether the context menu items are enabled
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	// Flag that indicates whether the share track context menu item is enabled
	private boolean shareMenuEnabled = false;
	// A flag that indicates whether the share menu is visible
	private boolean shareMenuVisible = false;

	private boolean blinkOn = false;

	/** A handler for events fired on the UI thread */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * -1 means no pending auto-play track.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Define the connection actions for our action service. This doesn't do anything
	 * except whatever we need to do when our action service actually gets connected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder){
			// The binder carries a reference that can yield null, so every later use below is
			// guarded.
			audioService = (AudioService)((LocalBinder)binder).service.get();
			audioServiceBound = true;
			
			// Bind to the playback controls now that the service is available
			bindPlaybackControls();
			
			// If the service is playing the current playlist and is paused, start the blinking controller
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
				if(blinkingTask != null){
					blinkingTask.start();
				}
			}
			// If we have a current playlist, ensure that it's in the service
			if(currentPlaylist != null && audioService != null){
				// If the service already holds a matching non-empty playlist, it is adopted so the
				// activity and the service share one instance. A non-matching one is left alone,
				// and ours is not pushed.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0){
					// Check if the service's current playlist matches the current playlist
					if(currentPlaylist.matches(servicePlaylist)){
						// They match; set our current playlist to the service's so they stay in sync
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						// Notify the adapter since we have a new playlist
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else{
					// The service doesn't have a current playlist; assign ours to it
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				
				// An explicit auto-play index wins over the generic "play first track" request.
				// Both flags are cleared so a later reconnect doesn't start playback again.
				if(autoPlayTrackIndex >= 0){
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending){
					// Auto-play the first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Indicators come from the saved preferences, not from the service, so they match the
			// menu checks.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className){
			audioServiceBound = false;
		}
	};

	/* Define the connection actions for the cache service */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder){
			cacheService = (AudioCacheService)((LocalBinder)binder).service.get();
			cacheBound = true;

			// Inform the cache service of our cache filenames
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio498053_cache.dat");
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0){
			cacheBound = false;
			// The cache service itself is not nulled here, so calls through cacheService still
			// reach the old reference.
			audioCacheApi = null;
		}
	};
	
	/* Blinks the current time while playback is paused */
	private BlinkController blinkingTask = new BlinkController(new Runnable(){
		@Override
		public final void run() {
			if(currentTimeView != null){
				// Each tick flips visibility, so the time alternates between shown and hidden.
				if(blinkOn){
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});

	/** The runnable that updates playback progress */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run(){
			// -1 from the service means no position and shows as 0:00.
			if(audioService == null) return;
			
			if(seekBar != null){
				int cp = audioService.getPosition();
				if(cp != -1){
					seekBar.setProgress(cp);
					setCurrentTimeText(TimeFormatter.format(cp));
				}
				else{
					seekBar.setProgress(cp);
					setCurrentTimeText("0:00");
				}
				
				// The updater reschedules itself only while playing, so a pause ends the loop
				// until the controls are bound again.
				if(audioService.isPlaying()){
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/* Gets the Listening to text for the specified audio item */
	private String buildListeningText(AudioItem aItem){
		// Builds "Title (Artist, Album, Year)" from whichever parts exist. A stream URI is
		// appended after a space, and the URI alone is used when there is no title. For example,
		// title "T", artist "A" and year "Y" give "T (A, Y)", and as stream u, "T (A, Y) u". A
		// null item gives an empty value inside listening_to.
		String lt = "";
		
		if(aItem != null && aItem.title != null && aItem.title.length() > 0){
			String artist = aItem.artist;
			String album = aItem.album;
			String year = aItem.year;
			String uri = aItem.uri;
			
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			boolean hasAddtl = hasArtist || hasAlbum || hasYear;
			
			// Include artist, album, year if available
			lt = aItem.title;
			if(hasAddtl){
				lt += " (";
				if(hasArtist){
					lt += artist;
					if(hasAlbum){
						lt += ", " + album;
					}
					if(hasYear){
						lt += ", " + year;
					}
				}
				else if(hasAlbum){
					lt += album;
					if(hasYear){
						lt += ", " + year;
					}
				}
				else if(hasYear){
					lt += year;
				}
				lt += ")";
			}
			
			// Include the URI if it's a stream
			if(aItem.isStream()){
				if(lt.length() > 0){
					lt += " ";
				}
				lt += uri;
			}
		}
		else{
			// Without a title, only the URI is used, and only if it is non-empty.
			if(aItem != null && aItem.uri != null && aItem.uri.length() > 0){
				lt = aItem.uri;
			}
		}
		
		return getString(R.string.listening_to, lt);
	}
	
	/* Requests the required storage permission to perform the specified action */
	private void requestStoragePermission(int type, int itemIndex){
		// type 1, 2 or 3 selects ringtone, notification or alarm. It is stored with the index so
		// the permission callback can finish the action.
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			// Permission is already available
			switch(type){
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Once the action has run directly, the pending pair is cleared so no later callback
			// repeats it.
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
		else if(ActivityCompat.shouldShowRequestPermissionRationale(Audio498053.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			// Permission is not available. User was prompted before.
			showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public final void onClick(DialogInterface dialog, int which){
								switch(which){
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code is reused as the request code, so
										// onRequestPermissionsResult can map it back to a sound
										// type.
										ActivityCompat.requestPermissions(Audio498053.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog){
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
					);
		}
		else{
			ActivityCompat.requestPermissions(Audio498053.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}
	
	/* Starts loading the playlist */
	private void startPlaylistLoad(long maxExpirationMilliseconds){
		Intent intent = new Intent("com.Tortera.rhoma.Audio498053.PlaylistManager.action.LOAD", null, this, Audio498053_PlaylistManager.class);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", "Audio498053_playlist.json");
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpirationMilliseconds);

		startService(intent);
	}
	
	/* Displays the track info dialog with the specified track item and metadata */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata){
		// Clear the task and pending track item
		metadataTask = null;
		pendingTrackItem = null;
		
		// The dialog work is posted so it runs on the handler's thread, whichever thread delivers
		// the metadata.
		if(handler == null) return;
		
		handler.post(
			new Runnable(){
				@Override
				public final void run(){
					// Remove the progress dialog
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Parse the metadata
					String shoutcast = "";
					// The check compares references, so only the exact object returned by empty()
					// counts as absent. Any other instance goes through the full Shoutcast
					// formatting.
					if(metadata != null && metadata != TrackMetadata.empty()){
						// Set up the string to use for line separators
						String lineSeparator = System.getProperty("line.separator");

						// With a song title the dialog title becomes item title, blank line, song
						// title; for example "Station" + sep + sep + "Song".
						trackInfoTitle = metadata.getCurrentSong().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getCurrentSong() : item.title;

						// Get the shoutcast information
						shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
									getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
									getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
									getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
									getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else{
						// Metadata isn't available.
						trackInfoTitle = item.title;
					}
					// Artist, album and year are always cleared for this dialog, so those sections
					// stay hidden.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the track info
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isNewLastBadHtml(item.uri);
				}
			}
		);
	}
	// The steps the track-info callbacks run around filling the dialog fields.
	void resetTrackInfoScroll(){
		trackInfoScrollY = 0;
	}
	void clearPreviousState(){
		metadataTask = null;
		pendingTrackItem = null;
	}
	
	private void updateShuffleIndicator(Playlist.PlaylistMode mode){
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(iv == null) return;
		
		switch(mode){
			// Shuffle on keeps the current drawable and only re-tints it.
			case SHUFFLE:
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastText){
		Playlist servicePlaylist = null;
		
		if(currentPlaylist != null){
			currentPlaylist.playlistMode = mode;
			if(mode == Playlist.PlaylistMode.SHUFFLE){
				currentPlaylist.shuffle();
			}
		}
		if(audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null){
			servicePlaylist.playlistMode = mode;
			// The service's playlist is shuffled separately only when it isn't identical to the
			// one just shuffled above, so the same list isn't shuffled twice.
			if(mode == Playlist.PlaylistMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameTracks(currentPlaylist) : true)){
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences sp = getPrefs();
		if(sp != null){
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null){
				// The mode is stored by enum name and read back with valueOf in
				// getSavedShuffleMode. commit writes synchronously.
				spe.putString("PLAYLIST_MODE", mode.name());
				spe.commit();
			}
		}

		if(toastText != null && toastText.length() > 0){
			showToast(toastText);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode){
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv == null) return;
		
		switch(mode){
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// This second filter replaces the attribute-based one set just above.
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText){
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(currentPlaylist != null){
			currentPlaylist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences sp = getPrefs();
		if(sp != null){
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null){
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}

		if(toastText != null && toastText.length() > 0){
			showToast(toastText);
		}
	}

	// ============================================================================================
	// Locally defined member methods (not related to Android)
	// ============================================================================================
	
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener){
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	private void updatePlayPauseButtons(boolean playing){
		// The pause state is shown only when the service plays this playlist. Exactly one of play
		// and pause is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			if(playing){
				playButton.setVisibility(View.GONE);
			}
			else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(playing){
				pauseButton.setVisibility(View.VISIBLE);
			}
			else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached file with the specified name exists */
	private boolean cachedFileExists(String fileName){
		// False when the cache service isn't bound or the name is null or empty.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}

	/** Returns true if the last bad html value is different from the passed html value */
	private boolean isNewLastBadHtml(String html){
		// A null value never counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int type, int itemIndex) {
		// The pair stays set until the settings page returns, so onActivityResult can resume the
		// request.
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;
		
		showChoiceDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public final void onClick(DialogInterface dialog, int which){
								switch(which){
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										@SuppressLint("InlinedApi")
										String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
										Intent intent = new Intent(action);
										// The settings page is opened for this package only. Its
										// result comes back in onActivityResult under
										// REQUEST_WRITE_SETTINGS.
										intent.setData(Uri.parse("package:" + Audio498053.this.getPackageName()));
										startActivityForResult(intent, Audio498053.REQUEST_WRITE_SETTINGS);
										break;
									default:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog){
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
					);
	}

	/* Brings the service's playlist in line with the specified playlist */
	private void syncServicePlaylist(Playlist playlist){
		// The service's playlist is replaced by playlist unless the service holds a different
		// playlist that doesn't match this one. In that case the service keeps its own, and
		// nothing is assigned.
		if(audioService == null || playlist == null) return;
		
		Playlist currentServicePlaylist = audioService.getPlaylist();
		if(currentServicePlaylist != null){
			Playlist.sync();
			// sameAs compares against the currentPlaylist field, not the parameter. Callers set
			// currentPlaylist to playlist before calling.
			if(!currentServicePlaylist.sameAs(currentPlaylist)){
				if(!currentServicePlaylist.matches(playlist)) return;
				
				int currentIndex = currentServicePlaylist.getCurrentIndex();
				// The service's index is kept only if the new playlist holds there the item the
				// service is actually playing. Otherwise the item is looked up in the new playlist, first
				// by item, then by URI.
				if(currentIndex == -1 || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem())){
					AudioItem cac = audioService.getCurrentItem();
					if(cac != null){
						currentIndex = playlist.indexOf(cac);
						if(currentIndex == -1) currentIndex = playlist.indexOf(cac.uri);
					}
					else{
						currentIndex = -1;
					}
				}
				// An index not found in the new playlist (-1) is ignored, so the playlist keeps
				// its own current index.
				if(playlist.isValidIndex(currentIndex)){
					playlist.setCurrentIndex(currentIndex);
				}
			}
			// The playback state is copied only when the service already had a playlist.
			playlist.playbackState = audioService.getPlaybackState();
		}
		// Reached also when the service had no playlist. A new start position of 0 applies to the
		// next playback the service starts.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}
	
	private void showToast(String toastText){
		if(toastText != null && toastText.length() > 0){
			// One Toast is reused, so rapid messages replace each other instead of queueing.
			if(toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	private void applyThemeColors(int swatchColor){
		// When the theme gives no toolbar theme id, primaryColor keeps its previous value.
		if(swatchColor == Color.WHITE){
			int themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if(themeId != 0){
				primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		}
		else primaryColor = swatchColor;
		secondaryColor = primaryColor;
		
		int themeId;
		
		themeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if(themeId != 0){
			secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, themeId), primaryColor);
		}
		
		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) tv.setTextColor(primaryColor);
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) tv.setTextColor(primaryColor);
		iv = (ImageView)findViewById(R.id.prev);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if(iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat use the secondary color. The indicator updates re-tint them primary
		// when their mode is on.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if(iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv != null) iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) tv.setTextColor(primaryColor);
	}

	private void setAsSound(int clickedIndex, int soundType){
		// External storage must be mounted. Live streams are refused for every sound type, and
		// ringtones are refused on devices without telephony.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if(currentPlaylist != null){
				AudioItem srcItem = null;
				if(currentPlaylist.isValidIndex(clickedIndex)){
					srcItem = currentPlaylist.getItem(clickedIndex);
				}
				
				if(srcItem != null){
					if(srcItem.type.isLiveStream()){
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG
							).show();
					}
					else{
						// Special check for attempting to set ringtone on wifi-only device
						if(!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE){
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
								).show();
						}
						else{
							// The work runs in SetRingtoneService. Its result broadcasts reach
							// SetRingtoneReceiver, which shows nothing.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_ITEM", srcItem);
							ringtoneIntent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							ringtoneIntent.putExtra("com.Tortera.rhoma.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(ringtoneIntent);
						}
					}
				}
				else{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG
				).show();
		}
	}
	
	private void setTotalTimeText(String text){
		if(totalTimeView == null){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null){
			totalTimeView.setText(text);
		}
	}
	
	private void playTrackAt(int trackIndex){
		if(currentPlaylist != null){
			// The index moves even if the adapter later yields no item and the method returns.
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		// Start playing the selected track
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// recyclerView must already be set, as it is in onCreate.
		AudioItem selectedTrack = adapter != null ? adapter.getItem(trackIndex) : null;
		if(selectedTrack == null) return;
		
		// Without a bound service nothing plays, though the index has already moved.
		if(audioService != null){
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing the cached title view makes the next title update look it up again.
			trackTitleView = null;
			// Binding here also covers a click that happens before onStart's bind has connected.
			if(!audioServiceBound){
				audioServiceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else{
				bindPlaybackControls();
			}
		}
	}
	
	private void setCurrentTimeText(String text){
		if(currentTimeView == null){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(text);
		}
	}
	
	/* Builds the name of the playback tracking event */
	private static String getEventName(){
		// Gives "audio_event" ("Audio" lower-cased plus "_event").
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getSoundTypeName(int soundType){
		String t = "";
		
		switch(soundType){
			case RingtoneManager.TYPE_RINGTONE:
				t = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				t = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				t = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		} 
		
		return t;
	}

	private void setTrackTitleText(String text){
		statusText = text;
		if(trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null){
			trackTitleView.setText(text);
		}
	}

	private void startPlaylistExpand(){
		// Start refreshing the playlist
		Intent intent = new Intent("com.Tortera.rhoma.Audio498053.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio498053_PlaylistManager.class);

		// The manager receives this playlist, built without track resources, before the service
		// starts. The track arrays go in the intent instead.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio498053/playlist_934271_787860_498053";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.playlistMode = getSavedShuffleMode();
		pe.repeatMode = getSavedRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio498053_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498053_track_files);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498053_track_titles);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498053_track_descriptions);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498053_track_types);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", "Audio498053_playlist.json");
		// The expanded playlist is saved by the manager, so the EXPANDED handler doesn't save
		// again.
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show it
		showRefreshSpinner();
	}
	
	private void startCacheSync(){
		if(cacheTask != null){
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	private void refreshPlaylistView(){
		// Set up the recycler
		if(recyclerView == null) return;
		startCacheSync();
		
		// The adapter is created on first use and later only handed the new playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio498053));
		}
		else{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(currentPlaylist);
		}

		// The scroll position comes from the per-activity preferences that saveListState writes.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if(p != null){
			int listIndex = p.getInt("listIndex", 0);
			if(layoutManager != null){
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if(currentPlaylist == null || audioService == null) return;
		
		// Auto-play only starts when the service is stopped, or paused on another playlist.
		// Playback in progress is never interrupted. The request is cleared either way, so it is
		// tried once.
		if(autoPlayTrackIndex >= 0){
			// Test for whether the passed playlist matches the service's current playlist
			boolean matches = currentPlaylist.matches(audioService.getPlaylist());
			// Play if the service is stopped, or is paused on another playlist
			if(audioService.isStopped() || (audioService.isPaused() && !matches)){
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		}
		else if(autoPlayPending){
			// Test for whether the passed playlist matches the service's current playlist
			boolean matches = currentPlaylist.matches(audioService.getPlaylist());
			// Play if the service is stopped, or is paused on another playlist
			if(audioService.isStopped() || (audioService.isPaused() && !matches)){
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getPrefs(){
		// This shared file holds the shuffle and repeat modes. The list position and player state
		// go to getPreferences, a separate per-activity file.
		return getSharedPreferences("com.Tortera.rhoma.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getSavedRepeatMode(){
		Playlist.RepeatMode mode = null;
		SharedPreferences p = getPrefs();
		if(p != null){
			// valueOf throws rather than returning null, so the fallback below applies only when
			// getPrefs returns null. A stored value must be a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null){
			if(currentPlaylist != null){
				mode = currentPlaylist.repeatMode;
			}
			else if(audioService != null){
				mode = audioService.getRepeatMode();
			}
			else{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private Playlist.PlaylistMode getSavedShuffleMode(){
		Playlist.PlaylistMode mode = null;
		SharedPreferences p = getPrefs();
		if(p != null){
			// The stored string must be a PlaylistMode name, or valueOf throws.
			mode = Playlist.PlaylistMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if(mode == null){
			if(currentPlaylist != null){
				mode = currentPlaylist.playlistMode;
			}
			else if(audioService != null){
				mode = audioService.getPlaylistMode();
			}
			else{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void saveListState(){
		if(layoutManager == null) return;
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// When no row is fully visible, the top of the list is saved.
		if(listIndex == RecyclerView.NO_POSITION){
			listIndex = 0;
		}
		
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if(p != null){
			SharedPreferences.Editor e = p.edit();
			if(e != null){
				e.putInt("listIndex", listIndex);
				if(currentPlaylist != null){
					// The player state and index are stored with the scroll position only when a
					// playlist exists.
					e.putString("playerState", currentPlaylist.playbackState.name());
					e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}
				
				e.commit();
			}
		}
	}
	
	private boolean isPlayingCurrentPlaylist(){
		// True only when the service's playlist matches ours. A bound service playing something
		// else counts as not playing.
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings(){
		// Below API 23 there is no runtime write-settings check, so this is always true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		}
		else{
			return true;
		}
	}
	
	private boolean isPhoneCapable(){
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone-capable.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void showRefreshSpinner(){
		boolean startWhenReady = true;
		// If the menu isn't built yet, the spinner is deferred. onCreateOptionsMenu starts it once
		// the refresh item exists.
		if(refreshMenuItem != null){
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}
	
	void hideRefreshSpinner(){
		if(refreshMenuItem != null){
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	private void bindPlaybackControls(){
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null){
			if(audioService != null && isPlayingCurrentPlaylist()){
				seekBar.setEnabled(true);
				if(audioService.hasTrack()){
					seekBar.setMax(audioService.getDuration());
					// A real status text already on screen is kept. Only "no track" or a missing
					// view is replaced with the now-playing text.
					if(trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))){
						// Don't change the text here
					}
					else{
						setTrackTitleText(audioService.getTitle());
					}
					int cp = audioService.getPosition();
					String currentTimeText = "";
					if(cp != -1){
						seekBar.setProgress(cp);
						currentTimeText = TimeFormatter.format(cp);
					}
					else{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int dur = audioService.getDuration();
					String totalTimeText = "";
					// A duration of -1 means unknown and shows as 0:00.
					if(dur != -1){
						totalTimeText = TimeFormatter.format(dur);
					}
					else{
						totalTimeText = "0:00";
					}
					
					setTotalTimeText(totalTimeText);
					
					// The updater reposts itself every second while playing, and stops on its own
					// when playback stops.
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
							// Only user drags seek, and only when the service plays this playlist.
							// Otherwise the time label alone follows the thumb.
							if(fromUser && audioService != null){
								if(isPlayingCurrentPlaylist()){
									audioService.seekTo(progress);
								}
								String timeStr = TimeFormatter.format(progress);
								setCurrentTimeText(timeStr);
							}
						}
		
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar){
							// Empty
						}
		
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar){
							// Empty
						}
					}
				);
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else{
				// When the service isn't on this playlist, the controls are reset and disabled and
				// the blinking is stopped.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				
				stopBlinking();
				
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null){
					a.notifyDataSetChanged();
				}
			}
		}
	}
	
	/* Saves the current playlist */
	private void savePlaylist(){
		Intent intent = new Intent("com.Tortera.rhoma.Audio498053.PlaylistManager.action.SAVE", null, this, Audio498053_PlaylistManager.class);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", "Audio498053_playlist.json");
		
		// The playlist reaches the manager through its static slot, not through the intent.
		Audio498053_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	/* Stops the blinking of the current time and leaves it visible */
	private void stopBlinking(){
		// Does nothing until the time view has been looked up.
		if(blinkingTask != null && currentTimeView != null){
			blinkingTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// ============================================================================================
	// Implemented methods
	// ============================================================================================

	/** Called when an audio item is clicked */
	@Override
	public final void onItemClick(int position){
		// If the position is out of range, exit
		if(position < 0) return;
		
		// Start the audio track
		playTrackAt(position);

		// Tracking event
		getEventName();
		// The analytics title is computed here, but the result is discarded.
		getActivityTitleForAnalytics();
	}
	
	/** Called by the list adapter when creating record rows */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position){
		// The group id carries the action and the item id carries the row position, so
		// onContextItemSelected needs no other state.
		if(currentPlaylist != null && currentPlaylist.isValidIndex(position)){
			AudioItem itemClicked = currentPlaylist.getItem(position);
			if(itemClicked != null){
				menu.setHeaderTitle(itemClicked.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is shown only on telephony-capable devices, matching the check in
			// setAsSound.
			if(ringtoneMenuEnabled && isPhoneCapable()){
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled){
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled){
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled){
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** Gets the title of the current activity for use in analytics tracking */
	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio498053_activity_title);
	}

	/** Gets the type of the current activity for use in analytics tracking */
	@Override
	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	/** Gets whether the toolbar color is determined manually, rather than from the window color */
	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	/** Gets the class names of this activity's parents from the resources */
	@Override
	public String[] getParentClassNamesArray(){
		Resources r = getResources();
		String[] parentClassNames = r.getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	/** Gets whether or not the activity is a detail activity rather than a master activity */
	@Override
	protected boolean isDetailActivity(){
		return false;
	}
	
	/** Gets whether or not the parent of the activity can be resolved */
	@Override
	protected boolean isParentReachable(){
		return parentChecker.isReachable(this, "material");
	}

	/** Gets whether toolbars are enabled */
	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			case REQUEST_WRITE_SETTINGS:
				if(canWriteSettings()){
					// Write-settings access was granted, so the stored sound request continues
					// into the storage permission step.
					if(permissionRequestCode != -1 && pendingItemIndex != -1){
						requestStoragePermission(permissionRequestCode, pendingItemIndex);
					}
				}
				else{
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		
		// super still receives every result, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed(){
		// Call the super method
		super.onBackPressed();
	}

	@Override
	public void onClick(View v){
		if(v == null) return;

		switch(v.getId()){
			case R.id.play:
				if(audioService != null){
					// Call the play action on the audio service
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					serviceIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					// Tracking event
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null){
					// Call the pause action on the audio service
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null){
					// Call the stop action on the audio service
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service is on another playlist, previous and next only move the local
				// cursor and redraw the list.
				if(isPlayingCurrentPlaylist()){
					// Call the skip previous action on the audio service
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if(currentPlaylist != null){
					currentPlaylist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null){
						a.notifyDataSetChanged();
					}
				}
				else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingCurrentPlaylist()){
					// Call the skip next action on the audio service
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(currentPlaylist != null){
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null){
						a.notifyDataSetChanged();
					}
				}
				else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL){
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// A tap cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch(repeatMode){
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Called when an item is selected from a context menu in the list
	 * @param item - Holds the selected menu item
	 * @return true to prevent any further processing of the context menu selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// Rows put their position in the item id and the action in the group id (see
		// onCreateItemContextMenu). -1 means no position and falls through to super.
		int clickedIndex = item.getItemId();
		
		if(clickedIndex != -1){
			switch(item.getGroupId()){
				case 1:
					if(ringtoneMenuEnabled){
						// Codes 1–3 double as the sound type and the permission request code, and
						// onRequestPermissionsResult maps them back the same way.
						if(canWriteSettings()) requestStoragePermission(1, clickedIndex);
						else requestWriteSettingsPermission(1, clickedIndex);
						
						return true;
					}
					break;
				case 2:
					if(notificationMenuEnabled){
						if(canWriteSettings()) requestStoragePermission(2, clickedIndex);
						else requestWriteSettingsPermission(2, clickedIndex);
						
						return true;
					}
					break;
				case 3:
					if(alarmMenuEnabled){
						if(canWriteSettings()) requestStoragePermission(3, clickedIndex);
						else requestWriteSettingsPermission(3, clickedIndex);
						
						return true;
					}
					break;
				case 4:
					// Share Item
					// --------------------------
					if(!shareMenuEnabled) break;
					
					Intent intent = null;
					String listeningText = "";
					if(currentPlaylist != null){
						AudioItem itemClicked = currentPlaylist.getItem(clickedIndex);
						if(itemClicked != null){
							// Get the listening-to text
							listeningText = buildListeningText(itemClicked);
							if(listeningText.length() == 0){
								// This fallback is used when the item yields empty text, and names
								// the app instead of a track.
								listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
							}
							
							// Create the share intent and set its data values
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null){
						// Start the activity
						startActivity(intent);
					}
					break;
				case 6:
					// Track info
					if(currentPlaylist != null){
						AudioItem itemClicked = currentPlaylist.getItem(clickedIndex);
						if(itemClicked != null){
							pendingTrackItem = itemClicked;
							// Both kinds of track show the same progress dialog. onPrepareDialog
							// picks the fetch method from pendingTrackItem.
							if(itemClicked.type.isLiveStream()){
								showDialog(DIALOG_GET_TRACK_INFO);
							}
							else{
								showDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					}
					break;
				case 11:
					if(currentPlaylist != null){
						AudioItem itemClicked = currentPlaylist.getItem(clickedIndex);
						if(itemClicked != null && itemClicked.isCacheable() && !itemClicked.type.isLiveStream()){
							// Each PendingIntent gets its own request code from IdGenerator.
							// PendingIntent equality ignores extras, so reusing a code with an
							// equal intent would hand back the earlier one with its old track
							// index.
							int requestCode = IdGenerator.next();
							Playlist playlist = currentPlaylist;
							String trackName = itemClicked.title;
							
							// Create an intent that will request playback of the item
							Intent playIntent = new Intent("com.Tortera.rhoma.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX", clickedIndex);
							playIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
							if(playlist != null){
								playIntent.putExtra("com.Tortera.rhoma.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.Tortera.rhoma.extra.PLAYLIST_MANAGER_PREFIX", Audio498053_PlaylistManager.getActionPrefix());
							if(trackName != null && !trackName.isEmpty()){
								playIntent.putExtra("com.Tortera.rhoma.extra.TITLE", trackName);
							}
							Intent loadIntent = Audio498053_PlaylistManager.createLoadIntent(this, "Audio498053_playlist.json");
							// The load intent travels with the play request so the playback side
							// can reload this playlist from its JSON file.
							playIntent.putExtra("com.Tortera.rhoma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	
							// Create a pending intent that will point to the play intent
							PendingIntent autoPlayServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// Downloads go straight to the bound cache service when available.
							// Otherwise the same request is sent as a DOWNLOAD intent carrying the
							// auto-play intent.
							if(autoPlayServiceIntent != null){
								if(cacheService != null){
									cacheService.startDownload(
										itemClicked.uri,
										false,
										true,
										autoPlayServiceIntent
									);
								}
								else{
									// Send the download intent
									Intent downloadIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", itemClicked.uri);
									downloadIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY_INTENT", autoPlayServiceIntent);
									startService(downloadIntent);
								}

								// Tracking event
								getEventName();
								getActivityTitleForAnalytics();
							}
							else{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if(currentPlaylist != null){
						AudioItem itemClicked = currentPlaylist.getItem(clickedIndex);
						if(itemClicked != null && itemClicked.isCacheable() && !itemClicked.type.isLiveStream()){
							if(cacheService != null){
								cacheService.downloadFile(itemClicked.uri);
							}
							else{
								// Send the download intent
								Intent downloadIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", itemClicked.uri);
								downloadIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service. Without one, nothing happens.
					if(currentPlaylist != null && cacheService != null){
						AudioItem itemClicked = currentPlaylist.getItem(clickedIndex);
						if(itemClicked != null){
							cacheService.cancelDownload(itemClicked.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(clickedIndex);

					// Tracking event
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop (17) act only when the clicked row is the current track of the
				// playlist the service is playing.
				case 16:
					// Pause if the index is the current index of the playing playlist
					if(audioService != null && currentPlaylist != null
								&& (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(clickedIndex))){
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 17:
					// Stop if the index is the current index of the playing playlist
					if(audioService != null && currentPlaylist != null
								&& (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(clickedIndex))){
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 18:
					// Reset
					if(audioService != null && currentPlaylist != null){
						boolean success = false;
						// Reset seeks the live player only for the current track. The stored
						// position is zeroed in the cache either way, when the cache service is
						// bound.
						if(currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(clickedIndex)){
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(cacheService != null) cacheService.updateProgress(currentPlaylist.getUri(clickedIndex), 0);
							success = true;
						}
						else if(cacheService != null){
							cacheService.updateProgress(currentPlaylist.getUri(clickedIndex), 0);
							success = true;
						}
						// The list is redrawn only when a position was actually reset.
						if(success){
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if(a != null) a.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					// Delete download
					if(currentPlaylist != null){
						AudioItem itemClicked = currentPlaylist.getItem(clickedIndex);
						if(itemClicked != null){
							if(cacheService != null){
								cacheService.deleteCachedFile(itemClicked.uri);
							}
							else{
								// Send the delete intent
								Intent deleteIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", itemClicked.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// The selection wasn't handled here, so call super
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls, restores the saved state and loads the playlist
	 * @param savedInstanceState instance state bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Call the super method
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar
		setToolbarTitle(R.string.Audio498053_activity_title);

		// Set up the audio controls
		ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(audioControlsStub != null){
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated view gets no ID of its own
			audioControlsStub.setInflatedId(View.NO_ID);
			View inflated = audioControlsStub.inflate();
			if(inflated == null){
				audioControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Hook up click listeners for audio controls
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null){
			repeatButton.setOnClickListener(this);
		}
		
		// Get the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. Several methods call recyclerView without a null
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default index is taken once and reused for the app-name fallback in share text.
		if(appNameRes == -1) appNameRes = AppResources.getAppNameRes(this);

		// Restore state
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the dialog was open or a fetch was in flight. It decides
		// whether the playlist load below allows a one-day-old copy or passes 0.
		if(savedInstanceState != null){
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in flight counts as restoring track info, even if the dialog itself
			// wasn't showing.
			if(pendingTrackItem != null){
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null){
				setTrackTitleText(statusText);
			}
			// These must be read with the same keys that onSaveInstanceState writes.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else{
			restoringTrackInfo = false;
		}
		
		// -1 means no auto-play track was requested.
		Intent i = getIntent();
		if(i != null && savedInstanceState == null){
			autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		// Only the explicit track index can trigger auto-play from here.
		autoPlayPending = false;
		
		// Load the playlist
		if(!Audio498053_PlaylistManager.isLoading(this)){
			// Check if we can expand the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498053_track_types, R.array.Audio498053_track_files);
			// Expandable playlists are loaded by the manager service and arrive through
			// PlaylistManagerReceiver. Otherwise the playlist is built straight from the resource
			// arrays and shown at once.
			if(playlistExpandable){
				// Mark the refresh action as being required
				needRefreshAction = true;

				// Kick off the automatic loading
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_EXPIRATION : 0);
			}
			else{
				// Create the current playlist
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// This folder string must match the one in startPlaylistExpand, since asset paths
				// are built from it.
				pe.id = "Audio498053/playlist_934271_787860_498053";
				pe = pe.withTracks(this, R.array.Audio498053_track_files, R.array.Audio498053_track_titles, R.array.Audio498053_track_descriptions, R.array.Audio498053_track_types);
				pe.loadMode = Playlist.LoadMode.AUTOMATIC;
				pe.playlistMode = getSavedShuffleMode();
				pe.repeatMode = getSavedRepeatMode();
				pe.ownerClassName = this.getClass().getName();
				currentPlaylist = pe.build();

				// Refresh the view
				refreshPlaylistView();
			}
		}
		else{
			// While the manager is still loading, its result will come by broadcast. Expandability
			// is recomputed only on a fresh start, since a restored bundle already carries it.
			if(savedInstanceState == null){
				// Check if we can expand the playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio498053_track_types, R.array.Audio498053_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio498053_PlaylistManager.isExpanding(this)){
				showRefreshSpinner();
			}
		}

		// Volume control
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		// Get the default display
		Display mDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded at creation only.
		if(mDisplay != null) lastRotation = mDisplay.getRotation();
		
		// White means "use the toolbar theme's text color", which sets colors before any swatch
		// arrives.
		applyThemeColors(Color.WHITE);
	}

	/** Create dialogs for this activity (called by super.showDialog) */
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
			// Create the show track info dialog
			case DIALOG_SHOW_TRACK_INFO:{
				// Inflate the view
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new view is inflated each time the dialog is created. onPrepareDialog fills
				// whichever view is current.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				// Create the builder
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setView(trackInfoView);
				b.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which){
							showingTrackInfo = false;
						}
					}
				);
				b.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog){
							showingTrackInfo = false;
						}
					}
				);
				
				return b.create();
			}
			// Create the get track info dialog
			case DIALOG_GET_TRACK_INFO:{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog){
						// The dialog is removed only when a fetch was running, so the next
						// showDialog recreates it.
						if(metadataTask != null){
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							
							// Remove the dialog but don't run onCreateDialog
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		
		// Finish up
		return super.onCreateDialog(id);
	}

	/** Creates the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu (this adds items to the action bar if it's present)
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set up the share menu item
		if(shareMenuVisible){
			MenuItem mi = menu.findItem(R.id.share);
			if(mi != null){
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(mi != null){
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists. A spinner request deferred before
		// the menu existed starts now.
		if(needRefreshAction){
			// Get the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);
	
			// Show the refresh spinner if startProgressWhenReady is true
			if(startProgressWhenReady) showRefreshSpinner();
		}
		else{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Call the superclass and return its value
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Called to request that any deferred ad loading be performed */
	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		
		// Set up ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/** Called before the activity is destroyed */
	@Override
	protected void onDestroy(){
		// If we're loading metadata, cancel it
		if(metadataTask != null){
			// cancel(true) also interrupts the fetch if it is already running.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		// Clean up
		pendingTrackItem = null;
		audioService = null;

		// Call the super method
		super.onDestroy();
	}

	/** Handles the user selecting an item from the options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi){
		boolean handled = false;
		
		switch(mi.getItemId()){
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Save the state of the list
				saveListState();

				// Start expanding the playlist
				startPlaylistExpand();

				// Tracking event
				getEventName();
				getActivityTitleForAnalytics();

				// We handled it
				handled = true;
				break;
			case R.id.share:
				// Share song info
				String listeningText = "";
				// Service text is preferred, with the stream URI appended. Otherwise the
				// playlist's current item is used, and finally the app name.
				if(audioService != null && audioService.hasTrack()){
					String trackTitle = audioService.getTitle();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))){
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem cac = audioService.getCurrentItem();
					if(cac != null && cac.isStream()){
						if(listeningText.length() > 0) listeningText += " ";
						listeningText += cac.uri;
					}
				}
				else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1){
					AudioItem cac = currentPlaylist.getCurrentItem();
					listeningText = buildListeningText(cac);
				}
				
				if(listeningText.length() == 0){
					listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
				}
				
				// Create the share intent and set its data values
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);

				// Start the activity
				startActivity(intent);
				
				// We handled it
				handled = true;
				break;
			// Shuffle items leave handled false, so they are also passed to super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if(currentPlaylist != null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(currentPlaylist != null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(currentPlaylist != null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if(audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				// We handled it
				handled = true;
				break;
		}

		if(!handled){
			if(super.onOptionsItemSelected(mi)){
				handled = true;
			}
		}

		return handled;
	}

	/** Called before the activity is paused */
	@Override
	protected void onPause(){
		// Call the super class so it can do its thing
		super.onPause();

		// Save the state of the list view
		saveListState();

		// Clear the retain flag
		retainingInstance = false;
	}

	/** Prepares the track info dialogs before they are shown */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		
		switch(id){
			case DIALOG_GET_TRACK_INFO:{
				// Track info for a live stream is fetched only when its URI differs from
				// lastBadHtml. Otherwise the dialog opens at once with empty metadata.
				final AudioItem cac = pendingTrackItem;
				if(cac != null){
					if(cac.type.isLiveStream()){
						// Only query the stream if its HTML isn't already known to be bad
						if(isNewLastBadHtml(cac.uri)){
							pendingTrackItem = cac;
							MetadataCallback callback = new MetadataCallback(this, cac);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							metadataTask = task;
							task.execute(new String[]{cac.uri});
						}
						else{
							TrackMetadata metadata = TrackMetadata.empty();
							showTrackInfoDialog(cac, metadata);
						}
					}
					else{
						pendingTrackItem = cac;
						InfoResultCallback infoCallback = new InfoResultCallback(this, cac);
						// Asset tracks are read from the playlist folder. With folder F and URI u
						// the path is "F/u", and with a null or empty folder it is just u. This
						// needs currentPlaylist to be non-null.
						if(cac.isAsset()){
							AssetDescriptorLoaderTask task = new AssetDescriptorLoaderTask(infoCallback);
							metadataTask = task;
							try{
								// Load the file
								String key = cac.uri;
								String audioFolder = currentPlaylist.folder;
								if(audioFolder == null || "".equals(audioFolder)){
									audioFolder = key;
								}
								else{
									audioFolder += "/" + key;
									key = audioFolder;
								}
								AssetFileDescriptor afd = getAssets().openFd(key);
								task.execute(new AssetFileDescriptor[]{afd});
							}catch(IOException e){
								// On a failed open, the dialog still appears, with the item's title and description only.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if(handler != null){
									handler.post(new ClearInfoRunnable(this, cac));
								}
							}
						}
						else{
							StreamMetadataTask task = new StreamMetadataTask(infoCallback);
							metadataTask = task;
							task.execute(new String[]{cac.uri});
						}
					}
				}
				else{
					// With no pending item, removal and the failure toast are posted so they run
					// after this prepare pass rather than during it.
					if(handler != null){
						handler.post(new InfoFailureToast(this));
					}
				}
				break;
			}
			case DIALOG_SHOW_TRACK_INFO:{
				// Each section below is hidden entirely, heading and rule included, when its text
				// is null or empty.
				if(showingTrackInfo && trackInfoView != null){
					// Set the title text
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null){
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title);
						tv.setText(text);
					}
					
					// Set the artist
					View hr = trackInfoView.findViewById(R.id.artist_heading);
					View lr = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0){
						if(hr != null) hr.setVisibility(View.VISIBLE);
						if(lr != null) lr.setVisibility(View.VISIBLE);
						if(tv != null){
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else{
						if(hr != null) hr.setVisibility(View.GONE);
						if(lr != null) lr.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}
					
					// Set the album
					hr = trackInfoView.findViewById(R.id.album_heading);
					lr = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
						if(hr != null) hr.setVisibility(View.VISIBLE);
						if(lr != null) lr.setVisibility(View.VISIBLE);
						if(tv != null){
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else{
						if(hr != null) hr.setVisibility(View.GONE);
						if(lr != null) lr.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}
					
					// Set the year
					hr = trackInfoView.findViewById(R.id.year_heading);
					lr = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0){
						if(hr != null) hr.setVisibility(View.VISIBLE);
						if(lr != null) lr.setVisibility(View.VISIBLE);
						if(tv != null){
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else{
						if(hr != null) hr.setVisibility(View.GONE);
						if(lr != null) lr.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}
					
					// Set the Shoutcast information
					hr = trackInfoView.findViewById(R.id.shoutcast_heading);
					lr = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
						if(hr != null) hr.setVisibility(View.VISIBLE);
						if(lr != null) lr.setVisibility(View.VISIBLE);
						if(tv != null){
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else{
						if(hr != null) hr.setVisibility(View.GONE);
						if(lr != null) lr.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}
					
					// Set the description
					hr = trackInfoView.findViewById(R.id.description_heading);
					lr = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0){
						if(hr != null) hr.setVisibility(View.VISIBLE);
						if(lr != null) lr.setVisibility(View.VISIBLE);
						if(tv != null){
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							// The scroll position is restored after layout. Scrolling before the
							// text is measured would have no effect.
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(sv != null){
								sv.post(new Runnable(){
									@Override
									public final void run(){
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else{
						if(hr != null) hr.setVisibility(View.GONE);
						if(lr != null) lr.setVisibility(View.GONE);
						if(tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}
	
	/** Updates the options menu before it is displayed */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Get the shuffle menu item
		MenuItem shuffleSubItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleSubItem != null){
			SubMenu shuffleSubMenu = shuffleSubItem.getSubMenu();
			if(shuffleSubMenu != null){
				// The item matching the saved mode is checked, so the menu reflects the
				// preferences, not the service.
				Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();
				// Check the Shuffle menu item or Sequential item as appropriate
				int id = savedShuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem off = shuffleSubMenu.findItem(id);
				if(off != null) off.setChecked(true);
			}
		}
		
		// Get the repeat menu item
		MenuItem repeatSubItem = menu.findItem(R.id.repeat_mode);
		if(repeatSubItem != null){
			SubMenu repeatSubMenu = repeatSubItem.getSubMenu();
			if(repeatSubMenu != null){
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				// Check the matching repeat item
				int id = R.id.repeat_mode_off;
				switch(savedRepeatMode){
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem off = repeatSubMenu.findItem(id);
				if(off != null) off.setChecked(true);
			}
		}

		// Call the super class method and return its value
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** Handles permission requests the user responds to */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch(requestCode){
			case 1:{
				// grantResults can be empty when the request is interrupted, so it is checked for
				// length before reading.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Clear the pending request
		permissionRequestCode = -1;
		// The pending request is cleared for every result code, including ones passed to super.
		pendingItemIndex = -1;
	}

	/** Called when the activity is restarted */
	@Override
	protected void onRestart(){
		// Call the super class's handler
		super.onRestart();

		// Only expandable playlists are reloaded on restart. An expanded one is expanded again,
		// and a saved one is reloaded if it is under a day old.
		if(playlistExpandable){
			AdManager.refresh();
			
			// Expand or reload the Audio playlist
			PlaylistStatus status = Audio498053_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				startPlaylistExpand();
			}
			else if(status == PlaylistStatus.SAVED){
				startPlaylistLoad(PLAYLIST_EXPIRATION);
			}
		}
	}
	
	/** This is called when the activity is being re-initialized from a previously saved state */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		// Call the superclass so it can do its task
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity is resumed */
	@Override
	protected void onResume(){
		// Call the super class so it can do its thing
		super.onResume();
	}
	
	/** Handles the activity's retained instance */
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when the activity is about to be preserved for later */
	@Override
	public void onSaveInstanceState(Bundle outstate){
		// Call the super method
		super.onSaveInstanceState(outstate);
		
		// If we're getting track info, remember the item
		if(pendingTrackItem != null){
			// Keys written here must match those read in onCreate exactly, including
			// "LastBad7Html".
			outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		// Persist the last bad HTML
		outstate.putString("LastBad7Html", lastBadHtml);
		
		// Note if we're showing track info
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save the scroll position of the dialog
		if(showingTrackInfo && trackInfoView != null){
			// The scroll offset is stored only while the dialog is visible. Otherwise onCreate
			// falls back to 0.
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null){
				trackInfoScrollY = sv.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);				
			}
		}
		
		// Save the track info
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		
		// Persist the startProgressWhenReady value
		outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
		// Persist the needRefreshAction value
		outstate.putBoolean("NeedRefreshAction", needRefreshAction);
		
		// Persist the playlistExpandable value
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Persist the status text
		outstate.putString("StatusText", statusText);
	}
	
	/** The start of the activity */
	@Override
	protected void onStart(){
		// Call the super class's handler so it can perform any default behavior
		super.onStart();
		
		// Bind to the audio service
		playerType = PodcastPreferences.getPlayerType(this);
		// audioServiceBinding stops a second bind while one is still pending. It is reset only in
		// onStop or by a completed connection.
		if(!audioServiceBound){
			if(!audioServiceBinding){
				audioServiceBinding = true;
				Intent startServiceIntent = new Intent("com.Tortera.rhoma.audio.action.START", null, this, AudioService.class);
				startServiceIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
				bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Bind to the receiver for the audio service broadcasts
		if(audioServiceReceiver == null){
			// Each receiver is registered once per start. onStop unregisters them and nulls the
			// fields so the next onStart registers them again.
			IntentFilter intf = new IntentFilter("com.Tortera.rhoma.broadcast.STATE_CHANGED");
			intf.addAction("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intf.addAction("com.Tortera.rhoma.broadcast.POSITION_CHANGED");
			intf.addAction("com.Tortera.rhoma.broadcast.TRACK_CHANGED");
			intf.addAction("com.Tortera.rhoma.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				localBroadcastManager.registerReceiver(audioServiceReceiver, intf);
			}
		}
		
		// Bind to the SetRingtone broadcast
		if(ringtoneReceiver == null){
			IntentFilter srintf = new IntentFilter("com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET");
			srintf.addAction("com.Tortera.rhoma.SetRingtoneService.ERROR");
			srintf.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null){
				localBroadcastManager.registerReceiver(ringtoneReceiver, srintf);
			}
		}
		
		// Bind to the Playlist Manager broadcast
		if(playlistReceiver == null){
			IntentFilter phintf = new IntentFilter("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_LOADED");
			phintf.addAction("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			phintf.addAction("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_SAVED");
			phintf.addAction("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			phintf.addAction("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.ERROR");
			phintf.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null){
				localBroadcastManager.registerReceiver(playlistReceiver, phintf);
			}
		}

		// Update the playback controls
		bindPlaybackControls();
	}
	
	/** The end of the activity */
	@Override
	protected void onStop(){
		// Call the super class so it can do its thing
		super.onStop();

		// Save the playlist
		if(playlistExpandable && !Audio498053_PlaylistManager.isSaving(this)){
			// The playlist is saved only for expandable playlists, and not while a save is already
			// running.
			savePlaylist();
		}
		
		// Stop the cache task
		if(cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(cacheBound){
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		// Unbind from the action service
		if(audioServiceBound || audioServiceBinding){
			// A bind still connecting is undone too.
			unbindService(serviceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
		// Unbind from the receivers
		if(audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clean up
		trackTitleView = null;
		// The cached views are dropped so they are looked up again after restart.
		seekBar = null;
		
		// Hide the refresh spinner
		hideRefreshSpinner();
	}
	
	/** Called when the swatch is ready for the toolbar */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor){
		// A white swatch leaves the controls' background unchanged.
		if(backgroundColor != Color.WHITE){
			toolbarColor = backgroundColor;
			LinearLayout rl = (LinearLayout)findViewById(R.id.music_controls);
			if(rl != null) rl.setBackgroundColor(toolbarColor);
		}
		// When textColor is white, applyThemeColors falls back to the toolbar theme's primary text
		// color.
		applyThemeColors(textColor);
	}
	
	/** Called when the user is leaving the activity */
	@Override
	protected void onUserLeaveHint(){
	}

	/** Sets the activity's content view */
	@Override
	protected void setContentView(){
		setContentView(R.layout.audio_main);
	}
	
	// Receiver classes
	// --------------------------------------------------------------------------------------------

	/** A broadcast receiver to receive intents from the SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
			// Neither action changes any state.
			String action = intent.getAction();
			
			// Neither result is shown to the user
			if(!"com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.Tortera.rhoma.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/** A broadcast receiver to receive intents from the Playlist Manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			
			// playingCurrentPlaylist is computed before currentPlaylist is replaced, so it
			// describes the playlist shown before this load. A service with no playlist at all
			// also counts as playing ours, so it receives the new one below.
			if("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Note whether the service is playing the current playlist
				boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

				// Handle any updates required to current playlist
				Playlist p = Audio498053_PlaylistManager.getCurrentPlaylist();
				// The saved repeat and shuffle modes override whatever modes the loaded playlist
				// carried.
				if(p != null){
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					// Sync first, so the service's current index and state carry over before the
					// list is redrawn.
					syncServicePlaylist(currentPlaylist);

					// Refresh the view
					refreshPlaylistView();
					
					// Update the indicators
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// Save the playlist
					savePlaylist();
					
					// When the service was on our playlist it is pointed at the new instance, so
					// both share one object.
					if(playingCurrentPlaylist){
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					bindPlaybackControls();
					
					// If the service is playing the current playlist and is paused, start the blinking controller
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
						if(blinkingTask != null){
							blinkingTask.start();
						}
					}
				}
			}
			else if("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// Start expanding the playlist
				startPlaylistExpand();
			}
			else if("com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Note whether the service is playing the current playlist
				boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

				// Handle any updates required to current playlist
				Playlist p = Audio498053_PlaylistManager.getCurrentPlaylist();
				// This does the same as the load branch but skips savePlaylist, because the expand
				// request already asked the manager to save after expanding.
				if(p != null){
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					syncServicePlaylist(currentPlaylist);

					// Refresh the view
					refreshPlaylistView();
					
					// Update the indicators
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					if(playingCurrentPlaylist){
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			}
			else if(!"com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Tortera.rhoma.Audio498053.PlaylistManager.broadcast.ERROR".equals(action)){
				// Only an expand failure changes the UI. Save and load failures are dropped.
				String status = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS");
				if(status != null){
					// valueOf throws IllegalArgumentException for a status string that isn't a
					// PlaylistStatus name.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps){
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/** A broadcast receiver to receive intents from the AudioCacheService */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
		}
	}

	/** A broadcast receiver to receive intents from the AudioService */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			
			// Make sure the current playlist is the one being played
			if(!isPlayingCurrentPlaylist()) return;
			
			if("com.Tortera.rhoma.broadcast.STATE_CHANGED".equals(action)){
				String state = intent.getStringExtra("com.Tortera.rhoma.extra.STATE");
				intent.getIntExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(state)){
					case Preparing:
						if(audioService != null){
							setTrackTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						
						stopBlinking();
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if(seekBar == null){
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						stopBlinking();
						// A real status line is blanked, but the "no track" text is left in place.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))){
							setTrackTitleText("");
						}
						break;
					case Playing:
						// Rebinding restarts the one-second progress updater, which stops
						// reposting itself once playback stops.
						bindPlaybackControls();	// Start automatic updates
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// The paused time blinks until Preparing, Stopped or Playing calls
						// stopBlinking.
						if(blinkingTask != null){
							blinkingTask.start();
						}
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null){
					a.notifyDataSetChanged();
				}
				startCacheSync();
			}
			else if("com.Tortera.rhoma.broadcast.POSITION_CHANGED".equals(action)){
				// Update the position if seekBar is not null
				if(seekBar != null){
					int progress = intent.getIntExtra("com.Tortera.rhoma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String progressString = TimeFormatter.format(progress);
					setCurrentTimeText(progressString);
				}
			}
			else if("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				// Show the now playing text
				String text = intent.getStringExtra("com.Tortera.rhoma.extra.NOW_PLAYING_TEXT");
				// If we're in the Stopped state, make sure the current view isn't a non-status text
				if(text == null || text.length() == 0){
					// An empty or missing now-playing text shows "no track".
					text = getString(R.string.no_track);
				}
				else if(audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))){
					// While stopped, an incoming text replaces a real status line with a blank
					// rather than with the text.
					text = "";
				}
				setTrackTitleText(text);
			}
			else if(!"com.Tortera.rhoma.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Tortera.rhoma.broadcast.ERROR".equals(action)){
				// Show the error
				String errorMessage = intent.getStringExtra("com.Tortera.rhoma.extra.ERROR_MESSAGE");
				// TRACK_CHANGED falls through with no action. Only ERROR reaches here, and a
				// missing message leaves the title unchanged.
				if(errorMessage != null){
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
	
	/** Brings the cache status of the playlist items up to date */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; doInBackground reads everything through it.
		 */
		Audio498053 activity;
		
		@Override
		protected final Object doInBackground(Object[] params){
			// Runs on a worker thread and reads the activity's fields directly. activity must be
			// assigned before execute, or the first dereference throws. Returns a Boolean that
			// tells onPostExecute whether any cache status changed.
			boolean changed = false;
			Playlist playlist = activity.currentPlaylist;
			
			if(playlist != null && activity.cacheService != null){
				boolean wifiConnected = ConnectivityChecker.isWifiConnected();
				boolean mobileAllowed = ConnectivityChecker.isMobileConnected();
				
				if(activity.audioService != null){
					boolean playingThisPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem actualCurrentAudio = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = activity.currentPlaylist.size();
					for(int i=0; i<playlistCount && !isCancelled(); i++){
						AudioItem cci = activity.currentPlaylist.getItem(i);
						if(cci == null) continue;
						 
						String audioUri = cci.uri;
						boolean isCurrentAudio = cci.isSameAs(actualCurrentAudio);
						 
						// First deal with the status of the cached item
						if(activity.cacheService.hasItem(audioUri)){
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
							
							// Update the cache status if an item isn't cached anymore
							if(cacheItem.saved){
								// A cached file counts as present only while Wi-Fi is connected.
								// Without Wi-Fi every saved item is marked unsaved here, and every
								// DOWNLOADED item drops to NONE below.
								boolean fileIsExists = wifiConnected && activity.cachedFileExists(cacheItem.filePath);
								
								if(!fileIsExists){
									// The item has been deleted from the cache
									activity.cacheService.setItemSaved(audioUri, false);
									changed = true;
								}
							}
							else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED){
								boolean fileIsExists = wifiConnected && activity.cachedFileExists(cacheItem.filePath);
								
								if(fileIsExists){
									// We have a file in the cache
									activity.cacheService.setItemSaved(audioUri, true);
								}
								else{
									// The item has been deleted from the cache
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.NONE);
								}
								changed = true;
							}
							
							// Handle the scenarios
							CacheItem.CacheItemStatus currentStatus = cacheItem.status;
							// Queued items start downloading only when mobile data is allowed.
							// Live streams and items that aren't downloadable are never started.
							if(mobileAllowed && currentStatus == CacheItem.CacheItemStatus.QUEUED){
								if(cci.isCacheable() && !cci.type.isLiveStream()){
									activity.cacheService.downloadFile(cci.uri);
								}
							}
							else if((currentStatus == CacheItem.CacheItemStatus.PLAYING || currentStatus == CacheItem.CacheItemStatus.STREAMING)
									&& (!playingThisPlaylist || !isCurrentAudio)){
								// A PLAYING or STREAMING status on any item other than the one the
								// service is actually on becomes STOPPED, so at most one row shows
								// as active.
								activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.STOPPED);
								changed = true;
							}
						}
						
						// The current item's status is rewritten from the service state on every
						// run. changed is set even when the status was already the same.
						if(playingThisPlaylist && isCurrentAudio){
							if(activity.audioService.isPlaying()){
								if(activity.audioService.isStreaming()){
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.STREAMING);
								}
								else{
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.PLAYING);
								}
								
								changed = true;
							}
							else if(activity.audioService.isPaused()){
								activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else{
					// With no audio service bound, only the file-existence checks run. No item is
					// marked playing, paused or stopped.
					int playlistCount = activity.currentPlaylist.size();
					for(int i=0; i<playlistCount && !isCancelled(); i++){
						AudioItem cci = activity.currentPlaylist.getItem(i);
						if(cci == null) continue;
						 
						String audioUri = cci.uri;
						 
						// Deal with the status of the cached item
						if(activity.cacheService.hasItem(audioUri)){
							CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
							
							// Update the cache status if an item isn't cached anymore
							if(cacheItem.saved){
								boolean fileIsExists = wifiConnected && activity.cachedFileExists(cacheItem.filePath);
								
								if(!fileIsExists){
									// The item has been deleted from the cache
									activity.cacheService.setItemSaved(audioUri, false);
									changed = true;
								}
							}
							else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED){
								boolean fileIsExists = wifiConnected && activity.cachedFileExists(cacheItem.filePath);
								
								if(fileIsExists){
									// We have a file in the cache
									activity.cacheService.setItemSaved(audioUri, true);
								}
								else{
									// The item has been deleted from the cache
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheItemStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.currentPlaylist != null){
				AudioCacheService service = activity.cacheService;
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled(){
			// Empty
		}
		
		@Override
		protected final void onPostExecute(Object result){
			// Refresh the UI
			Boolean changed = (Boolean)result;
			// The list is refreshed only for an uncancelled run that reported a change.
			if(!isCancelled() && changed && activity.recyclerView != null){
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
