/*
 * Runs an audio playlist screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls that drive AudioService through start intents, while a bound connection supplies the
 * service's state. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop saves the playlist and undoes all of it. The playlist field is shared: it
 * is built from resource arrays or loaded and expanded by Audio498060_PlaylistManager, then handed
 * to the service, and CacheSyncTask reconciles its cache states in the background. Context-menu
 * actions fetch track info through dialogs 3 and 2, manage downloads and set ringtones after
 * permission steps.
 */
package com.Tortera.rhoma;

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
import android.graphics.PorterDuff;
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
 * The recycler adapter reports taps through onItemClick and long presses through
 * onCreateItemContextMenu, while onClick serves the control buttons registered in onCreate.
 */
public class Audio498060 extends AndromoActivity
	implements AudioListAdapter.AudioListAdapterListener, AudioListAdapter.AudioListAdapterCallback, View.OnClickListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Resolved once in onCreate and used only to put the app name into share text when no track
	 * text exists.
	 */
	int appNameRes = -1;
	/**
	 * Only a real swatch from onToolbarSwatchReady changes this, and it becomes the background of
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * The starting tint for the play, pause, prev, next, title and time views, until
	 * applyThemeColors replaces it with a theme or overlay color.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is inactive; active modes switch
	 * them to controlColor.
	 */
	private int indicatorColor = -536870913;
	/**
	 * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView, so the
	 * setters find them again after a restart.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Its adapter is the AudioListAdapter created in refreshPlaylistView; several methods cast
	 * getAdapter() to that type or call notifyDataSetChanged on it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The local playlist, which may be the very object the service holds: onServiceConnected can
	 * swap in the service's instance, and PlaylistManagerReceiver replaces it with each loaded or
	 * expanded list.
	 */
	private Playlist playlist;
	/**
	 * Mirrors the title text. It is compared with no_track to decide whether a new service title
	 * may overwrite it, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from the LocalBinder in onServiceConnected and nulled only in onDestroy, so most methods
	 * test it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once connected; serviceBinding is true from the bind call until onStop.
	 * Together they keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * A request to start track 0 once the service and the playlist are both ready;
	 * onServiceConnected and refreshPlaylistView consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 means no auto-play track was requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * All three receivers are registered with this manager, so they only receive broadcasts sent
	 * through LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection connects and used directly for cache queries; while it is null, the
	 * download and delete actions fall back to intents for AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The refresh action item, kept only while needRefreshAction is true; the spinner is shown by
	 * swapping its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists, which get the refresh item in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Expandable playlists are loaded, saved and expanded through the playlist manager; other
	 * playlists are built in place in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean shareActionVisible = false;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingTask;
	/**
	 * -1 in either pending field means no ringtone request is waiting for a permission.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * Package-private, like the info fields below, so the static helpers and the track-info
	 * callbacks can write it; onPrepareDialog scrolls dialog 2 to this offset.
	 */
	int trackInfoScrollY;
	/**
	 * The texts dialog 2 shows. They are filled by setTrackInfo or by the track-info callbacks and
	 * saved in onSaveInstanceState, and a null or empty value hides its row.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoGenre;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose track info is being fetched. It is saved in the bundle, and a non-null value
	 * makes onCreate treat the activity as recreated.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task; it is cancelled when dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * volatile makes a write from one thread visible to reads on another; a live uri equal to this
	 * value skips the metadata fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be showing. It is saved across recreation, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingInfoDialog;
	/**
	 * Inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState search it for the
	 * rows and the scroll view.
	 */
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; with shareMenuEnabled false, group 4 is neither added nor
	 * handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Whether the next blink tick shows the current time; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so its runnables run on the main thread, where
	 * dialog and view changes must happen.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The AudioService connection: it takes the service from the LocalBinder, refreshes the
	 * controls, reconciles the two playlists and carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service)
		{
			audioService = (AudioService) ((LocalBinder) service).service.get();
			serviceBound = true;
			// The controls are refreshed before the playlists are reconciled, so this first
			// refresh compares the service's list with the local one as loaded.
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused track of this playlist keeps the current time blinking once the
				// connection is made.
				startBlinking();
			}
			// A non-empty service playlist that matches ours replaces the local instance, so both
			// sides share one object and its current index. A different non-empty service list is
			// left alone, and only an empty or absent one is overwritten with ours.
			if (playlist != null && audioService != null) {
				Playlist svcPl = audioService.getPlaylist();
				if (svcPl != null && svcPl.size() != 0) {
					if (playlist.matches(svcPl)) {
						playlist = svcPl;
						// Every hand-over of the playlist to the service in this class resets
						// startIndex to 0 and turns auto start off.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPl);
						}
					}
				}else {
					// An empty or missing service list is replaced with ours without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launching intent wins over autoPlayPending, which
				// always starts at track 0. Each request is consumed once it has been acted on.
				if (autoPlayTrack >= 0) {
					// Example: a launch with AutoPlayTrack 4 plays index 4 here once; both
					// requests are then cleared, so a reconnect does not replay it.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The shuffle and repeat indicators are redrawn from the stored preferences once the
			// service is known.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};
	/**
	 * The AudioCacheService connection: it adopts the shared cache file and then starts a cache
	 * sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service) {
			// The shared cache file is selected before this activity's own file is merged into it
			// and deleted.
			cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
			cacheServiceBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio498060_cache.dat");
			// The sync starts only after the merge, so it reads the merged cache state.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A pending cache request is dropped together with the connection.
			pendingTask = null;
		}
	};
	// Toggles the current time display on and off while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run()
		{
			// Ticks that arrive before the time view exists do nothing, and blinkVisible does not
			// flip then.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}else {
					// INVISIBLE (4) rather than GONE keeps the label's space, so the layout does
					// not shift while it blinks.
					currentTimeView.setVisibility(4);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Re-posts itself every 1000 ms only while the service is playing, so a pause ends the loop
	 * until updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			// The loop stops without rescheduling when the service or the seek bar is gone.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition returns -1 when no position is known, and the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Example: a position of 65000 is written to the bar and, formatted, to
						// the label; the next update follows 1000 ms later if the service is still
						// playing.
						seekBar.postDelayed(Audio498060.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds listening_to text such as "T (A, B, Y)" from title T, artist A, album B and year Y,
	 * leaving out empty parts: "T (B)" for album only, and just "T" with none of them.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// An item that is null, or that has neither a title nor a uri, yields listening_to with an
		// empty argument.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Trace: title "Song", no artist, album "LP" and year "1999" take the album
					// branch below and give "Song (LP, 1999)".
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A public uri follows the title after a space; a track without a title shows only
				// its uri.
				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// R.string.listening_to is a format string whose single argument receives the built text.
		return getString(R.string.listening_to, text);
	}
	/**
	 * Fills the fields dialog 2 reads for a live stream: the title plus the current song, the
	 * Shoutcast status block, and the item's description.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		// The comparison is by reference with TrackMetadata.empty(); any other instance is treated
		// as real metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// Line breaks use the platform separator rather than a fixed newline.
			String separator = System.getProperty("line.separator");
			// The current song follows the title after a blank line, and only when it is
			// non-empty.
			infoTitle = metadata.getCurrentSong().length() > 0
					? item.title + separator + separator + metadata.getCurrentSong() : item.title;
			// The status reads online for any non-zero streamStatus, followed by the listener
			// counts and the bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		// Artist, album and genre are always cleared here, so onPrepareDialog hides those rows.
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		infoDescription = item.description;
	}
	/**
	 * Static, so code holding only the activity reference can publish a result; onPrepareDialog
	 * calls it with empty metadata for a live uri equal to lastBadHtml.
	 */
	static void showTrackInfo(final Audio498060 activity, final AudioItem item, final TrackMetadata metadata)
	{
		// Fetch state is cleared at once, while the dialog change runs later on the handler's
		// thread.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		if (activity.handler != null) {
			// Posting runs the dialog switch on the handler's main thread, whichever thread calls
			// this method, once the current message has finished.
			activity.handler.post(new Runnable() {
				@Override
				public final void run()
				{
					// removeDialog drops the cached progress dialog instead of only hiding it.
					activity.removeDialog(3);
					// The fields are set before showDialog(2), because onPrepareDialog reads them
					// when the dialog is shown.
					activity.setTrackInfo(item, metadata);
					// New track info always opens scrolled to the top.
					activity.trackInfoScrollY = 0;
					activity.showingInfoDialog = true;
					activity.showDialog(2);
					activity.isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}
	// The steps the track-info callbacks run around filling the dialog fields.
	static void clearTrackInfoTask(Audio498060 activity)
	{
		activity.trackInfoTask = null;
	}
	static void resetTrackInfoScroll(Audio498060 activity)
	{
		activity.trackInfoScrollY = 0;
	}
	static void clearPendingTrackInfoItem(Audio498060 activity)
	{
		activity.pendingTrackInfoItem = null;
	}
	/**
	 * Example: with lastBadHtml "u", the uri "u" gives false and "v" gives true; with lastBadHtml
	 * null, every non-null uri gives true.
	 */
	private boolean isDifferentFromLastBadHtml(String uri)
	{
		// A null uri never counts as different.
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * fileName is used directly as a file path, and the file system is touched only after the
	 * cheaper checks pass.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		// False without a bound cache service or with an empty name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}
	// Points the service at the given playlist, carrying over the track the service is currently on.
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Called by PlaylistManagerReceiver right after a loaded or expanded list has replaced the
		// local one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist svcPl = audioService.getPlaylist();
			// With no service list, the loaded list is handed over unchanged.
			if (svcPl != null) {
				Playlist.sync();
				// When the service already holds this.playlist, only the playback state and the
				// hand-over below are needed.
				if (!svcPl.sameAs(playlist)) {
					// A service list with different content is never replaced by this method.
					if (!svcPl.matches(loadedPlaylist)) {
						return;
					}
					// Trace: the service is on index 3 and the loaded list holds the same item at
					// 3, so 3 is kept. If the item has moved to 5, indexOf finds 5; if it is gone
					// both as an item and by uri, -1 leaves the loaded index as it was.
					int index = svcPl.getCurrentIndex();
					// The service's current index is kept only where the loaded list holds the
					// item being played; otherwise that item is looked up in the loaded list,
					// first as an item, then by its uri.
					if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// A lookup result of -1 or out of range leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the list show the playing or paused row
				// correctly.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service always ends up holding the loaded list, even when it had none before.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * onStop nulls seekBar, so it is looked up again here before the reset.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	/**
	 * Both indicators follow the stored preferences, which take precedence over the playlist's
	 * modes.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	private static String getAnalyticsEvent()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * -1 means the control color is taken from the toolbar theme; when that theme attribute is
	 * absent, controlColor keeps its previous value.
	 */
	private void applyThemeColors(int color)
	{
		int styleId;
		if (color == -1) {
			styleId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, styleId));
				this.controlColor = color;
			}
		}else {
			this.controlColor = color;
		}
		// Indicators use a blend of the toolbar style and the control color, or the control color
		// alone when there is no toolbar theme.
		this.indicatorColor = this.controlColor;
		styleId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.indicatorColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, styleId), this.controlColor);
		}
		// SRC_IN replaces each icon's colors with the tint and keeps only its shape and alpha.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.controlColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.controlColor);
		}
	}
	/**
	 * Finds the view on first use and does nothing when the layout lacks it; setTotalTimeText and
	 * setTrackTitle follow the same pattern.
	 */
	private void setCurrentTimeText(String time)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}
	private void setTotalTimeText(String time)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}
	private void setTrackTitle(String title)
	{
		// statusText is updated even without a view, so a later lookup and onSaveInstanceState
		// still see the latest title.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	/**
	 * One repeat mode is kept in three places: the service, the local playlist and the app
	 * preferences. A null or empty notification skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notification)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		// getRepeatMode reads this preference first, so the stored value is what the menu and the
		// indicator show afterwards.
		SharedPreferences preferences = this.getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so getRepeatMode reads the new value at once.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			this.showToast(notification);
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// A layout without the repeat indicator skips the redraw.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// An inactive mode uses indicatorColor, and active modes use controlColor; ONE_TRACK
			// also switches to the repeat-one icon.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.indicatorColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.controlColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.controlColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The stored preference comes first, and a missing key gives OFF; the playlist and the service
	 * are consulted only when there is no preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = this.getAppPreferences();
		Playlist.RepeatMode storedMode;
		if (preferences != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			storedMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}else {
			storedMode = null;
		}
		// A null mode occurs only without a preferences object, in which case the playlist's or
		// the service's mode is used.
		if (storedMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			storedMode = Playlist.RepeatMode.OFF;
		}
		return storedMode;
	}
	/**
	 * Keeps one shuffle mode in the local playlist, the service's playlist and the preferences,
	 * and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String notification)
	{
		if (this.playlist != null) {
			this.playlist.playlistMode = shuffleMode;
			// Choosing SHUFFLE reshuffles the local playlist every time it is selected.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist svcPl;
		if (this.audioService != null) {
			svcPl = this.audioService.getPlaylist();
		} else {
			svcPl = null;
		}
		if (svcPl != null) {
			svcPl.playlistMode = shuffleMode;
			// The service copy is shuffled separately only when hasSameTracks reports a difference
			// from the local playlist; otherwise only its mode changes.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE
					&& (this.playlist == null || !svcPl.hasSameTracks(this.playlist))) {
				svcPl.shuffle();
			}
		}
		// Unlike repeat, the service itself is not told the mode; only its playlist object
		// changes.
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			this.showToast(notification);
		}
	}
	/**
	 * SHUFFLE keeps whatever icon is already set and only changes the tint to controlColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.indicatorColor;
					break;
				case SHUFFLE:
					color = this.controlColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing is
	 * stored.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		SharedPreferences preferences = this.getAppPreferences();
		Playlist.PlaylistMode storedMode;
		if (preferences != null) {
			// An unknown stored name makes valueOf throw here, as in getRepeatMode.
			storedMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}else {
			storedMode = null;
		}
		if (storedMode == null) {
			if (this.playlist != null) {
				return this.playlist.playlistMode;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaylistMode();
			}
			storedMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return storedMode;
	}
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast instance is reused, so repeated taps replace its text instead of queueing
			// new toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; cancelling by
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService. The
	 * checks run in order, and the first one that fails shows its toast and stops the request.
	 */
	private void setRingtone(int track, int ringtoneType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so shared storage must be
		// available.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				// An out-of-range index, including a cleared pending track of -1, ends in the
				// could-not-get-item toast.
				if (this.playlist.isValidIndex(track)) {
					audioItem = this.playlist.getItem(track);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone (type 1) is refused on devices without a phone radio, matching
					// the context menu, which hides that entry there.
					if (!this.hasPhoneService() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item itself, the playlist folder and the
					// RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and
					// ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.Tortera.rhoma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	/**
	 * Accepts only the RingtoneManager types 1, 2 and 4 and throws for anything else, so request
	 * type 3 must be converted before it reaches this method.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;
		// Example: type 4 gives alarm_sound, 2 gives notification_sound, and 3 throws.
		if (type != 4) {
			switch (type) {
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return this.getString(nameId);
	}
	/**
	 * type is 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as the permission
	 * request code that onRequestPermissionsResult matches. Type 3 is turned into ringtone type 4,
	 * which equals RingtoneManager.TYPE_ALARM; 1 and 2 equal TYPE_RINGTONE and TYPE_NOTIFICATION.
	 */
	private void requestStoragePermissionAndSet(int type, int index)
	{
		// The pending fields carry the choice across the system permission dialog; -1 in either
		// means nothing is pending.
		this.pendingRequestType = type;
		this.pendingRequestTrack = index;
		// When the permission is already granted, the switch below sets the sound at once and
		// clears the pending request.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial, so an
			// explanation is shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									// -2 is the negative button and -1 the positive one; any other
									// result drops the request.
									case -2:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										return;
									case -1:
										// The request code is the stored type, so
										// onRequestPermissionsResult can map it back and use
										// pendingRequestTrack.
										ActivityCompat.requestPermissions(Audio498060.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
										return;
									default:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
				return;
			}
			// Without a rationale the system dialog is requested directly, and its result arrives
			// in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}
		// Example: type 3 for track 7 calls setRingtone(7, 4).
		switch (type) {
			case 1:
				this.setRingtone(index, 1);
				break;
			case 2:
				this.setRingtone(index, 2);
				break;
			case 3:
				this.setRingtone(index, 4);
				break;
			default:
				break;
		}
		this.pendingRequestType = -1;
		this.pendingRequestTrack = -1;
	}
	/**
	 * Asks the user to allow WRITE_SETTINGS in the system screen; onActivityResult with request
	 * code 50 then continues to the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		this.pendingRequestType = type;
		this.pendingRequestTrack = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case -2:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								return;
							case -1:
								// The action string is Settings.ACTION_MANAGE_WRITE_SETTINGS, and
								// the package uri opens that page for this app.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.Tortera.rhoma"));
								startActivityForResult(intent, 50);
								return;
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}
	private boolean hasPhoneService()
	{
		TelephonyManager tmManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as having phone service; only phone type 0,
		// PHONE_TYPE_NONE, returns false.
		return tmManager == null || tmManager.getPhoneType() != 0;
	}
	private boolean canWriteSettings()
	{
		// Before API 23 WRITE_SETTINGS needs no runtime grant, so it is always reported as
		// granted.
		if(Build.VERSION.SDK_INT>=23){
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private void startRefreshSpinner()
	{
		// Without the menu item the start is deferred, and onCreateOptionsMenu calls this again
		// once the item exists.
		if (this.refreshMenuItem != null) {
			// The action view replaces the refresh icon with the refresh_progress layout until
			// stopRefreshSpinner clears it.
			this.refreshMenuItem.setActionView(R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		}else {
			this.startProgressWhenReady = true;
		}
	}
	/**
	 * Also cancels a deferred start, so a later menu creation does not show the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}
	/**
	 * Rebuilds the playback controls from the service. It is called on start, on connection, after
	 * each Playing broadcast, after playlist loads and after playTrack.
	 */
	private void updatePlaybackUi(){
		// The seek bar is looked up again on each call, since onStop may have dropped the cached
		// one.
		this.seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(this.seekBar!=null){
			// The seek bar is enabled only while the service plays this activity's playlist;
			// otherwise the whole control area is reset to no_track.
			if(this.audioService != null && isPlayingPlaylist()){
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()){
					// The bar's maximum is the track duration, so seek positions and bar progress
					// share one unit.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is overwritten only when no title is set yet or it shows no_track,
					// so a status message stays visible.
					if(this.trackTitleView==null || this.statusText==null || this.statusText.equals(
							this.getString(R.string.no_track))){
						this.setTrackTitle(this.audioService.getTitle());
					}
					int seekPosition = this.audioService.getPosition();
					String positionStr;
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						positionStr= TimeFormatter.format(seekPosition);
					}else{
						this.seekBar.setProgress(0);
						positionStr="0:00";
					}
					this.setCurrentTimeText(positionStr);
					int duration=this.audioService.getDuration();
					this.setTotalTimeText(duration!=-1 ? TimeFormatter.format(duration) : "0:00");
					if(this.audioService.isPlaying()){
						// Starts the progressUpdater loop, which reschedules itself while the
						// service plays.
						this.seekBar.postDelayed(progressUpdater,1000L);
					}
				}else{
					this.seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. Only user drags seek, because programmatic
				// setProgress calls arrive with fromUser false.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService!=null){
							if(isPlayingPlaylist()){
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar){}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar){}
				});
				// The buttons follow isPlaying, and updatePlayPauseButtons also checks that the
				// playing list is this one.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// This point is reached when the service is missing or plays another list: the
			// controls are disabled and reset, blinking stops and the list is redrawn.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * The blinker drives the current-time toggle defined in the blinker field.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}
	private void stopBlinking()
	{
		// The label is forced visible after stopping, so a blink that ended on its hidden phase
		// does not leave it hidden.
		if((this.blinker != null) && (this.currentTimeView != null)){
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void updatePlayPauseButtons(boolean playing){
		// Pause is shown only when playing and the service is on this playlist; 8 is GONE and 0 is
		// VISIBLE.
		boolean playingPlaylist=playing && this.isPlayingPlaylist();
		if(this.playButton==null){
			this.playButton=(ImageButton)this.findViewById(R.id.play);
		}
		if(this.playButton!=null){
			if(playingPlaylist){
				this.playButton.setVisibility(8);
			}else{
				this.playButton.setVisibility(0);
			}
		}
		if(this.pauseButton==null){
			this.pauseButton=(ImageButton)this.findViewById(R.id.pause);
		}
		if(this.pauseButton!=null){
			if(playingPlaylist){
				this.pauseButton.setVisibility(0);
			}else{
				this.pauseButton.setVisibility(8);
			}
		}
	}
	private boolean isPlayingPlaylist()
	{
		// True only when the service's playlist matches the local one; a null playlist on either
		// side gives false.
		return this.audioService!=null && this.playlist!=null && this.playlist.matches(this.audioService.getPlaylist());
	}
	/**
	 * Sets up the views and listeners, restores the saved state and reads the launch intent; it
	 * then either asks the manager for the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// This is needed before onStart, which registers the receivers with this manager.
		this.broadcastManager=LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio498060_activity_title);
		// The music controls layout is inflated into the stub, and the stub is hidden if inflation
		// returns nothing.
		ViewStub musicControlStub=(ViewStub)this.findViewById(R.id.music_controls);
		if(musicControlStub!=null){
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up.
			musicControlStub.setInflatedId(-1);
			if(musicControlStub.inflate()==null){
				musicControlStub.setVisibility(8);
			}
		}
		// The control buttons are wired before any service connects; every click goes to onClick,
		// which checks for a service itself.
		if(this.playButton==null){
			this.playButton=(ImageButton)findViewById(R.id.play);
		}
		if(this.playButton!=null){
			this.playButton.setOnClickListener(this);
		}
		if(this.pauseButton==null){
			this.pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(this.pauseButton!=null){
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton=(ImageButton)this.findViewById(R.id.prev);
		if(prevButton!=null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton=(ImageButton)this.findViewById(R.id.next);
		if(nextButton!=null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicatorButton=(ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIndicatorButton!=null)
			shuffleIndicatorButton.setOnClickListener(this);
		ImageButton repeatIndicatorButton=(ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatIndicatorButton!=null){
			repeatIndicatorButton.setOnClickListener(this);
		}
		this.recyclerView=(RecyclerView)this.findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip a full layout request when only the adapter
		// contents change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager=new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Resolved only once; an already set value is kept.
		if(this.appNameRes==-1){
			this.appNameRes=AppResources.getAppNameRes(this);
		}
		boolean recreated;
		if(savedInstanceState!=null){
			// recreated is true when the info dialog was showing or a track info fetch was still
			// pending.
			recreated=savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingInfoDialog=recreated;
			// The key must stay identical to the one written in onSaveInstanceState.
			this.lastBadHtml=savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrackInfoItem!=null){
				recreated=true;
			}
			this.infoTitle=savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist=savedInstanceState.getString("TrackInfoArtist");
			this.infoGenre=savedInstanceState.getString("TrackInfoGenre");
			this.infoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription=savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			// The saved title is shown at once, so the control area keeps its text before the
			// service connects.
			this.statusText=savedInstanceState.getString("StatusText");
			if(this.statusText!=null){
				this.setTrackTitle(this.statusText);
			}
			// The three menu flags are restored, so the refresh item and a pending spinner survive
			// recreation.
			this.startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}else{
			recreated=false;
		}
		Intent intent=this.getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not repeat the
		// auto-play request.
		if(intent!=null && savedInstanceState==null){
			this.autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		this.autoPlayPending=false;
		// The manager is asked only when it is not already loading or expanding; while it is busy,
		// onCreate only restores the flags and the spinner.
		if(!Audio498060_PlaylistManager.isLoadingOrExpanding(this)){
			this.playlistExpandable=Playlist.isExpandable(
					this,R.array.Audio498060_track_types,R.array.Audio498060_track_files);
			if(playlistExpandable){
				this.needRefreshAction=true;
				// 86,400,000 ms is 24 hours, used as the maximum age on a fresh start; 0 is passed
				// when the activity is recreated or the info dialog is showing.
				this.loadPlaylist(!this.showingInfoDialog && !recreated ? 86400000L : 0L);
			}else{
				// A playlist that cannot be expanded is built in place from the resource arrays,
				// using the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id, so both ways of building the list produce the
				// same playlist id.
				expander.id = "Audio498060"+"/"+"playlist_934271_787860_498060";
				Playlist.PlaylistExpander tracks=expander.withTracks(this,R.array.Audio498060_track_files,
						R.array.Audio498060_track_titles,R.array.Audio498060_track_descriptions,
						R.array.Audio498060_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.playlistMode = this.getShuffleMode();
				tracks.repeatMode = this.getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				// build() creates the playlist directly, and refreshPlaylistView attaches it to
				// the list.
				this.playlist=tracks.build();
				this.refreshPlaylistView();
			}
		}else{
			// Only a fresh start recomputes the flags, since a recreated activity has already
			// restored them.
			if(savedInstanceState==null){
				// Both flags get the same value, since only an expandable playlist needs the
				// refresh item.
				this.needRefreshAction=this.playlistExpandable=Playlist.isExpandable(
						this, R.array.Audio498060_track_types, R.array.Audio498060_track_files);
			}
			// A still-running expansion shows the spinner, which PLAYLIST_EXPANDED or ERROR stops.
			if(Audio498060_PlaylistManager.isExpanding(this)){
				this.startRefreshSpinner();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this,(LinearLayout)this.findViewById(R.id.contentAdLayout));
		// "window" is the window service name; the current display rotation is recorded.
		Display defaultDisplay=((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(defaultDisplay!=null){
			this.displayRotation=defaultDisplay.getRotation();
		}
		// -1 takes the control color from the toolbar theme; onToolbarSwatchReady applies the
		// colors again once a swatch arrives.
		this.applyThemeColors(-1);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position, playback state and current track are stored on every pause.
		this.savePlaybackState();
		// Clears the flag that onRetainCustomNonConfigurationInstance set.
		this.configChanging=false;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: an expanded one is expanded again, and a saved
		// one is reloaded with a 24-hour age limit.
		if(this.playlistExpandable){
			AdManager.refresh();
			// The PlaylistStatus read from the manager picks the path; any other status leaves the
			// list as it is.
			PlaylistStatus status=Audio498060_PlaylistManager.readStatus(this);
			if(status==PlaylistStatus.EXPANDED){
				this.expandPlaylist();
				return;
			}
			if(status==PlaylistStatus.SAVED){
				this.loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on each start.
		this.playerType=PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while the first is still pending.
		if(!this.serviceBound&& !this.serviceBinding){
			this.serviceBinding=true;
			Intent audioIntent=new Intent("com.Tortera.rhoma.audio.action.START",null,this,AudioService.class);
			audioIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE",0);
			// Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
			// running; the action and extra travel with the bind intent.
			this.bindService(audioIntent,this.audioConnection,1);
		}
		// The cache service is bound on every start, and cacheConnection starts a cache sync once
		// it connects.
		this.bindService(new Intent(this,AudioCacheService.class),this.cacheConnection,1);
		// Receivers are registered once per start and unregistered in onStop, so each registration
		// has a matching removal.
		if(this.audioServiceReceiver==null){
			IntentFilter stateFilter=new IntentFilter("com.Tortera.rhoma.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.Tortera.rhoma.broadcast.POSITION_CHANGED");// Seek position.
			stateFilter.addAction("com.Tortera.rhoma.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.Tortera.rhoma.broadcast.ERROR");
			// An IntentFilter matches only if every category of the incoming intent is in the
			// filter, so the DEFAULT category is added to each filter here.
			stateFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver=new AudioServiceReceiver();
			if(this.audioServiceReceiver!=null){
				this.broadcastManager.registerReceiver(this.audioServiceReceiver,stateFilter);
			}
		}
		if(this.ringtoneReceiver==null){
			// Results from SetRingtoneService arrive through this filter.
			IntentFilter ringtoneFilter = new IntentFilter("com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Tortera.rhoma.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver=new SetRingtoneReceiver();
			if(this.ringtoneReceiver!=null){
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,ringtoneFilter);
			}
		}
		if(this.playlistReceiver==null){
			// These actions carry the playlist manager's results for this activity's playlist.
			IntentFilter playlistFilter=new IntentFilter("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver=new PlaylistManagerReceiver();
			if(this.playlistReceiver!=null){
				this.broadcastManager.registerReceiver(this.playlistReceiver,playlistFilter);
			}
		}
		// Refreshes the controls with whatever service reference is already known;
		// onServiceConnected refreshes them again when the bind completes.
		this.updatePlaybackUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// A save already in progress is not requested again.
		if(this.playlistExpandable && !Audio498060_PlaylistManager.isSavingOrExpanding(this)){
			this.savePlaylist();
		}
		// The cache task is cancelled before the cache service is unbound, because its loop reads
		// cacheService.
		if(this.cacheTask!=null){
			this.cacheTask.cancel(true);
			this.cacheTask=null;
		}
		if(this.cacheServiceBound){
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound=false;
		}
		// Unbinding also covers a bind still in progress, since bindService was already called for
		// it.
		if(this.serviceBound||this.serviceBinding){
			this.unbindService(this.audioConnection);
			this.serviceBound=false;
			this.serviceBinding=false;
		}
		if(this.audioServiceReceiver!=null){
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver=null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver=null;
		}
		if(this.playlistReceiver!=null){
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver=null;
		}
		// These views are found again on the next use, since updatePlaybackUi and the setters look
		// them up when null.
		this.trackTitleView=null;
		this.seekBar=null;
		// The spinner and any deferred start are cleared when the screen stops.
		this.stopRefreshSpinner();
	}
	@Override
	protected void onDestroy()
	{
		// A running track-info fetch is cancelled with interruption, and the service reference is
		// dropped.
		if(this.trackInfoTask!=null){
			this.trackInfoTask.cancel(true);
			this.trackInfoTask=null;
		}
		this.pendingTrackInfoItem=null;
		this.audioService=null;
		super.onDestroy();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the type values used by requestStoragePermissionAndSet; any
		// other code belongs to the base class.
		switch(requestCode){
			case 1:
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					// Example: choosing the alarm for track 5 gives request code 3, and this
					// switch then calls setRingtone(5, TYPE_ALARM).
					this.setRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					this.setRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					this.setRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		// The pending request is cleared after every outcome, denial included.
		this.pendingRequestType = -1;
		this.pendingRequestTrack = -1;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used to open the write-settings screen. If the user granted the
		// permission there, the request continues with the storage permission step; otherwise it
		// is dropped.
		if(requestCode==50){
			// canWriteSettings is checked again, because the user may have left the settings
			// screen without granting.
			if(this.canWriteSettings()){
				if(this.pendingRequestType!=-1 && this.pendingRequestTrack!=-1){
					// The stored type and track are passed on, and requestStoragePermissionAndSet
					// stores them again before asking.
					this.requestStoragePermissionAndSet(this.pendingRequestType, this.pendingRequestTrack);
				}
			}else{
				this.pendingRequestType = -1;
				this.pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	@Override
	public void onClick(View v){
		if(v!=null){
			int id=v.getId();
			if(id==R.id.play){
				if(this.audioService != null){
					// The local playlist is handed over first, so the intent's track index refers
					// to this list.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
					// The service starts at the playlist's current index, or at 0 when there is no
					// playlist.
					playIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX",this.playlist!=null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE",0);
					this.startService(playIntent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			}else if(id==R.id.pause){
				if(this.audioService!=null){
					this.startService(new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass()));
				}
			}else if(id==R.id.stop){
				if(this.audioService!=null){
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}else if(id==R.id.prev){
				// While the service plays this list, prev and next go to the service; otherwise
				// only the local cursor moves and the list is redrawn.
				if(this.isPlayingPlaylist()){
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}else if(this.playlist!=null){
					// Redrawing the rows shows the moved cursor.
					this.playlist.previous();
					RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}else if(id==R.id.next){
				if(this.isPlayingPlaylist()){
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}else if(this.playlist!=null){
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}else if(id==R.id.indicator_shuffle){
				// Shuffle toggles between the two modes, while repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				if(this.getShuffleMode()==Playlist.PlaylistMode.SEQUENTIAL){
					this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE,this.getString(R.string.audio_shuffle_is_on));
				}else{
					this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,this.getString(R.string.audio_shuffle_is_off));
				}
			}else if(id==R.id.indicator_repeat){
				// Example: from ONE_TRACK, a tap stores ALL_TRACKS and shows the
				// repeating_all_songs toast.
				switch(this.getRepeatMode()){
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public final void onItemClick(int index){
		// Negative indexes are not tracks and are ignored.
		if(index<0){
			return;
		}
		this.playTrack(index);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}
	/**
	 * Moves the cursor, hands the playlist to the service and starts the track; if the service is
	 * not bound yet, it binds with the play intent itself.
	 */
	private void playTrack(int index){
		if(this.playlist!=null){
			// The playlist cursor moves even when no service is available, so the list still shows
			// the selection.
			this.playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so index must be an adapter position; without an
		// adapter or a service, only the cursor moves.
		AudioListAdapter adapter=(AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem item=(adapter!=null)?adapter.getItem(index):null;
		if(item!=null && this.audioService!=null){
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent playIntent=new Intent(this.audioService.getPlayAction(),null,this,this.audioService.getClass());
			playIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX",index);
			this.startService(playIntent);
			// Clearing trackTitleView makes updatePlaybackUi take the service's title for the new
			// track, because it overwrites the title only when the view is null or shows no_track.
			this.trackTitleView=null;
			// When not yet bound, the play intent itself is used to bind, and the UI refresh
			// happens in onServiceConnected instead of here.
			if(!this.serviceBound){
				this.serviceBinding=true;
				this.bindService(playIntent,this.audioConnection,1);
				return;
			}
			this.updatePlaybackUi();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the list menu, then removes the share and refresh items this screen does not
		// use.
		MenuInflater menuInflater=this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu,menu);
		if(this.shareActionVisible){
			MenuItem shareMenuItem=menu.findItem(R.id.share);
			if(shareMenuItem!=null){
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
				shareMenuItem.setShowAsAction(2);
				if(shareMenuItem!=null){
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists, and it starts a spinner that was
		// requested before the menu existed.
		if(this.needRefreshAction){
			// Kept so startRefreshSpinner and stopRefreshSpinner can change its action view later.
			this.refreshMenuItem=menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady){
				this.startRefreshSpinner();
			}
		}else{
			this.refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the entries of the shuffle and repeat submenus that match the stored modes each
		// time the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// OFF, and any mode not listed below, checks repeat_mode_off.
				int checkedId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before the manager rebuilds the
				// list.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat entries act only with a playlist; without one, the item passes to the
				// base class.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareText = "";
				// The service's title and public uri come first; without a service track, the
				// playlist's current item is used.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getTitle();
					// A title equal to no_track is left out, so the share text never contains that
					// placeholder.
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				// Empty share text falls back to listening_to with the app name.
				String nowPlayingText = shareText.length() == 0
						? this.getString(R.string.listening_to, AppResources.getAppName(this, this.appNameRes)) : shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false for both shuffle entries, so after the mode change the item also
			// reaches the base class.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry's item id is the track index and its group id names the action, which
		// onContextItemSelected decodes; an invalid index adds nothing.
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem item = this.playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is offered only when the item exists.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only with a phone radio, matching the check in setRingtone.
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index, set in onCreateItemContextMenu, and the group id
		// selects the action; -1 is not a track and goes to the base class.
		int itemIndex = item.getItemId();
		if(itemIndex==-1){
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		// Groups 6, 1, 2, 3 and 4 are the ones added by onCreateItemContextMenu; groups 11 to 19 act
		// on downloads and playback.
		switch(item.getGroupId()){
			case 6:
				if(this.playlist!=null){
					audioItem=this.playlist.getItem(itemIndex);
					if(audioItem!=null){
						audioItem.type.isLiveStream();
						this.pendingTrackInfoItem=audioItem;
						// showDialog(3) makes onPrepareDialog start the fetch for
						// pendingTrackInfoItem.
						this.showDialog(3);
					}
				}
				break;
			case 1:
				if(ringtoneMenuEnabled){
					// Ringtone entries pass two gates in turn, WRITE_SETTINGS and then
					// WRITE_EXTERNAL_STORAGE, before setRingtone runs.
					if(this.canWriteSettings()){
						this.requestStoragePermissionAndSet(1,itemIndex);
					}else{
						this.requestWriteSettingsPermission(1,itemIndex);
					}
					return true;
				}
				break;
			case 2:
				if(notificationMenuEnabled){
					if(this.canWriteSettings()){
						this.requestStoragePermissionAndSet(2,itemIndex);
					}else{
						this.requestWriteSettingsPermission(2,itemIndex);
					}
					return true;
				}
				break;
			case 3:
				if(alarmMenuEnabled){
					if(this.canWriteSettings()){
						this.requestStoragePermissionAndSet(3,itemIndex);
					}else{
						this.requestWriteSettingsPermission(3,itemIndex);
					}
					return true;
				}
				break;
			case 4:
				if(shareMenuEnabled){
					Intent action=null;
					if(this.playlist!=null){
						audioItem=this.playlist.getItem(itemIndex);
						if(audioItem!=null){
							// The share text for one item is built as for the toolbar share, with
							// the app name as the fallback.
							String nowPlayingText=this.buildNowPlayingText(audioItem);
							if(nowPlayingText.length()==0){
								nowPlayingText=this.getString(R.string.listening_to,AppResources.getAppName(this,this.appNameRes));
							}
							action=new Intent("android.intent.action.SEND");
							action.setType("text/plain");
							action.putExtra("android.intent.extra.TEXT",nowPlayingText);
						}else{
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if(action!=null){
						this.startActivity(action);
						return true;
					}
				}
				break;
			// Group 11 downloads a cacheable, non-live item and then starts it through a
			// PendingIntent that carries the track index, playlist id and a playlist-load intent.
			case 11:
				if(this.playlist!=null){
					audioItem=this.playlist.getItem(itemIndex);
					if(audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream()){
						// A fresh request code per call matters because PendingIntent ignores
						// extras when matching, so with flags 0 an earlier play intent and its old
						// TRACK_INDEX would otherwise be reused.
						int requestCode=IdGenerator.next();
						Playlist currentPlaylist=this.playlist;
						String audioTitle=audioItem.title;
						Intent playIntent=new Intent("com.Tortera.rhoma.audio.action.PLAY",null,this,AudioService.class);
						playIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX",itemIndex);
						playIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE",0);
						if(currentPlaylist!=null){
							playIntent.putExtra("com.Tortera.rhoma.extra.PLAYLIST_ID",currentPlaylist.id);
						}
						playIntent.putExtra("com.Tortera.rhoma.extra.PLAYLIST_MANAGER_PREFIX",Audio498060_PlaylistManager.getPrefix());
						if(audioTitle!=null && !audioTitle.isEmpty()) {
							playIntent.putExtra("com.Tortera.rhoma.extra.TITLE", audioTitle);
						}
						Intent playlistLoadIntent=Audio498060_PlaylistManager.createLoadIntent(this, "Audio498060_playlist.json");
						// The playlist-load PendingIntent gets its own request code from
						// IdGenerator.
						playIntent.putExtra("com.Tortera.rhoma.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,IdGenerator.next(),playlistLoadIntent,0));
						// AudioCacheService fires this intent once the download is ready.
						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(playPending!=null){
							if(this.cacheService!=null){
								this.cacheService.startDownload(audioItem.uri,false,true,playPending);
							}else{
								// Without a bound cache service, the same download and autoplay
								// request goes to AudioCacheService as an intent.
								Intent cacheIntent=new Intent("com.Tortera.rhoma.AudioCache.action.DOWNLOAD",null,this.getApplicationContext(),AudioCacheService.class);
								cacheIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI",audioItem.uri);
								cacheIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY",true);
								cacheIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY_INTENT",playPending);
								this.startService(cacheIntent);
							}
							getAnalyticsEvent();
							this.getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if(this.playlist!=null){
					audioItem=this.playlist.getItem(itemIndex);
					if(audioItem!=null && audioItem.isCacheable() && !audioItem.type.isLiveStream()){
						// A bound service downloads directly; otherwise a DOWNLOAD intent with
						// AUTOPLAY false asks for the same download.
						if(this.cacheService!=null){
							this.cacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent audioIntent=new Intent("com.Tortera.rhoma.AudioCache.action.DOWNLOAD",null,this.getApplicationContext(),AudioCacheService.class);
						audioIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI",audioItem.uri);
						audioIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY",false);
						this.startService(audioIntent);
						return true;
					}
				}
				break;
			case 13:
				if(this.playlist!=null&&this.cacheService!=null){
					audioItem=this.playlist.getItem(itemIndex);
					if(audioItem!=null){
						// Cancelling needs the bound cache service; without it nothing is done.
						this.cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start the track through playTrack.
				this.playTrack(itemIndex);
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause (16) and stop (17) act only when the service is on this playlist at this
				// very index.
				if(this.audioService!=null && this.playlist!=null
						&& this.playlist.matches(this.audioService.getPlaylist())&&this.playlist.isCurrentIndex(itemIndex)){
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if(this.audioService!=null && this.playlist!=null
						&& this.playlist.matches(this.audioService.getPlaylist())&&this.playlist.isCurrentIndex(itemIndex)){
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getStopAction(),null,this,this.audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Group 18 rewinds the playing item to 0 and clears its stored progress; a track
				// that is not playing only has its stored progress cleared, which requires the
				// cache service.
				if(this.audioService!=null&&this.playlist!=null){
					boolean reset=false;
					if(this.playlist.matches(this.audioService.getPlaylist())&&this.playlist.isCurrentIndex(itemIndex)){
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if(this.cacheService!=null){
							// Stored progress is keyed by the item's uri.
							this.cacheService.updateProgress(this.playlist.getUri(itemIndex),0);
						}
						reset=true;
					}else if(this.cacheService!=null){
						this.cacheService.updateProgress(this.playlist.getUri(itemIndex),0);
						reset=true;
					}
					if(reset){
						RecyclerView.Adapter adapter=this.recyclerView.getAdapter();
						if(adapter!=null){
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if(this.playlist!=null){
					audioItem=this.playlist.getItem(itemIndex);
					if(audioItem!=null){
						if(this.cacheService!=null){
							// Deleting goes through the bound service when there is one, and
							// otherwise through a DELETE intent.
							this.cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent cacheIntent=new Intent("com.Tortera.rhoma.AudioCache.action.DELETE",null,this.getApplicationContext(),AudioCacheService.class);
						cacheIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI",audioItem.uri);
						this.startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true here, even when its conditions failed and nothing was
		// done.
		return true;
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the fetch progress. Both are managed dialogs,
		// created once here and refilled in onPrepareDialog on each showDialog.
		switch(id){
			case 2:
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its rows
				// and its scroll view.
				this.trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing by button or by cancel clears showingInfoDialog, so a
								// recreated activity does not reopen the dialog.
								showingInfoDialog = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingInfoDialog = false;
							}
						}).create();
			case 3:
				ProgressDialog trackInfoProgress=new ProgressDialog(this);
				trackInfoProgress.setMessage(this.getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				// Cancel runs on back or outside touch, because dialog 3 is given no buttons.
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Cancelling aborts the fetch only while a task is running;
								// otherwise the dialog just closes.
								if(trackInfoTask!=null){
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									// Removing the dialog means the next showDialog(3) creates a
									// new one and runs onPrepareDialog again.
									removeDialog(3);
								}
							}
						});
				return trackInfoProgress;
			default:
				return super.onCreateDialog(id);
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		// onPrepareDialog runs for every showDialog, so fields changed since the last display are
		// picked up.
		super.onPrepareDialog(id,dialog);
		if(id==2){
			// Rows are filled only while the dialog is meant to be showing and its view has been
			// inflated.
			if(!this.showingInfoDialog || this.trackInfoView==null){
				return;
			}
			// An empty title falls back to track_has_no_title instead of hiding the row.
			TextView titleText=(TextView)this.trackInfoView.findViewById(R.id.title_text);
			if(titleText!=null){
				titleText.setText((this.infoTitle!=null && this.infoTitle.length()>0)?
						this.infoTitle:this.getString(R.string.track_has_no_title));
			}
			// Each optional row has a heading, a line and a text view. They are shown together
			// with 0 (VISIBLE) when the value is non-empty and hidden together with 8 (GONE)
			// otherwise, and the three locals are reused for every row.
			View view=this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine=this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText=(TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if(this.infoArtist!=null && this.infoArtist.length()>0){
				if(view!=null){
					view.setVisibility(0);
				}
				if(artistLine!=null){
					artistLine.setVisibility(0);
				}
				if(artistText!=null){
					artistText.setText(this.infoArtist);
					artistText.setVisibility(0);
				}
			}else{
				if(view!=null){
					view.setVisibility(8);
				}
				if(artistLine!=null){
					artistLine.setVisibility(8);
				}
				if(artistText!=null){
					artistText.setVisibility(8);
				}
			}
			// The album row follows the same pattern.
			view=this.trackInfoView.findViewById(R.id.album_heading);
			artistLine=this.trackInfoView.findViewById(R.id.album_line);
			artistText=(TextView)this.trackInfoView.findViewById(R.id.album_text);
			if(this.infoAlbum!=null && this.infoAlbum.length()>0){
				if(view!=null){
					view.setVisibility(0);
				}
				if(artistLine!=null){
					artistLine.setVisibility(0);
				}
				if(artistText!=null){
					artistText.setText(this.infoAlbum);
					artistText.setVisibility(0);
				}
			}else{
				if(view!=null){
					view.setVisibility(8);
				}
				if(artistLine!=null){
					artistLine.setVisibility(8);
				}
				if(artistText!=null){
					artistText.setVisibility(8);
				}
			}
			// Nothing sets a year on this screen, so its row is hidden as an empty row is.
			view=this.trackInfoView.findViewById(R.id.year_heading);
			artistLine=this.trackInfoView.findViewById(R.id.year_line);
			artistText=(TextView)this.trackInfoView.findViewById(R.id.year_text);
			if(view!=null){
				view.setVisibility(8);
			}
			if(artistLine!=null){
				artistLine.setVisibility(8);
			}
			if(artistText!=null){
				artistText.setVisibility(8);
			}
			// The genre row follows the same pattern.
			view=this.trackInfoView.findViewById(R.id.genre_heading);
			artistLine=this.trackInfoView.findViewById(R.id.genre_line);
			artistText=(TextView)this.trackInfoView.findViewById(R.id.genre_text);
			if(this.infoGenre!=null && this.infoGenre.length()>0){
				if(view!=null){
					view.setVisibility(0);
				}
				if(artistLine!=null){
					artistLine.setVisibility(0);
				}
				if(artistText!=null){
					artistText.setText(this.infoGenre);
					artistText.setVisibility(0);
				}
			}else{
				if(view!=null){
					view.setVisibility(8);
				}
				if(artistLine!=null){
					artistLine.setVisibility(8);
				}
				if(artistText!=null){
					artistText.setVisibility(8);
				}
			}
			// The Shoutcast row holds the multi-line status block built by setTrackInfo.
			view=this.trackInfoView.findViewById(R.id.shoutcast_heading);
			artistLine=this.trackInfoView.findViewById(R.id.shoutcast_line);
			artistText=(TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.infoShoutcast!=null && this.infoShoutcast.length()>0){
				if(view!=null){
					view.setVisibility(0);
				}
				if(artistLine!=null){
					artistLine.setVisibility(0);
				}
				if(artistText!=null){
					artistText.setText(this.infoShoutcast);
					artistText.setVisibility(0);
				}
			}else{
				if(view!=null){
					view.setVisibility(8);
				}
				if(artistLine!=null){
					artistLine.setVisibility(8);
				}
				if(artistText!=null){
					artistText.setVisibility(8);
				}
			}
			// Only the description row restores the scroll offset; without a description the view
			// is not scrolled.
			view=this.trackInfoView.findViewById(R.id.description_heading);
			artistLine=this.trackInfoView.findViewById(R.id.description_line);
			artistText=(TextView)this.trackInfoView.findViewById(R.id.description_text);
			if(this.infoDescription!=null && this.infoDescription.length()>0){
				if(view!=null){
					view.setVisibility(0);
				}
				if(artistLine!=null){
					artistLine.setVisibility(0);
				}
				if(artistText!=null){
					artistText.setText(this.infoDescription);
					artistText.setVisibility(0);
					// The scroll is posted so it runs after the description text has been laid
					// out.
					final ScrollView scrollView=(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if(scrollView!=null){
						scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, Audio498060.this.trackInfoScrollY);
									}
								});
					}
				}
			}else{
				if(view!=null){
					view.setVisibility(8);
				}
				if(artistLine!=null){
					artistLine.setVisibility(8);
				}
				if(artistText!=null){
					artistText.setVisibility(8);
				}
			}
		}else if(id==3){
			// Dialog 3 starts the fetch: live items use MetadataFetchTask, local assets
			// AssetDescriptorLoaderTask, and all others StreamMetadataTask.
			AudioItem pendingItem=this.pendingTrackInfoItem;
			if(pendingItem!=null){
				if(pendingItem.type.isLiveStream()){
					// A live uri equal to lastBadHtml skips the network fetch and shows the dialog
					// with empty metadata.
					if(this.isDifferentFromLastBadHtml(pendingItem.uri)){
						this.pendingTrackInfoItem=pendingItem;
						// Live items get Audio498060_MetadataCallback.
						MetadataFetchTask trackInfoFetchTask=new MetadataFetchTask(new Audio498060_MetadataCallback(this,pendingItem));
						this.trackInfoTask=trackInfoFetchTask;
						trackInfoFetchTask.execute(new String[]{pendingItem.uri});
						return;
					}
					showTrackInfo(this, pendingItem, TrackMetadata.empty());
					return;
				}
				this.pendingTrackInfoItem=pendingItem;
				// Non-live items use Audio498060_TrackInfoCallback with this item, for both the
				// asset task and the stream task.
				Audio498060_TrackInfoCallback callback=new Audio498060_TrackInfoCallback(this,pendingItem);
				if(pendingItem.isAsset()){
					AssetDescriptorLoaderTask loadTask=new AssetDescriptorLoaderTask(callback);
					this.trackInfoTask=loadTask;
					try{
						String assetUri=pendingItem.uri;
						String playlistFolder=this.playlist.folder;
						// The asset path is prefixed with the playlist folder when one is set, for
						// example folder "music" and uri "a.mp3" give "music/a.mp3".
						String assetPath=playlistFolder!=null && !"".equals(playlistFolder) ? playlistFolder+"/"+assetUri : assetUri;
						// AssetManager.openFd throws IOException when the asset is missing or
						// cannot be opened as a file descriptor, which the catch below handles.
						loadTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
					}catch(IOException e){
						// When the asset cannot be opened, fetch state is cleared before the
						// failure is reported on the main thread.
						e.printStackTrace();
						this.trackInfoTask=null;
						this.pendingTrackInfoItem=null;
						if(this.handler!=null){
							this.handler.post(new Audio498060_BasicInfoRunnable(this, pendingItem));
						}
					}
					return;
				}
				StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
				this.trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{pendingItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so only the missing-info runnable is
			// posted.
			if(this.handler!=null){
				this.handler.post(new Audio498060_InfoFailureRunnable(this));
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		// The keys match those read in onCreate; the pending item is written only when present, so
		// a missing key reads back as null.
		super.onSaveInstanceState(outState);
		if(this.pendingTrackInfoItem!=null){
			outState.putParcelable("GettingTrackInfo",this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html",this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",this.showingInfoDialog);
		// The scroll offset is saved only while the dialog is visible; otherwise onCreate restores
		// the default 0.
		if(this.showingInfoDialog&&this.trackInfoView!=null){
			View scrollView=this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null){
				this.trackInfoScrollY=scrollView.getScrollY();
				// The offset taken from the view replaces any older stored value.
				outState.putInt("TrackInfoScrollY",this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",this.infoTitle);
		outState.putString("TrackInfoAlbum",this.infoAlbum);
		outState.putString("TrackInfoArtist",this.infoArtist);
		outState.putString("TrackInfoGenre",this.infoGenre);
		outState.putString("TrackInfoShoutcast",this.infoShoutcast);
		outState.putString("TrackInfoDescription",this.infoDescription);
		// Menu and title state are saved so onCreate can rebuild the toolbar items and the title
		// text.
		outState.putBoolean("StartProgressWhenActionReady",this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",this.playlistExpandable);
		outState.putString("StatusText",this.statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// configChanging stays true from here until the next onPause.
		this.configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded again into the same layout as in onCreate.
		AdManager.loadContentAd(this,(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	/**
	 * Stores the list scroll and playback state in getPreferences(0), the activity's private
	 * preferences; refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState(){
		if(this.layoutManager!=null){
			// -1 means no row is fully visible, in which case 0 is saved instead.
			int listIndex=this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex==-1){
				listIndex=0;
			}
			SharedPreferences prefs=this.getPreferences(0);
			if(prefs!=null){
				SharedPreferences.Editor editor=prefs.edit();
				if(editor!=null){
					editor.putInt("listIndex",listIndex);
					if(this.playlist!=null){
						// The playback state is saved by its enum name, with the current index
						// beside it.
						editor.putString("playerState",this.playlist.playbackState.name());
						editor.putInt("currentTrack",this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	/**
	 * Repeat and shuffle live in this named file, separate from getPreferences(0), which holds
	 * scroll and track state.
	 */
	private SharedPreferences getAppPreferences(){
		// Mode 0 is MODE_PRIVATE.
		return this.getSharedPreferences("com.Tortera.rhoma.AudioActivity",0);
	}
	/**
	 * Asks Audio498060_PlaylistManager to load the stored playlist file, passing the maximum age
	 * in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts for it.
	 */
	private void loadPlaylist(long ageLimit){
		Intent intent=new Intent("com.Tortera.rhoma.Audio498060"+".PlaylistManager"+".action.LOAD",null,this,Audio498060_PlaylistManager.class);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME","Audio498060_playlist.json");
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS",ageLimit);
		this.startService(intent);
	}
	private void savePlaylist()
	{
		Intent intent=new Intent("com.Tortera.rhoma.Audio498060"+".PlaylistManager"+".action.SAVE",null,this,Audio498060_PlaylistManager.class);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME","Audio498060_playlist.json");
		// The playlist itself reaches the manager through setCurrentPlaylist, because the intent
		// carries only the file name.
		Audio498060_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	private void expandPlaylist()
	{
		String action = "com.Tortera.rhoma."+"Audio498060"+".PlaylistManager"+ ".action.EXPAND";
		// This intent uses the application context, unlike loadPlaylist and savePlaylist.
		Intent intent = new Intent(action, null, this.getApplicationContext(), Audio498060_PlaylistManager.class);
		// The expander is built without tracks, carrying only the id, load mode, repeat and
		// shuffle modes and class name; the tracks come from the resource ids put in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio498060"+"/"+"playlist_934271_787860_498060";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playlistMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio498060_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID",R.array.Audio498060_track_files);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio498060_track_titles);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio498060_track_descriptions);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio498060_track_types);
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME","Audio498060_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same file.
		intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		this.startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING
		// status.
		this.startRefreshSpinner();
	}
	/**
	 * Replaces any running sync with a new CacheSyncTask. It is called after the cache service
	 * connects, on each playback state change and whenever the list view is refreshed.
	 */
	private void startCacheSync()
	{
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheSyncTask();
		// The activity must be set before execute, since doInBackground reads it.
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}
	/**
	 * Attaches the playlist to the list, restores its scroll position and handles a waiting
	 * auto-play request.
	 */
	private void refreshPlaylistView()
	{
		if (this.recyclerView == null) {
			return;
		}
		this.startCacheSync();
		if (this.recyclerView.getAdapter() == null) {
			// The activity serves as context, listener and callback for the adapter, and each row
			// uses audio_list_row_audio498060.
			this.recyclerView.setAdapter(new AudioListAdapter(this,
					this, this,
					this.playlist, R.layout.audio_list_row_audio498060));
		}else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			// Restores the scroll position saved by savePlaybackState, or row 0 when none was
			// saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// Auto-play fires only while the service is preparing, or paused on a different list,
			// so a track already paused in this list is not restarted. The request is cleared
			// either way; while audioService is still null both flags are kept for
			// onServiceConnected to handle.
			if (this.autoPlayTrack >= 0) {
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || this.audioService.isPaused() && !sameList) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || this.audioService.isPaused() && !sameList) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}
	/**
	 * The overrides below answer AndromoActivity's questions about navigation, window color,
	 * analytics and the toolbar for this screen.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The toolbar title and the analytics title both come from Audio498060_activity_title.
		return this.getString(R.string.Audio498060_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int defaultColorForOverlay)
	{
		// -1 means no swatch, so the controls keep their background and only the colors are
		// reapplied.
		if (swatch != -1) {
			// Stored so the controls keep the swatch color as their background.
			this.toolbarColor = swatch;
			LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// defaultColorForOverlay follows applyThemeColors' rule, where -1 means the toolbar theme
		// color.
		this.applyThemeColors(defaultColorForOverlay);
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected void setContentView()
	{
		// audio_main must supply the music_controls stub, the recycler and contentAdLayout that
		// onCreate looks up.
		this.setContentView(R.layout.audio_main);
	}
	/**
	 * Updates the controls from AudioService broadcasts. It is registered in onStart and removed
	 * in onStop, so it runs only while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist()) return;
			if ("com.Tortera.rhoma.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Tortera.rhoma.extra.STATE");
				intent.getIntExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and rewinds the bar to 0:00 before
					// any position arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop, a real track title is blanked, while the no_track text
						// stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// Playing refreshes all controls, which also restarts the progress loop
						// that ended at the pause.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Rows reflect the playback state, so the list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// A new sync follows each state change, so the cache marks track the player.
				startCacheSync();
			} else if ("com.Tortera.rhoma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.Tortera.rhoma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Tortera.rhoma.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track; non-empty text received while stopped, with a
				// real title on screen, blanks the title instead.
				if (text == null  || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.Tortera.rhoma.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Tortera.rhoma.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED produces no UI change; only ERROR puts its message in the title
				// slot.
				String message = intent.getStringExtra("com.Tortera.rhoma.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Tortera.rhoma.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	// Reconciles the cache service's item states with the playlist and the player.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio498060 activity;
		@Override
		protected final Object doInBackground(Object[] params){
			// Returns whether any cache status changed, so onPostExecute knows if the list must be
			// redrawn.
			boolean renderList=false;
			if(this.activity.playlist!=null && this.activity.cacheService!=null){
				// Connectivity is read once per run and applies to every item.
				boolean wifiAvailable = ConnectivityChecker.isWifiConnected();
				boolean mobileAvailable = ConnectivityChecker.isMobileConnected();
				if(this.activity.audioService!=null){
					boolean playingPlaylist=this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// Outside this playlist a placeholder item stands in, and every use of it
					// below is also guarded by playingPlaylist.
					AudioItem playingItem=playingPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
					int count=this.activity.playlist.size();
					// Cancellation is checked for every item, so cancel(true) from onStop ends the
					// loop after at most one more item.
					for(int itemIndex=0;itemIndex<count && !this.isCancelled();itemIndex++){
						AudioItem item=this.activity.playlist.getItem(itemIndex);
						if(item!=null) {
							String uri = item.uri;
							boolean itemPlaying=item.isSameAs(playingItem);
							// Items unknown to the cache service skip the cache rules, but they
							// can still get a play mark below.
							if(this.activity.cacheService.hasItem(uri)){
								CacheItem cacheItem=this.activity.cacheService.getCacheItem(uri);
								// Example: a saved item while Wi-Fi is off loses its saved flag,
								// and the list is redrawn.
								if(cacheItem.saved){
									// A saved flag survives only while Wi-Fi is connected and the
									// cached file still exists.
									if(!(wifiAvailable && this.activity.isCachedFilePresent(cacheItem.filePath))){
										this.activity.cacheService.setItemSaved(uri,false);
										renderList=true;
									}
								}else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED){
									// A finished download becomes saved under the same condition;
									// otherwise it drops back to NONE.
									if(wifiAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)){
										this.activity.cacheService.setItemSaved(uri,true);
									}else{
										this.activity.cacheService.setItemStatus(uri,CacheItem.CacheItemStatus.NONE);
									}
									renderList=true;
								}
								// The status comes from the object read above, before any
								// setItemStatus call in this iteration.
								CacheItem.CacheItemStatus itemStatus=cacheItem.status;
								// Queued downloads start only while a mobile connection is
								// reported, and never for non-cacheable or live items.
								if(mobileAvailable && itemStatus==CacheItem.CacheItemStatus.QUEUED){
									if(item.isCacheable() && !item.type.isLiveStream()){
										this.activity.cacheService.downloadFile(item.uri);
									}
								}else if((itemStatus==CacheItem.CacheItemStatus.PLAYING || itemStatus==CacheItem.CacheItemStatus.STREAMING)
										&& (!playingPlaylist || !itemPlaying)){
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is turned into STOPPED.
									this.activity.cacheService.setItemStatus(uri,CacheItem.CacheItemStatus.STOPPED);
									renderList=true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the player; a stopped player leaves its mark untouched.
							if(playingPlaylist && itemPlaying){
								if(this.activity.audioService.isPlaying()){
									if(this.activity.audioService.isStreaming()){
										this.activity.cacheService.setItemStatus(uri,CacheItem.CacheItemStatus.STREAMING);
									}else{
										this.activity.cacheService.setItemStatus(uri,CacheItem.CacheItemStatus.PLAYING);
									}
									renderList=true;
								}else if(this.activity.audioService.isPaused()){
									this.activity.cacheService.setItemStatus(uri,CacheItem.CacheItemStatus.PAUSED);
									renderList=true;
								}
							}
						}
					}
				} else {
					// Without a service only the saved and downloaded checks run, so no play mark
					// changes and no queued download starts.
					int count=this.activity.playlist.size();
					for(int itemIndex=0;itemIndex<count && !this.isCancelled();itemIndex++){
						AudioItem item=this.activity.playlist.getItem(itemIndex);
						if(item!=null) {
							String uri = item.uri;
							if(this.activity.cacheService.hasItem(uri)){
								CacheItem cacheItem=this.activity.cacheService.getCacheItem(uri);
								if(cacheItem.saved){
									if(wifiAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)){
										// Items that need no change skip renderList, so an
										// unchanged list is not redrawn.
										continue;
									}
									this.activity.cacheService.setItemSaved(uri,false);
								}else{
									if(cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED){
										continue;
									}
									if(wifiAvailable && this.activity.isCachedFilePresent(cacheItem.filePath)){
										this.activity.cacheService.setItemSaved(uri,true);
									}else{
										this.activity.cacheService.setItemStatus(uri,CacheItem.CacheItemStatus.NONE);
									}
								}
								renderList=true;
							}
						}
					}
				}
			}
			// The Boolean reaches onPostExecute on the main thread.
			return new Boolean(renderList);
		}
		@Override
		protected final void onPostExecute(Object result){
			Boolean renderList = (Boolean) result;
			// After cancellation the result is dropped; the adapter is redrawn only when some
			// status changed.
			if(!this.isCancelled() && renderList && this.activity.recyclerView!=null){
				RecyclerView.Adapter adapter=this.activity.recyclerView.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled(){
		}
	}
	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the local one and
	 * is synced with the service, a failed load starts an expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.PlaylistMode shuffleMode;
			Playlist newPlaylist;
			boolean playing;

			String action = intent.getAction();
			if ("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is decided before playlist is replaced, because it compares the
				// service's list with the old local one; moved below the swap it would compare
				// against the new list instead. A service that holds no playlist at all also
				// counts as playing this one.
				playing = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The list arrives through the manager's static current playlist, not in the
				// intent.
				newPlaylist = Audio498060_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat and shuffle modes were read from preferences before the swap, so
					// whatever modes the loaded playlist carried are replaced by the user's
					// current choice.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					// syncWithServicePlaylist already hands the list to a bound service; the
					// playing check below does so again and resets startIndex.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is handed back to the manager for saving once its index,
					// state and modes have been reconciled with the service.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After the swap, the controls and the blinking are refreshed against the new
					// list.
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As for PLAYLIST_LOADED, playing is judged against the list that is about to be
				// replaced.
				playing = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio498060_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// No save is requested here, because expandPlaylist already asks the manager
					// to save after expanding.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not the manager produced a playlist.
				stopRefreshSpinner();
			} else if (!"com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Tortera.rhoma.Audio498060.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts get here; PLAYLIST_SAVED needs no UI change. Enum.valueOf
				// throws IllegalArgumentException for a status name that is not in PlaylistStatus.
				String statusStr = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							// Only ERROR_EXPANDING stops the spinner; other error statuses change
							// nothing on screen.
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
