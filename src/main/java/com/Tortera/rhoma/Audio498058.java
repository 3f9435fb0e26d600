/*
 * Shows the tracks of one playlist and lets the user play them, download them and set them as
 * system sounds, while the playing and caching run in AudioService and AudioCacheService, which
 * the activity binds to between onStart and onStop. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio498058_PlaylistManager service. That service
 * hands the result back through its static current-playlist slot and a local broadcast caught by
 * PlaylistManagerReceiver. Player state reaches the screen through local broadcasts to
 * AudioServiceReceiver and a one-second position poll, and most of that UI work is skipped unless
 * isPlayingPlaylist shows the service holds this activity's playlist. Shuffle and repeat choices
 * live in a shared preferences file, CacheSyncTask brings each track's cache status in line in the
 * background, and the track-info dialog's fields survive recreation through the saved instance
 * bundle.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.content.pm.PackageManager;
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
 * The list adapter reports taps through onItemClick and asks for row menus through
 * onCreateItemContextMenu, passing this activity as both listener and callback; the player buttons
 * route through onClick.
 */
public class Audio498058 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.AudioListAdapterListener, AudioListAdapter.AudioListAdapterCallback {

    // Menu ids of the shuffle and repeat submenus
    private static final int[] MENU_SET_SHUFFLE = { R.id.shuffle_mode, R.id.shuffle_mode_off, R.id.shuffle_mode_on };
    /**
     * Index 0 of each array is the parent submenu item and the later indexes are the choices in
     * enum order (OFF, ONE_TRACK, ALL_TRACKS for repeat; off, on for shuffle);
     * onPrepareOptionsMenu picks entries by these positions, so reordering an array changes which
     * item gets checked.
     */
    private static final int[] MENU_SET_REPEAT  = { R.id.repeat_mode,  R.id.repeat_mode_off,  R.id.repeat_mode_single, R.id.repeat_mode_all };
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key renamed in one place but not
     * the other silently restores null, false or 0.
     */
    private static final String SIS_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SIS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SIS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SIS_KEY_SAVED_TITLE = "StatusText";
    private static final String SIS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SIS_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Read only on a fresh start in onCreate; the value of the notification flag is fetched there
     * but not kept.
     */
    private static final String EXTRA_NOTIFICATION                 = "fromNotification";
    /**
     * Extra holding a track index to play once the service and playlist are ready; absent gives
     * -1, which means no auto-play.
     */
    private static final String AutoPlayTrackExtra       = "AutoPlayTrack";

    /**
     * getEventName lower-cases this and appends "_event", giving "audio_event".
     */
    private static final String EVENT = "Audio";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the playlist age limit passed to
     * loadPlaylist from onCreate and onRestart.
     */
    private static final long MILLISEC_PER_DAY = 86400000L;

    private static boolean sFirstRun = true;

    // Sound types, also used as permission request codes
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as the sound type stored in pendingSoundType and as the runtime
     * permission request code, so onRequestPermissionsResult can map a result straight back to a
     * sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it must differ from 1 to 3 because
     * onActivityResult tests only for this value.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids: onContextItemSelected switches on the group to choose the action,
     * while the item id of every entry carries the track index.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD = 11;
    private static final int MENU_GROUP_ID_CACHE = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_CONTINUE = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_RESET = 18;
    private static final int MENU_GROUP_ID_DELETE_DOWNLOAD = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog, built in onCreateDialog and filled
     * in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Object to check for existence of parent activity
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used there as the player controls'
     * background.
     */
    private int toolbarColor;
    // The player title when last set
    private String trackTitleText;

    /**
     * Set when the player connection is made and cleared only in onDestroy, so nearly every caller
     * checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it; guards the unbindService
     * call.
     */
    private boolean cacheBound;
    /**
     * Without this reference CacheSyncTask does nothing and the context-menu cache actions fall
     * back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask pendingCacheTask;

    // Track info vars and view reference,
    // saved in members for persistence during activity recreation.
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, read from the dialog's ScrollView in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int     trackInfoScrollY;
    /**
     * Dialog fields filled by showTrackInfo, saved and restored through the bundle, and read by
     * onPrepareDialog; an empty or null value hides that section of the dialog.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    // Item whose track info is being requested
    AudioItem pendingItem;
    // Task for getting track info asynchronously
    MetadataTask metadataTask;
    // Last rejected html, to deter retries
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resource arrays; then onRestart reloads or expands it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are available;
     * onServiceConnected or refreshAdapter clears it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item that shows the refresh progress layout; null while the options menu has not been
     * built or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it then, and the flag is kept across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible; cleared by its OK and cancel handlers
     * and saved in the bundle so the dialog's fields are restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen displays; it may be the very same object the service holds once
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once.
     */
    int appNameRes = -1;

    /**
     * Sound type and track index waiting on a permission or settings answer; -1 in either means
     * nothing is pending, and every path that finishes or abandons the request resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;

    // Reusable Toast instance
    private Toast toast = null;

    // Colors for active and inactive playback controls
    private int activeIconColor = Color.WHITE & 0xdfffffff;
    /**
     * White ANDed with 0xDFFFFFFF keeps the color channels and lowers alpha to 0xDF (223 of 255);
     * applyThemeColors replaces both values once the theme is known.
     */
    private int inactiveIconColor = Color.WHITE & 0xdfffffff;

    /**
     * playerBinding is true from bindService until onStop, playerBound once the connection
     * arrives; together they keep onStart and playTrack from binding twice.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Gates that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false the share item is removed from the options menu; when true it is shown as an
     * action with an icon.
     */
    private boolean showShareAction = false;

    // Whether the blinking time view is shown on the next blink
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posts run on the activity's thread; showTrackInfo uses it to
     * move dialog work off the callers' threads.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent; -1 means none, and it is cleared once the track
     * has been played or skipped.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder gives direct access to it
            LocalBinder binder = (LocalBinder) service;
            // The local binder gives the service object directly; it may come back null, which the
            // checks below handle.
            audioService = (AudioService) binder.service.get();
            playerBound = true;
            // Runs before the playlist reconciliation below, so the controls first show whatever
            // the service was already doing.
            updateControls();
            // A paused service playing this playlist makes the elapsed time blink, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            // If a playlist is loaded, update with service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the tracks are the same, use the service playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every place that hands a playlist to the service resets startIndex to 0,
                        // and most also turn auto start off, so binding alone does not begin
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter must be pointed at the adopted object too, or the list would
                        // keep drawing the old playlist's state.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so this activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play the requested track if any
                if (autoPlayTrack >= 0) {
                    // A specific track from the launching intent wins over autoPlayPending, which
                    // plays index 0; both are cleared so the request fires only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // Both indicators read the stored preference first, so they reflect the user's last
            // choice rather than the service's defaults.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Class for interacting with the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // Once connected the cache service switches to the shared cache file and merges this
            // activity's older per-activity file into it before syncing.
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            // Merge the legacy file, if present
            cacheService.mergeAndDelete("Audio498058_cache.dat");
            // A sync is started here because CacheSyncTask skips all work while cacheService is
            // null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropped with the connection so nothing keeps using the cache API after the service
            // is gone.
            audioCacheApi = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible, so a paused track shows
     * a blinking time.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after applying, so calls alternate: with the flag false the view goes
                // invisible and the next call shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Polls the player progress */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of -1 means the service has no position, so the time text falls back to
            // 0:00.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                // Repeat every second while playing
                if (audioService.isPlaying()) {
                    // The poll re-posts itself every 1000 ms only while playing; once playback
                    // stops, or seekBar is nulled in onStop, the chain ends until updateControls
                    // starts it again.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Build the "now playing" text for a given track.
     *
     * @param item The track to build the text for
     * @return The "now playing" string
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text is built from title, artist, album and year and passed to the listening_to
        // format string; a null item or a track with neither title nor uri gives an empty name
        // inside that format.
        String itemName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title Intro, artist Band, album Live, no year gives "Intro (Band,
                    // Live)"; with only a year the parentheses hold just the year.
                    itemName = title + " (";
                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum)
                            itemName += ", " + album;
                        if (hasYear)
                            itemName += ", " + year;
                    } else if (hasAlbum) {
                        itemName += album;
                        if (hasYear)
                            itemName += ", " + year;
                    } else if (hasYear) {
                        itemName += year;
                    }
                    // itemName finishes as: [title] ([artist, [album, ][year])
                    itemName += ")";
                } else {
                    itemName = title;
                }
                // Streams also carry their uri after a space, so the shared text points to the
                // station.
                if (item.isStream()) {
                    if (itemName.length() > 0)
                        itemName += " ";
                    itemName += item.uri;
                }
            } else {
                // Without a title the uri alone stands in as the name.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    itemName = item.uri;
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Checks the storage permission and sets the track as a sound.
     * @param type one of the REQUEST_WRITE_SETTINGS_RINGTONE, _NOTIFICATION or _ALARM types
     * @param trackIndex the index of the track to set
     */
    private void checkPermissionAndSetSound(int type, int trackIndex) {
        // The request is stored before any check so the permission result handlers can finish it
        // later.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        // Without storage permission the user is either shown an explanation first or asked
        // directly; in both cases this method returns and onRequestPermissionsResult completes the
        // work.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The same listener serves both buttons, so the switch separates OK, which asks
                // the system with the sound type as request code, from Cancel, which drops the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio498058.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // The type (1 to 3) is the request code, which is how onRequestPermissionsResult knows
            // which sound to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With permission already granted the request type is mapped to its RingtoneManager type
        // and handled at once.
        switch (type) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_SETTINGS_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished, so the pending pair is cleared whatever the outcome.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * along; onCreate uses 0 when track info is being restored and one day otherwise, and the
     * result comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Tortera.rhoma.Audio498058.PlaylistManager.action.LOAD", null, this, Audio498058_PlaylistManager.class);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", "Audio498058_playlist.json");
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Start loading the playlist
        startService(intent);
    }

    /**
     * Shows the track info dialog asynchronously (via handler)
     * @param item the track item to show info of
     * @param metadata the track info metadata
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clear pending item and task
        metadataTask = null;
        // Cleared before posting so a cancel of the progress dialog arriving meanwhile finds no
        // task to cancel.
        pendingItem = null;
        if (handler != null) {
            // Posted to the handler so the dialog work runs on the activity's thread even when a
            // background callback calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // of it rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // Update track info title and shoutcast
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // With a current song the title becomes the item title, two line
                        // separators and the song; the comparison with TrackMetadata.empty() is by
                        // reference to that shared empty object.
                        if (metadata.getCurrentSong().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getCurrentSong();
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak listeners, max listeners, and bitrate.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // No metadata: only the item title is shown and the stream status section
                        // is hidden by its empty text.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These are always emptied here, so onPrepareDialog hides the artist, album
                    // and year sections for track info built by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset track info scroll position
                    trackInfoScrollY = 0;
                    // Show the track info dialog
                    showingTrackInfo = true;
                    // showingTrackInfo must be set first, because onPrepareDialog fills the dialog
                    // only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    // The steps the track-info callbacks run around filling the dialog fields.
    static void cancelTrackInfoRequest(Audio498058 activity) {
        // Clearing the reference does not stop the task; only the progress dialog's cancel
        // listener and onDestroy call cancel on it.
        activity.metadataTask = null;
    }
    static void resetTrackInfoScroll(Audio498058 activity) {
        // Zero puts the description back at its top the next time onPrepareDialog fills the
        // dialog.
        activity.trackInfoScrollY = 0;
    }
    static void clearPendingItem(Audio498058 activity) {
        activity.pendingItem = null;
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        int color;    // Change the shuffle icon color based on whether shuffle mode is active or not
        // Returns quietly when the player controls layout has no shuffle button.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        // SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and
        // any other value reset the drawable and use the inactive color.
        switch (shuffleMode) {
            case SHUFFLE:
                color = activeIconColor;
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the shuffle mode on the current playlist
     * @param mode the new shuffle mode
     * @param toastMsg message to optionally display in a Toast, or null for none
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMsg) {
        // The local playlist takes the mode and, for SHUFFLE, reorders itself at once.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no local playlist
                // or it holds different tracks from the local one.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Save prefs so that new activities follow suit
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new value is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        // The options menu passes null here, so only the indicator button shows a toast.
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;
        int color;    // Change the repeat image and color based on the repeat mode
        // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon
        // and differ only in color, active versus inactive.
        switch (repeatMode) {
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            case OFF:
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
        }
        // This final filter replaces any filter set in the switch above.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the audio service
     * @param mode the new repeat mode
     * @param toastMsg message to optionally display in a Toast, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode goes to both the service and the local playlist, since they may be different
        // objects.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        // Save prefs so that new activities follow suit
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name in the shared preferences file and read back by
                // getRepeatMode with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Shows a confirmation dialog
     * @param message     the message to show
     * @param positiveLister the on click listener for the buttons
     * @param cancelListener the on cancel listener for the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveLister, DialogInterface.OnCancelListener cancelListener) {
        // The one listener is attached to both OK and Cancel, so it has to switch on the button
        // id; the cancel listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveLister)
                .setNegativeButton(android.R.string.cancel, positiveLister)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this activity's playlist;
        // playback from another list leaves play visible here.
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Exactly one of play and pause is visible at a time, and the hidden one is GONE so it
        // takes no room in the layout.
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether the cached file of the given path exists
     */
    private boolean cachedFileExists(String path) {
        // False without the cache service or for a null or empty path.
        return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    private boolean isNewHtml(String html) {
        // Null or the uri last recorded as bad gives false, which makes onPrepareDialog skip the
        // stream fetch and show the dialog without metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow this app to modify the system settings
     * @param type the sound type, one of the REQUEST_WRITE_SETTINGS_RINGTONE, _NOTIFICATION or _ALARM types
     * @param trackIndex the index of the track to set
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // The track index is stored with the type so that onActivityResult can resume the request
        // after the system settings screen.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        // OK opens the system screen for managing this package's write-settings permission with
        // request code 50; onActivityResult then checks whether access was given and resumes the
        // sound request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Tortera.rhoma"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the position of the
     * track the service is playing.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // A null service or null loaded list leaves everything as it was; a null service playlist
        // skips the index work and hands the loaded list over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service already holds the current playlist object the index lookup is
                // skipped and the loaded list just takes over.
                if (!servicePlaylist.sameAs(playlist)) {
                    // Only follow the service if it holds the same tracks
                    if (!servicePlaylist.matches(loadedPlaylist))
                        return;
                    // The service's own index is kept only while the loaded list holds there the
                    // item the service reports as playing. Otherwise the playing item is looked up in
                    // the loaded list, first as an item, then by its uri. No current item gives
                    // -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3 but the reload moved that track to 5;
                    // the item at 3 differs, so the lookup finds it at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Try to find the playing track in the loaded playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOf(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the loaded playlist's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's playback state is copied so the list shows paused or playing
                // correctly right after the swap.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // After a loaded list that does not match the service's tracks the method returns
            // before this point, so the service keeps its own list.
            audioService.startIndex = 0;
        }
    }

    /**
     * Displays a Toast with the given message.
     *
     * @param message the message to display in the toast
     */
    private void showToast(String message) {
        // Null or empty messages show nothing; the shared toast is created lazily on the first
        // real message.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies theme colors for the playback controls
     * @param swatch theme swatch, or -1 for auto
     */
    private void applyThemeColors(int swatch) {
        // -1 asks for automatic colors from the toolbar theme; with no theme attribute the active
        // color stays at its current value.
        if (swatch == -1) {
            // Set color for playback controls based on the toolbar theme
            int colorResId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                swatch = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, colorResId));
                // The swatch from the theme becomes the active color for buttons and time text.
                activeIconColor = swatch;
            }
        } else {
            activeIconColor = swatch;
        }
        // Set inactive color based on the active color
        inactiveIconColor = activeIconColor;
        int colorResId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            inactiveIconColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, colorResId), activeIconColor);
        }
        // Set play button color
        ImageView imgView = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and the time and title texts get the active color; shuffle
        // and repeat start inactive until their update methods recolor them.
        if (imgView != null)
            imgView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Set pause button color
        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Set track title color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        // Set current time color
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);

        // Set previous button color
        imgView = (ImageView)findViewById(R.id.prev);
        if (imgView != null)
            imgView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Set next button color
        imgView = (ImageView)findViewById(R.id.next);
        if (imgView != null)
            imgView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Set shuffle button color
        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgView != null)
            imgView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        // Set repeat button color
        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null)
            imgView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        // Set total time color
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    /**
     * Sets a track as a sound
     * @param trackIndex the index of the item to set as a sound
     * @param type the sound type, one of:
     *      RingtoneManager.TYPE_RINGTONE,
     *      RingtoneManager.TYPE_NOTIFICATION,
     *      RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int trackIndex, int type) {
        // Check external storage first
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Checks run in order, each failing with a long toast: storage mounted, a playlist, a
        // valid index, not a live stream, and a phone radio when a ringtone is asked for.
        if (externalStorageAvailable) {
            if (playlist != null) {
                // An out-of-range index gives null instead of letting getItem fail.
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    // Live streams cannot be set as sounds
                    if (selectedItem.type.isLiveStream()) {
                        // getSoundTypeName throws for unknown types, so this is only reached with
                        // a RingtoneManager type.
                        Toast failToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)), Toast.LENGTH_LONG);
                        failToast.show();
                        return;
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast failToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        failToast.show();
                        return;
                    }
                    // The actual copying and registering happen in SetRingtoneService, which
                    // reports back through the RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    // The folder is passed alongside the item, since asset uris are relative to
                    // it.
                    intent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Tortera.rhoma.SetRingtoneService.RINGTONE_TYPE", type);
                    // Start service to set item as a sound
                    startService(intent);
                } else {
                    Toast failToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    failToast.show();
                    return;
                }
            } else {
                Toast failToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                failToast.show();
            }
        } else {
            // No mounted external storage: the message names the sound type that could not be set.
            String soundTypeName = getSoundTypeName(type);
            Toast failToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG);
            failToast.show();
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Requests that the given track index is played via the audio service
     * @param trackIndex the index of the track to play
     */
    private void playTrack(int trackIndex) {
        // The local current index moves even when the service is not yet available.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter lacks does nothing.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play action is sent, so the index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent buttonIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play action carries the index; the service receives it through startService
            // whether or not it is bound.
            buttonIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX", trackIndex);
            startService(buttonIntent);
            // Dropping the cached title view makes updateControls look it up again and write the
            // service's title into it.
            trackTitleView = null;
            // If the player is not yet bound, binding starts here with the same intent and
            // onServiceConnected later refreshes the controls.
            if (!playerBound) {
                playerBinding = true;
                bindService(buttonIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily so it also works before the player controls are inflated or after
        // onStop.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private static String getEventName() {
        return EVENT.toLowerCase() + "_" + "event";
    }

    private String getSoundTypeName(int type) {
        int soundNameResId;
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundNameResId);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no view exists, so onSaveInstanceState can save it and
        // updateControls can compare against it.
        trackTitleText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void expandPlaylist() {
        // Uses the application context, so the intent does not hold this activity.
        Intent intent = new Intent("com.Tortera.rhoma.Audio498058.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio498058_PlaylistManager.class);
        // The expander describes the playlist from the resource arrays and the stored shuffle and
        // repeat modes, and its id must match the one onCreate builds for the resource playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio498058/" + "playlist_934271_787860_498058";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Carry over shuffle and repeat modes into the loaded playlist
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Set the owner class so that it can be created on load
        expander.ownerClassName = getClass().getName();
        // The built playlist is placed in the manager's static slot before the service starts,
        // together with the resource ids below.
        Audio498058_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498058_track_files);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498058_track_titles);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498058_track_descriptions);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498058_track_types);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", "Audio498058_playlist.json");
        // With saving requested here, the PLAYLIST_EXPANDED branch of the receiver does not save
        // again, unlike the PLAYLIST_LOADED branch.
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start expanding the playlist
        startService(intent);
        // Start refresh animation
        startRefreshAnimation();
    }

    private void startCacheSync() {
        // cancel(true) also interrupts the old task's thread; its loop checks isCancelled and
        // onPostExecute then skips the redraw.
        if (pendingCacheTask != null)
            pendingCacheTask.cancel(true);
        pendingCacheTask = new CacheSyncTask();
        // The owner must be set before execute, because doInBackground reads every field through
        // it.
        pendingCacheTask.owner = this;
        pendingCacheTask.execute();
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // Each refresh resyncs cache status against the new playlist before the list draws it.
        startCacheSync();
        // The adapter is created once and later only given the new playlist, which keeps the
        // list's scroll and row views.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498058));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Go to the last index from shared prefs
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePosition; 0 when nothing has been
            // saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is preparing or is paused on another
            // playlist; otherwise the request is dropped, and either way it is cleared.
            if (autoPlayTrack >= 0) {
                // Example: launched with AutoPlayTrack 2 while the service is paused on another
                // album gives playTrack(2); with the service already playing, nothing starts.
                boolean sameAlbum = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAlbum)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAlbum = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAlbum)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so there is nothing to clear.
                return;
            }
            // Reached after either auto-play branch, so a track request also cancels any pending
            // play of index 0.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // One preferences file shared by the audio activities, so shuffle and repeat choices carry
        // across them.
        return getSharedPreferences("com.Tortera.rhoma.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf never returns null, so the fallbacks below run only when getPrefs returns null;
        // a stored name that is not a constant makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            // Fallback order: local playlist, then the service's mode, then OFF.
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                return audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // Same scheme as getRepeatMode: stored name first, then playlist, service and finally
        // SEQUENTIAL.
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                return audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save list position and playback state
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            // These values go to this activity's own preferences, not the shared file used for
            // shuffle and repeat.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index are saved together with the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The service's list must match this activity's; most UI updates from the player are
        // ignored when another list is playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) the permission is granted at install, so no runtime check
        // applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasCellularPhone() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE disables the
        // ringtone option.
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private  void startRefreshAnimation() {
        // With the menu item present the progress layout goes in at once; otherwise the flag asks
        // onCreateOptionsMenu to start it.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view brings back the item's normal icon.
            refreshItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    private void updateControls() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is not playing this list the controls are reset and the list
            // redrawn, since row states may have changed.
            if (!isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            // The bar is enabled even before a track exists, showing 0 until one is ready.
            if (!audioService.hasTrack()) {
                seekBar.setProgress(0);
            } else {
                int duration = audioService.getDuration();
                // The bar's maximum is the track length, so progress values and seek positions
                // share the service's time units.
                seekBar.setMax(duration);
                // The title is replaced only when it is missing or shows no track, so a
                // now-playing text set by a broadcast is not overwritten.
                if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                // A duration of -1 means it is not yet known, so 0:00 is shown.
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");
                // Start the progress updater while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            // A new listener is set on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by the poll or by broadcasts reports
                    // fromUser false and moves nothing.
                    if (fromUser && audioService != null) {
                        // Seek to the new position
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        // The time text follows the drag even when another list is playing, but
                        // the service seeks only for this playlist.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The final button state follows whether the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The save goes through the playlist manager service, which reads the list from its static
        // slot set just below.
        Intent intent = new Intent("com.Tortera.rhoma.Audio498058.PlaylistManager.action.SAVE", null, this, Audio498058_PlaylistManager.class);
        intent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME", "Audio498058_playlist.json");
        // The list is stored in the manager's static slot before the service is started.
        Audio498058_PlaylistManager.setCurrentPlaylist(playlist);
        // Start saving the playlist
        startService(intent);
    }

    private void stopBlinking() {
        // Stop blinking and leave the time visible
        if (blinker != null && currentTimeView != null) {
            // Leaves the time visible, as the blinker could stop in its hidden phase; nothing
            // happens until the time view has been looked up.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when an item in the list is clicked.
     *
     * @param position     the position clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;
        // Starting playback also moves the playlist's current index and binds the service if
        // needed.
        playTrack(position);

        // Send a tracking event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu of a list item.
     *
     * @param contextMenu the ContextMenu that is being built.
     * @param itemIndex   the current list view item index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        // Each entry's item id is the track index, which onContextItemSelected reads back with
        // getItemId.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the header falls back to a
                // generic title otherwise.
                contextMenu.add(MENU_GROUP_ID_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the gate and a phone radio, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasCellularPhone())
                contextMenu.add(MENU_GROUP_ID_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(MENU_GROUP_ID_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(MENU_GROUP_ID_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(MENU_GROUP_ID_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio498058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the write settings screen.
     *
     * @param requestCode the integer request code originally supplied to startActivityForResult().
     * @param resultCode  the integer result code returned by the child activity through its setResult().
     * @param data        an Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no result code, so whether access was given is read again
        // from the system.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Finished with settings permission screen (no result is returned)
            if (canWriteSettings()) {
                // With access granted the stored request resumes through the storage permission
                // check, which may still ask the user.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Turn off pending operation
                pendingSoundType = -1;
                // Without access the pending request is dropped.
                pendingTrackIndex = -1;
            }
        }
        // Passed on for every request code so the base activity can handle its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // The play, pause and stop buttons act only once the service is bound; before that a tap
        // does nothing.
        if (view != null) {
            int viewId = view.getId();
            Intent buttonIntent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service always gets this playlist on play, replacing any other list it
                    // held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    buttonIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the current index, or 0 without a playlist; PLAYER_TYPE is always
                    // 0 here.
                    buttonIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    buttonIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
                    startService(buttonIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    buttonIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(buttonIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    buttonIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(buttonIntent);
                }
            } else if (viewId == R.id.prev) {
                // When this list is playing, previous and next go to the service; otherwise only
                // the local current index moves and the list redraws.
                if (isPlayingPlaylist()) {
                    buttonIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(buttonIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next uses the MANUAL advance reason, which Playlist may treat apart from
                // automatic advances.
                if (isPlayingPlaylist()) {
                    buttonIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(buttonIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context item selections.
     *
     * @param item the selected item context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks entries not made by this activity and goes
        // to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case MENU_GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    // Without write-settings access the system settings screen comes first;
                    // otherwise the storage permission check and the sound setting follow.
                    if (canWriteSettings())
                        checkPermissionAndSetSound(REQUEST_WRITE_SETTINGS_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, itemId);
                }
                return true;
            case MENU_GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(REQUEST_WRITE_SETTINGS_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, itemId);
                }
                return true;
            case MENU_GROUP_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(REQUEST_WRITE_SETTINGS_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, itemId);
                }
                return true;
            case MENU_GROUP_ID_SHARE: {
                // Share the selected track
                if (shareAllowed) {
                    // The intent stays null on any failure, so nothing is sent after an error
                    // toast.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            // When the built text is empty, the app name is shared instead.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }
            case MENU_GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        // Only the item is stored here; onPrepareDialog starts the actual fetch
                        // when the progress dialog is shown.
                        pendingItem = trackInfoItem;
                        // Show dialog with progress
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded; others fall through to return
                    // true silently.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Every PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents that differ only in extras would otherwise match and
                        // replace each other.
                        int updateId = IdGenerator.next();
                        String title = downloadItem.title;
                        final String EXTRA_TITLE = "com.Tortera.rhoma.extra.TITLE";
                        final String EXTRA_PLAYLIST_ID = "com.Tortera.rhoma.extra.PLAYLIST_ID";
                        final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.Tortera.rhoma.extra.PLAYLIST_MANAGER_PREFIX";
                        // Intent that plays the track once it is downloaded
                        final String ACTION_PLAY = "com.Tortera.rhoma.audio.action.PLAY";
                        // This intent is fired once the download finishes, asking AudioService to
                        // play the track by index from this playlist.
                        Intent resultIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        resultIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX", itemId);
                        resultIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        }
                        // Carries the manager's action prefix and a nested PendingIntent so the
                        // service can reload the saved playlist before playing.
                        resultIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio498058_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            resultIntent.putExtra(EXTRA_TITLE, title);
                        // Include an intent that lets the service load the playlist
                        Intent loadIntent = Audio498058_PlaylistManager.createLoadIntent(this, "Audio498058_playlist.json");
                        final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Tortera.rhoma.extra.PLAYLIST_LOAD_INTENT";
                        resultIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent msg = PendingIntent.getService(this, updateId, resultIntent, 0);
                        if (msg == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise the DOWNLOAD action
                        // is sent with autoplay and the play intent.
                        if (cacheService != null) {
                            cacheService.startDownload(downloadItem.uri, false, true, msg);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", downloadItem.uri);
                            cacheServiceIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY_INTENT", msg);
                            startService(cacheServiceIntent);
                        }
                        // break instead of return leads to the analytics calls after the switch,
                        // as for play and continue.
                        break;
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Same two paths as a download, but without autoplay.
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", trackItem.uri);
                        cacheServiceIntent.putExtra("com.Tortera.rhoma.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; otherwise the choice is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_PLAY:
            case MENU_GROUP_ID_CONTINUE:
                // Play and continue both start the track at its index.
                playTrack(itemId);
                break;
            case MENU_GROUP_ID_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the service is playing this list and the
                    // chosen row is the current track.
                    boolean available = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (available) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent buttonIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(buttonIntent);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_STOP: {
                if (audioService != null && playlist != null) {
                    boolean available = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (available) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent buttonIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(buttonIntent);
                        return true;
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_RESET: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // A current track is sought to 0 and its stored progress zeroed; any other
                    // track only has its stored progress zeroed, which needs the cache service.
                    boolean available = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (available) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    // The list is redrawn only when something was actually reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case MENU_GROUP_ID_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Deletes through the bound service when possible, otherwise through the
                        // DELETE action.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", trackItem.uri);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch: download, play and continue.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Called when activity is first created.  Here we initialize our controls.
     *
     * @param savedInstanceState State information from last instance of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services are registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio498058_activity_title);

        // Inflate trackItem controls layout, if present
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated into the player controls layout; setting NO_ID makes the inflated
        // root keep its own id.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            View flPlayer = playerControls.inflate();
            if (flPlayer == null)
                playerControls.setVisibility(View.GONE);
        }

        // Play and pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        // Set the listener for previous track button control
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        // Set the listener for next track button control
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Set the listener for shuffle mode control
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        // Set the listener for repeat mode control
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The view lookups rely on the layout being set by super.onCreate, and the list must
        // exist, since later code calls it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not change with its contents, so item changes do not force a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored = false;
        // -1 marks the name resource as not yet looked up.
        if (appNameRes == -1)
            appNameRes = AppResources.getAppNameRes(this);

        if (savedInstanceState != null) {
            // Restore any track info dialog that should be showing
            showingTrackInfo = savedInstanceState.getBoolean(SIS_KEY_SHOWING_TRACK_INFO);
            // The last bad uri survives recreation so a failed stream is not fetched again.
            lastBadHtml = savedInstanceState.getString(SIS_KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SIS_KEY_GETTING_TRACK_INFO);
            // A restored pending item means a track-info fetch was under way, which later forces a
            // fresh playlist load.
            restored = pendingItem != null;

            // Restore track info dialog components
            trackInfoTitle = savedInstanceState.getString(SIS_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            trackTitleText = savedInstanceState.getString(SIS_KEY_SAVED_TITLE);
            // The saved title is put back at once so the player shows it before the service
            // reconnects.
            if (trackTitleText != null)
                setTrackTitle(trackTitleText);

            refreshAnimating = savedInstanceState.getBoolean(SIS_KEY_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(SIS_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not replay
        // the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackExtra, -1);
            intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
        }
        // autoPlayPending always starts false here; only autoPlayTrack carries a launch request.
        autoPlayPending = false;

        // If the manager is already loading, another load is not started; the result arrives
        // through the broadcast like any other.
        if (Audio498058_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio498058_track_types, R.array.Audio498058_track_files);
            if (Audio498058_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio498058_track_types, R.array.Audio498058_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                // Age 0 while track info is shown or being fetched; otherwise a saved playlist up
                // to a day old is accepted.
                if (showingTrackInfo || restored)
                    maxAgeMillis = 0;
                else {
                    maxAgeMillis = MILLISEC_PER_DAY;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Use the xml resource playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio498058/" + "playlist_934271_787860_498058";
                expander = expander.withTracks(this, R.array.Audio498058_track_files, R.array.Audio498058_track_titles, R.array.Audio498058_track_descriptions, R.array.Audio498058_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies swatches.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialogs.
     *
     * @return The dialog created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Either way of closing clears the flag, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS:
                // An indeterminate progress dialog stands in while the fetch runs; onPrepareDialog
                // starts the task.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the dialog cancels the metadata task
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and clears the pending item so a later save
                        // does not restart the fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Update the options menu.
     *
     * @param menu The options menu.
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items are removed from the inflated menu when they do not apply.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The icon is set only when share is shown as an action.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // The refresh item is kept in a field so the refresh animation can attach its progress
            // view to it.
            refreshItem = menu.findItem(R.id.refresh);
            // An animation requested earlier, or restored from the bundle, starts now that the
            // item exists.
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false and the inflater to the base activity's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not reach a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here and not in onStop or onServiceDisconnected.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu.
     * @param item the selected menu item
     * @return true if the menu item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes to the service when bound and is marked handled either way.
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent buttonIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(buttonIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is replaced, so refreshAdapter
                // can scroll back to it.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base activity also sees these
            // selections.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist; without one they also fall through to
                // the base activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share the current track
                String nowPlaying = "";
                // When the service has a track, its title is shared even if another list is
                // playing; otherwise this list's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem;
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Current index -1 means nothing was chosen, and the app-name fallback below
                    // applies.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, appNameRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }
        // Anything not handled above goes to the base activity.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        // Saving here keeps the scroll row and playback state even when the activity is later
        // destroyed without stopping.
        super.onPause();

        // Save the current position
        savePosition();
        // Cleared on every pause and set again when the activity retains its instance for a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog, or starts loading the track info.
     *
     * @param id     the id of the dialog
     * @param dialog     the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including when the activity restores it after
        // recreation, so a restored pending item restarts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while flagged as showing and after its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title falls back to the no-title text.
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    // Show/hide track info artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Every section below has a heading, a divider line and a text; all three are
                    // shown together with non-empty text and made GONE together otherwise.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    // Show/hide track info album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    // Show/hide track info year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    // Show/hide track info shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    // Show/hide track info description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after layout has measured the text;
                            // before that the scroll range is zero.
                            if (scrollView != null) {
                                // Scroll after layout so that the text has been measured
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // The field is copied because the code below may clear it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata from the uri unless the uri was recorded
                    // as bad, in which case the dialog opens without metadata.
                    if (item.type.isLiveStream()) {
                        // Get the metadata for the stream
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The task is stored before it runs so the dialog's cancel listener
                            // and onDestroy can stop it.
                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio498058_MetadataCallback(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // Non-live tracks share this callback whether the item is an asset or a remote
                    // file.
                    Audio498058_TrackInfoCallback listener = new Audio498058_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorLoaderTask task = new AssetDescriptorLoaderTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            // Prepend the folder if there is one
                            if (playlist != null) {
                                String assetFolder = playlist.folder;
                                // Asset names are relative to the playlist's folder when one is
                                // set, so "a.mp3" in folder "audio" opens "audio/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                    fileName = assetFolder + "/" + fileName;
                            }
                            // openFd can throw IOException, for example for a missing file; the
                            // catch drops the task and posts a runnable that shows basic info
                            // instead.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // The fallback is posted rather than run here, keeping dialog changes
                            // out of onPrepareDialog.
                            if (handler != null) {
                                handler.post(new Audio498058_BasicInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Remote files read their metadata from the uri in the background.
                    StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Nothing to load, so remove the progress dialog
                    if (handler != null) {
                        handler.post(new Audio498058_InfoFailureRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked state for shuffle mode
        MenuItem menuItem = menu.findItem(MENU_SET_SHUFFLE[0]);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off choice and any other mode checks the on choice.
                MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? MENU_SET_SHUFFLE[1] : MENU_SET_SHUFFLE[2]);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        // Set checked state for repeat mode
        menuItem = menu.findItem(MENU_SET_REPEAT[0]);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId;
                // Defaults to the OFF choice, so any mode not matched below shows as off.
                subItemId = MENU_SET_REPEAT[1];

                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = MENU_SET_REPEAT[2];
                        break;
                    case ALL_TRACKS:
                        subItemId = MENU_SET_REPEAT[3];
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(subItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 were the sound types used when asking; a grant sets the stored track, and a
        // denial sets nothing.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // Other codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including those handled by the base
        // activity.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reloads or expands an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: status EXPANDED expands again,
        // SAVED reloads with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio498058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(MILLISEC_PER_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a configuration change will recreate the activity; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state.
     *
     * @param savedInstanceState a Bundle representing the saved instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save pending track info item
        if (pendingItem != null)
            savedInstanceState.putParcelable(SIS_KEY_GETTING_TRACK_INFO, pendingItem);

        savedInstanceState.putString(SIS_KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SIS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Store the scroll position of the track info if it was being shown
        if (showingTrackInfo && trackInfoView != null) {
            // The live scroll position is read from the dialog and kept in the field as well.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SIS_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SIS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SIS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SIS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SIS_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SIS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SIS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh flags go into the bundle so onCreate and onCreateOptionsMenu can bring the
        // animation and item back.
        savedInstanceState.putBoolean(SIS_KEY_START_PROGRESS_WHEN_READY, refreshAnimating);
        savedInstanceState.putBoolean(SIS_KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save most recent player title text
        savedInstanceState.putString(SIS_KEY_SAVED_TITLE, trackTitleText);
    }

    /**
     * Called when the activity is (re-)started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read fresh each time the screen becomes visible.
        playbackType = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService
        if (!playerBound && !playerBinding) {
            // The player is bound only when neither bound nor binding; the START action with
            // PLAYER_TYPE 0 is the intent used for binding.
            playerBinding = true;
            Intent autoStartIntent = new Intent("com.Tortera.rhoma.audio.action.START",
                    null, this, AudioService.class);
            autoStartIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
            bindService(autoStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // them, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.Tortera.rhoma.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Tortera.rhoma.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Tortera.rhoma.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Tortera.rhoma.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio498058.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Tortera.rhoma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio498058.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio498058.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Runs at once with the service reference held now; onServiceConnected runs it again after
        // a new connection.
        updateControls();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio498058_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The sync is cancelled before unbinding, as it calls the cache service from its
        // background thread.
        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even while a bind is still under way, so the connection never outlives the
        // visible period.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers them again.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Colors the playback controls from the toolbar swatches.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentSwatch) {
        // -1 means no toolbar swatch, which leaves the controls' background alone.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The accent swatch, or -1 for theme colors, drives the control tint.
        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity sets; the view lookups in onCreate depend on it.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Tortera.rhoma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The broadcast receiver for the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded: the saved list replaces the current one while keeping the stored shuffle and
            // repeat modes, then the service, list, indicators and controls are brought up to date
            // and the list is saved.
            if ("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares the service's list with
                // the previous one; true when the service has no list or the same tracks.
                boolean refresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio498058_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // Handing the list to the service first lets refreshAdapter's auto-play checks
                    // see the new list.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When true, the service takes the new list even if updateServicePlaylist
                    // returned early.
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A paused service on this list starts the time blinking, as on connection.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same swap as for a loaded list, without saving again, since the
                // expand request asked the service to save.
                boolean refresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio498058_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Tortera.rhoma.Audio498058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.Tortera.rhoma.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for a status name that is not a constant; only
                    // ERROR_EXPANDING is acted on, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The broadcast receiver for AudioService events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle action if playing the current group of tracks
            if (!isPlayingPlaylist())
                return;
            if ("com.Tortera.rhoma.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Tortera.rhoma.extra.STATE");
                intent.getIntExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name and is mapped back with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows no track.
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls restarts the one-second position poll for the playing
                        // track.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause makes the elapsed time blink until play or stop.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row for the current track shows its
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Tortera.rhoma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A pushed position updates the bar and time without waiting for the next
                    // poll.
                    int seekposition = intent.getIntExtra("com.Tortera.rhoma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekposition);
                    setCurrentTime(TimeFormatter.format(seekposition));
                }
            } else if ("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Tortera.rhoma.extra.NOW_PLAYING_TEXT");
                // Empty text shows no track; while stopped, a new text blanks the title unless it
                // already reads no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Tortera.rhoma.broadcast.TRACK_CHANGED".equals(action)) {
                // A new track changes which item is playing, so each item's cache status is synced
                // again.
                startCacheSync();
            } else if ("com.Tortera.rhoma.broadcast.ERROR".equals(action)) {
                // Show the error message
                String errorMessage = intent.getStringExtra("com.Tortera.rhoma.extra.ERROR_MESSAGE");
                // Errors are shown in the title line rather than in a toast.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; all fields below are read through it from the background thread.
         */
        Audio498058 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean refresh = false;
            // Nothing is synced without both a playlist and a bound cache service; the result is
            // then false and the list is not redrawn.
            if (ownerPlaylist != null && owner.cacheService != null) {
                // The network state is read once per run and used for every item.
                boolean wifi = ConnectivityChecker.isWifiConnected();
                boolean online = ConnectivityChecker.isMobileConnected();
                if (owner.audioService != null) {
                    // Playing statuses are compared against the service's current item only when
                    // the service plays this list; otherwise the empty item is used.
                    boolean isPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop stops early once cancelled; the work done so far is kept.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(playingItem);
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // A saved file stays marked saved only when Wi-Fi is connected and the
                            // file exists; otherwise it is unmarked.
                            if (cacheItem.saved) {
                                if (!(wifi && owner.cachedFileExists(cacheItem.filePath))) {
                                    // The saved file is gone
                                    owner.cacheService.setItemSaved(uri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                // A downloaded file becomes saved under the same Wi-Fi and file
                                // check; otherwise its status goes back to NONE.
                                if (wifi && owner.cachedFileExists(cacheItem.filePath)) {
                                    owner.cacheService.setItemSaved(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                refresh = true;
                            }
                            // The status read before the updates above is the one tested here.
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            // Queued downloads resume when isMobileConnected reports true, and
                            // only for cacheable non-live items.
                            if (online && status == CacheItem.CacheItemStatus.QUEUED) {
                                // Resume queued downloads
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    owner.cacheService.downloadFile(item.uri);
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!isPlaylist || !itemIsCurrent)) {
                                // The item is no longer the one being played
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                // Each item marked playing or streaming that is no longer current
                                // is set to STOPPED.
                                refresh = true;
                            }
                        }
                        // Update status of the currently playing item
                        if (isPlaylist && itemIsCurrent) {
                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // when paused, and is left alone otherwise.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                else
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                            } else {
                                // Neither playing nor paused: continue skips the update and leaves
                                // refresh unchanged.
                                if (!owner.audioService.isPaused())
                                    continue;
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                            }
                            refresh = true;
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded states are reconciled,
                    // with the same Wi-Fi and file checks as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if (wifi && owner.cachedFileExists(cacheItem.filePath))
                                    continue;
                                owner.cacheService.setItemSaved(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    continue;
                                if (wifi && owner.cachedFileExists(cacheItem.filePath)) {
                                    owner.cacheService.setItemSaved(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is true when any item changed state during the run.
            Boolean refresh = (Boolean)result;
            // Cancelled runs and runs without changes leave the list alone; otherwise the whole
            // list is redrawn.
            if (!isCancelled() && refresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
