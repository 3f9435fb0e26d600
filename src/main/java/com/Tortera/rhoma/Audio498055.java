/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous and next buttons,
 * a seek bar and shuffle and repeat indicators, and drives a bound AudioService by sending it
 * start intents and listening to its local broadcasts. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved as a JSON file by Audio498055_PlaylistManager,
 * which answers through broadcasts handled in PlaylistManagerReceiver. A second bound service,
 * AudioCacheService, tracks downloads, and CacheSyncTask matches its entries against files on disk
 * and the current playback state. onStart binds both services and registers three receivers, and
 * onStop undoes all of it, so the service fields are only usable between those two calls. Context
 * menu entries lead to setting ringtones through SetRingtoneService after write-settings and
 * storage permission steps, to cache downloads, and to a track info dialog filled by background
 * metadata tasks.
 */
package com.Tortera.rhoma;

import android.Manifest;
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

import com.Tortera.rhoma.AudioService.PlaybackState;
import com.Tortera.rhoma.Playlist.PlaylistMode;
import com.Tortera.rhoma.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is both the click listener for the control buttons and the listener arguments
 * passed to AudioListAdapter in refreshPlaylistAdapter, so row clicks and row context menus come
 * back here as onItemClick and onCreateItemContextMenu.
 */
public class Audio498055 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.AudioListAdapterListener,
        AudioListAdapter.AudioListAdapterCallback {

   private static boolean enabled = true;
   /**
    * Static, so every instance of this activity shares one checker; in this class it is read only
    * by isParentReachable.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

   /**
    * Set from the vibrant swatch in onToolbarSwatchReady and painted as the background of the
    * music controls bar.
    */
   private int accentBarColor;

   /**
    * Set in onServiceConnected and cleared in onDestroy; most methods check it for null because
    * intents and UI updates can arrive before the binding completes.
    */
   private AudioService audioService;
   private boolean serviceBound;
   /**
    * Set before bindService is called, so a second onStart or playTrackAt call does not bind again
    * while the first connection is still pending; onStop unbinds when either this flag or
    * serviceBound is set.
    */
   private boolean serviceBindRequested = false;

   private AudioCacheApi audioCacheApi;
   /**
    * Filled in by cacheConnection; context menu actions call it directly when it is set and fall
    * back to starting AudioCacheService with an intent when it is not.
    */
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;

   /**
    * Holds the phase for the next blink tick: when false the tick hides the current time, when
    * true it shows it, and every tick flips it.
    */
   private boolean blinkVisible = false;

   // Toggles the current time view while playback is paused
   private BlinkController blinkController = new BlinkController(new Runnable() {

      @Override
      public void run() {
         // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that fires before
         // any time text was set does nothing and leaves the phase unchanged.
         if (currentTimeView != null) {
            // Starting from false, the first tick hides the time and sets the flag to true, and
            // the second shows it again, giving a steady on and off cycle while paused.
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * At most one sync task is kept; startCacheSync cancels the previous one before starting
    * another, and onStop cancels it and drops the reference.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * The seek bar and title view are dropped in onStop and looked up again on demand, so methods
    * that use them either re-find them or check for null.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Stays -1 until onCreate resolves it through AppResources.getAppNameRes; the share fallbacks
    * pass it to AppResources.getAppName.
    */
   int appNameRes = -1;
   /**
    * The track info fields are filled by setTrackInfo, read by onPrepareDialog to fill the info
    * dialog, and saved and restored through the instance state bundle so the dialog survives
    * recreation.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Vertical scroll of the info dialog; captured in onSaveInstanceState and reapplied by a posted
    * scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
    */
   int trackInfoScrollY;
   /**
    * The row whose info is being fetched; set before DIALOG_GETTING_METADATA is shown, consumed by
    * onPrepareDialog, and cleared when the fetch finishes or is cancelled.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   MetadataTask metadataTask;
   /**
    * True from the moment the info dialog is shown until its OK button or cancel listener runs;
    * saved in instance state and used in onCreate to decide the playlist load age.
    */
   boolean showingTrackInfo;
   /**
    * Declared volatile; compared by isNewBadUrl and carried through the instance state bundle.
    */
   volatile String lastBadUrl;

   /**
    * Both pending fields are -1 when no ringtone request is waiting; they hold a request across
    * the permission dialog, the system permission prompt and the write-settings screen.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * True when the playlist comes from the playlist manager rather than straight from the resource
    * arrays; it decides whether onStop saves the list and whether onRestart reloads it.
    */
   private boolean playlistExpandable;

   /**
    * Intent extra names read in onCreate from the launching intent.
    */
   final static String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
   final static String KEY_FROM_NOTIFICATION = "fromNotification";

   /**
    * Pending play requests: autoPlayTrack is a row index or -1 for none, and both are consumed
    * either in onServiceConnected or in refreshPlaylistAdapter, whichever sees the service and the
    * playlist first.
    */
   private boolean playFirstTrackOnResume;
   private int autoPlayTrack = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The list shown in the recycler; after onServiceConnected it can be the very object the
    * service holds when the two match.
    */
   private Playlist playlist;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Kept in this activity's own preferences from getPreferences, not in the shared file from
    * getAppPreferences.
    */
   private static final String PREF_LIST_INDEX = "listIndex";

   /**
    * needRefreshAction keeps the refresh menu item; progressActive records that the spinner was
    * wanted before the menu item existed, so onCreateOptionsMenu can start it later.
    */
   private boolean needRefreshAction;
   private boolean progressActive;
   private boolean retainingConfig;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * A single Toast is reused by showToast.
    */
   private Toast toast = null;

   /**
    * The refresh menu item, or null when the menu was not built or the item was removed.
    */
   private MenuItem refreshItem;

   /**
    * Both tint colours are replaced by applyThemeColors during onCreate and again when the toolbar
    * swatch arrives.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * Mirrors the text last given to setTrackTitle, even when the title view did not exist yet;
    * compared with the no_track string in several places and saved in instance state.
    */
   private String statusText;

   /**
    * These flags decide which entries onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = false;
   private boolean shareMenuVisible = false;

   /**
    * Keys in the shared preferences file from getAppPreferences; values are enum names read back
    * with valueOf.
    */
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

   /**
    * The three codes name the kind of sound to set; they travel as context actions, as permission
    * request codes and in pendingRequestCode, and onRequestPermissionsResult maps them back to
    * RingtoneManager types.
    */
   private static final int SET_RINGTONE_REQUEST = 1;
   private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
   private static final int SET_ALARM_SOUND_REQUEST = 3;
   /**
    * Request code for the system write-settings screen, checked in onActivityResult.
    */
   private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

   /**
    * Builds the share and now-playing text for an item. With title "Song", artist "Band" and no
    * album or year the result is "Song (Band)"; a stream adds a space and its URI. Without a title
    * the URI alone is used, and a null item gives an empty string. The text is then placed into
    * the listening_to string resource.
    */
   private String getNowPlayingText(AudioItem item) {

      String nowPlayingText = "";

      if (item != null) {

         String title = item.title;
         if (title != null && title.length() > 0) {

            String albumName = item.album;
            String artistName = item.artist;
            String year = item.year;

            boolean hasAlbum = (albumName != null && albumName.length() > 0);
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Album, artist and year are joined with ", " inside one pair of brackets, skipping
            // the ones that are empty.
            if (hasAlbum || hasArtist || hasYear) {

               nowPlayingText = title + " (";

               if (hasAlbum) {
                  nowPlayingText += albumName;
                  if (hasArtist) {
                     nowPlayingText += ", " + artistName;
                  }
                  if (hasYear) {
                     nowPlayingText += ", " + year;
                  }
               } else if (hasArtist) {
                  nowPlayingText += artistName;
                  if (hasYear) {
                     nowPlayingText += ", " + year;
                  }
               } else if (hasYear) {
                  nowPlayingText += year;
               }

               nowPlayingText += ")";

            } else {
               nowPlayingText = title;
            }

            // Streams also show their address
            if (item.isStream()) {
               nowPlayingText += " " + item.uri;
            }

         } else {
            // A blank title falls back to the address; if that is empty too the text stays empty.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               // Set text to address
               nowPlayingText = item.uri;
            }
         }
      }

      // Display now playing text

      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.Tortera.rhoma.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * The request code and the item index are kept in pendingRequestCode and
    * pendingItemIndex. The permission and write settings callbacks can then finish the same
    * request later.
    */
   private void setRingtoneWithPermission(final int requestCode,
           final int itemIndex) {

      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      // On devices below API 23 this check is granted at install time, so only newer devices reach
      // the dialog and request branches.
      boolean granted =
              ContextCompat.checkSelfPermission(this, Manifest
              .permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                      .PERMISSION_GRANTED;

      // When the permission is already held the ringtone is set at once and the pending values are
      // cleared, since no callback will come back for this request.
      if (granted) {
         switch (requestCode) {
            case SET_RINGTONE_REQUEST:
               setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case SET_NOTIFICATION_SOUND_REQUEST:
               setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case SET_ALARM_SOUND_REQUEST:
               setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      } else {
         // The rationale dialog shows first; requesting is deferred to its OK button and any other
         // result drops the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale
                 (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user; the permission is
            // requested once the user agrees.
            showPermissionDialog(getString(R.string
                            .file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          // The same listener serves both buttons, so the pressed button is told
                          // apart by which.
                          switch (which) {
                             case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                             case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in
                                // onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio498055.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                             default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {

                       @Override
                       public void onCancel(DialogInterface dialogInterface) {
                          // Back or a touch outside the dialog cancels the request just like the
                          // cancel button.
                          pendingRequestCode = -1;
                          pendingItemIndex = -1;
                       }
                    });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
         }
      }
   }

   /**
    * Used when the app cannot yet change system settings. The request is stored, and on OK the
    * system screen opens; onActivityResult then checks access again and, if it is granted, replays
    * the stored request through setRingtoneWithPermission, which still has to pass the storage
    * permission step.
    */
   private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {

      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                       case DialogInterface.BUTTON_NEGATIVE:
                          pendingRequestCode = -1;
                          pendingItemIndex = -1;
                          break;
                       case DialogInterface.BUTTON_POSITIVE:
                          // Open the system screen for granting write settings access
                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                          // The package URI opens the settings screen for this app only.
                          intent.setData(Uri.parse("package:" + getPackageName()));
                          startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                          break;
                       default:
                          pendingRequestCode = -1;
                          pendingItemIndex = -1;
                          break;
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {

                 @Override
                 public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                 }
              });
   }

   /**
    * Receives AudioService broadcasts. Every broadcast is dropped unless this activity's playlist
    * matches the one the service is playing, so playback started from another list does not change
    * these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         if (!isCurrentPlaylist()) {
            return;
         }

         if ("com.Tortera.rhoma.broadcast.STATE_CHANGED"
                 .equals(action)) {
            String state = intent.getStringExtra(
                    "com.Tortera.rhoma.extra.STATE");
            intent.getIntExtra(
                    "com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
            // Playing shows the pause button and a live seek bar, Paused shows play and starts
            // blinking the time, Preparing clears the position to 0:00 and shows the service's
            // title, and Stopped resets the position and blanks the title.
            switch (PlaybackState.valueOf(state)) {
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;
               case Preparing:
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
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // The title is blanked only when it is not already the no_track text, so that
                  // text stays visible once shown.
                  if (statusText != null && !statusText.equals
                          (getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            // Notify list adapter to change playing/paused/stopped indicators
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            startCacheSync();
         } else if ("com.Tortera.rhoma.broadcast.POSITION_CHANGED"
                 .equals(action)) {
            if (seekBar != null) {
               // The position uses the same units as the seek bar maximum, which updatePlayerUi
               // takes from the service's duration, and TimeFormatter turns it into the time text.
               int position = intent.getIntExtra(
                       "com.Tortera.rhoma.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED"
                 .equals(action)) {
            String text = intent.getStringExtra(
                    "com.Tortera.rhoma.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track; a real text is replaced by an empty one while the
            // service is stopped and the title is not already no_track, which matches the blanking
            // done for the Stopped state.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null &&
                    audioService.getPlaybackState() == PlaybackState
                            .Stopped &&
                    (statusText != null &&
                            !statusText.equals
                                    (getString(R.string.no_track))
                    )) {
               text = "";
            }
            setTrackTitle(text);
         } else if ("com.Tortera.rhoma.broadcast.TRACK_CHANGED"
                 .equals(action)) {

         } else if ("com.Tortera.rhoma.broadcast.ERROR"
                 .equals(action)) {
            // Error messages from the service replace the title line; a missing message leaves it
            // as it was.
            String msg = intent.getStringExtra(
                    "com.Tortera.rhoma.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }

   /**
    * Making the view visible again matters because the controller may have stopped on a hidden
    * phase.
    */
   private void stopBlinking() {
      if (blinkController != null && currentTimeView != null) {
         blinkController.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startTimeBlink() {
      if (blinkController != null) {
         blinkController.start();
      }
   }

   /**
    * The seek bar may have been dropped in onStop, so it is looked up again before being reset.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Refreshes the controls from the service. With a bound service on this playlist the seek bar
    * gets the track duration as its maximum, the current position, both time texts and a
    * one-second progress loop while playing; otherwise the bar is disabled, the times read 0:00
    * and the title reads no_track.
    */
   private void updatePlayerUi() {
      // Always looked up again, since onStop sets seekBar to null and progressUpdater stops
      // rescheduling while it is null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               final int maxPos = audioService.getDuration();
               seekBar.setMax(maxPos);
               // If now playing text has not yet been reported from
               // audio service (e.g. at start of stream) set
               // track title to value from audio service.
               if (trackTitleView == null || statusText == null
                       || statusText.equals
                       (getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTitle());
               }
               int currentPosition = audioService.getPosition();
               String positionText;
               // A position of -1 means the service has none; the bar goes to 0 and the time shows
               // 0:00.
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  positionText = TimeFormatter.format(currentPosition);
               } else {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }
               setCurrentTimeText(positionText);
               int duration = audioService.getDuration();
               // A duration of -1 is shown as 0:00, the same way as a missing position.
               String totalText = duration != -1 ? TimeFormatter
                       .format(duration) : "0:00";
               setTotalTimeText(totalText);
               if (audioService.isPlaying()) {
                  // Starts the update loop; progressUpdater posts itself again each second while
                  // the service keeps playing.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               // Reset to beginning
               seekBar.setProgress(0);
            }
            // The listener is replaced on every refresh. Only drags by the user seek, and only
            // when this playlist is the service's, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new
                                                       SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int
                       progress,
                       boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter
                             .format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            // No track loaded
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so no row keeps a playing mark after the service lost its
            // track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Returns true only for a non-null URL that differs from lastBadUrl; a null URL gives false.
    * onPrepareDialog uses it to decide whether a live stream's metadata is fetched or empty
    * metadata is shown at once.
    */
   private boolean isNewBadUrl(String url) {
      boolean isNew = false;
      if (url != null && !url.equals(lastBadUrl)) {
         isNew = true;
      }
      return isNew;
   }

   /**
    * Runs on the UI thread through seekBar.postDelayed. The loop ends as soon as the service is
    * null, the seek bar field is null after onStop, or the service is no longer playing.
    */
   private Runnable progressUpdater = new Runnable() {

      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  String timeText = TimeFormatter.format(position);
                  setCurrentTimeText(timeText);
               } else {
                  // Here the position is -1; the time text shows 0:00.
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Re-schedule progress update
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Connection for AudioService. On connect it refreshes the controls, restarts the blink if the
    * service is paused on this list, and settles which playlist object both sides use. It then
    * plays any pending track; autoPlayTrack takes priority over playFirstTrackOnResume, and both
    * are cleared so a later rebind does not play again.
    */
   private ServiceConnection playerConnection = new
           ServiceConnection() {

              @Override
              public void onServiceConnected(ComponentName name,
                                             IBinder binder) {

                 // The service reference read from the binder is checked for null in the steps
                 // below, so a missing service only skips those steps.
                 LocalBinder b = (LocalBinder) binder;
                 audioService = (AudioService) b.service.get();
                 serviceBound = true;

                 updatePlayerUi();

                 if (audioService != null && isCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState
                            .Paused) {
                       startTimeBlink();
                    }
                 }

                 if (playlist != null && audioService != null) {
                    // Determine if service playlist remains
                    // unchanged from before activity was stopped.
                    Playlist servicePlaylist = audioService
                            .getPlaylist();
                    // A service list that is null or empty counts as having no playlist, and the
                    // activity's list is handed to the service.
                    if (servicePlaylist != null && servicePlaylist
                            .size() != 0) {
                       // When the lists match, the service's own object is adopted, so its current
                       // index and playback state show directly in the rows.
                       if (playlist.matches
                               (servicePlaylist)) {
                          playlist = servicePlaylist;
                          // The service's startIndex is reset to 0 and setAutoStart(false) is
                          // called, as is done elsewhere in this class whenever the service is
                          // handed a playlist.
                          audioService.startIndex = 0;
                          audioService.setAutoStart(false);
                          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                          if (adapter != null) {
                             adapter.setPlaylist(servicePlaylist);
                          }
                       }
                    } else {
                       // Service has no playlist yet:
                       // hand it the current one
                       audioService.setPlaylist(playlist);
                       audioService.startIndex = 0;
                       audioService.setAutoStart(false);
                    }
                    // autoPlayTrack comes from the launching intent's AutoPlayTrack extra.
                    if (autoPlayTrack >= 0) {
                       playTrackAt(autoPlayTrack);
                       autoPlayTrack = -1;
                       playFirstTrackOnResume = false;
                    } else if (playFirstTrackOnResume) {
                       playTrackAt(0);
                       playFirstTrackOnResume = false;
                    }
                 }
                 updateModeIndicators();
              }

              // Only the flag is cleared; audioService keeps its reference until onDestroy.
              @Override
              public void onServiceDisconnected(ComponentName name) {
                 serviceBound = false;
              }
           };

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * False whenever the service or the playlist is null; otherwise Playlist.matches decides. Most
    * controls and the service receiver use it to check that the service is playing this list.
    */
   private boolean isCurrentPlaylist() {
      return (audioService != null &&
              playlist != null && playlist.matches
              (audioService.getPlaylist()));
   }

   /**
    * The stored preference defaults to OFF, so the playlist and service fallbacks below are used
    * only when getAppPreferences returns null.
    */
   private RepeatMode getRepeatMode() {

      RepeatMode repeatMode = null;

      SharedPreferences pref = getAppPreferences();
      if (pref != null) {
         repeatMode = RepeatMode.valueOf(pref.getString
                 (PREF_REPEAT_MODE, RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
    */
   private PlaylistMode getShuffleMode() {
      PlaylistMode playlistMode = null;
      SharedPreferences pref = getAppPreferences();
      if (pref != null) {
         playlistMode =
                 PlaylistMode.valueOf(pref.getString
                         (PREF_PLAYLIST_MODE
                                 , PlaylistMode.SEQUENTIAL.name()));
      }
      if (playlistMode == null) {
         if (playlist != null) {
            playlistMode = playlist.playlistMode;
         } else if (audioService != null) {
            playlistMode = audioService.getPlaylistMode();
         } else {
            playlistMode = PlaylistMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }

   /**
    * Applies a shuffle mode to both playlists, updates the indicator, stores the mode and shows
    * the optional message. Choosing SHUFFLE reshuffles the activity's list every time. When the
    * service holds the very same object, hasSameTracks holds and the service list is not shuffled
    * a second time.
    */
   private void setShuffleMode(PlaylistMode playlistMode,
                                String message) {
      if (playlist != null) {
         playlist.playlistMode = playlistMode;
         if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist playlistOnService = null;
      if (audioService != null) {
         playlistOnService = audioService.getPlaylist();
      }
      if (playlistOnService != null) {
         playlistOnService.playlistMode = playlistMode;
         if (playlistMode == PlaylistMode.SHUFFLE) {
            boolean newShuffleList = true;
            if (playlist != null) {
               // Reuse shuffle play list if same contents
               if (playlistOnService.hasSameTracks(playlist)) {
                  newShuffleList = false;
               }
            }
            if (newShuffleList) {
               playlistOnService.shuffle();
            }
         }
      }

      // The indicator and the stored preference are updated even when neither playlist exists, so
      // the choice applies to the next list loaded.
      updateShuffleIndicator(playlistMode);

      SharedPreferences pref = getAppPreferences();
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE,
                    playlistMode.name());
            // commit writes synchronously, so the new mode is stored before the toast is shown.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }

   }

   /**
    * SHUFFLE tints the current icon with primaryColor; any other mode reloads the plain shuffle
    * drawable and tints it with the dimmer secondaryColor.
    */
   private void updateShuffleIndicator(PlaylistMode playlistMode) {

      ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         switch (playlistMode) {
            case SHUFFLE:
               shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
            default:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The mode goes to the service first, then to the activity's playlist, then to the indicator
    * and the stored preference, so getRepeatMode reads the new value on the next click.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message) {

      // Update mode on Audio service
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      // Update mode in current play list
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      // Update indicator on activity
      updateRepeatIndicator(repeatMode);

      // Save preference
      SharedPreferences pref = getAppPreferences();
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      // Show message if supplied
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * ALL_TRACKS and ONE_TRACK use the primary tint with the repeat and repeat-one drawables; OFF
    * uses the repeat drawable with the secondary tint.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode) {

      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         switch (repeatMode) {
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case OFF:
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Both indicators are drawn from the stored preferences, so they show what the next list will
    * use even before the service is bound.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Both buttons share one click listener, which tells them apart by which; back or a touch
    * outside goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener
                                             clickListener,
                                     DialogInterface.OnCancelListener
                                             cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   /**
    * Exactly one of the two buttons is visible: pause only when playing and this playlist is the
    * service's, play in every other case. Both buttons are looked up on first use.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {

      boolean showPlay = true;
      if (isPlaying && isCurrentPlaylist()) {
         showPlay = false;
      }

      if (playButton == null) {
         playButton = (ImageButton)
                 findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPlay) {
            playButton.setVisibility(View.VISIBLE);
         } else {
            playButton.setVisibility(View.GONE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)
                 findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPlay) {
            pauseButton.setVisibility(View.GONE);
         } else {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Fills the info fields for an item. With real metadata the title gets two line breaks and the
    * current song added, and the stream block lists five lines: online or offline status, current
    * and unique listeners, peak listeners, maximum listeners and bitrate. Artist, album and year
    * are always cleared; the description comes from the item.
    */
   private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
      String shoutcast;
      // The metadata is compared by reference with the object TrackMetadata.empty() returns, and
      // in that case it counts as no metadata.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String newline = System.getProperty("line.separator");
         if (metadata.getCurrentSong().length() > 0) {
            trackTitle = item.title
                    + newline + newline
                    + metadata.getCurrentSong();
         } else {
            trackTitle = item.title;
         }
         // Show shoutcast metadata
         shoutcast = getString(metadata.streamStatus != 0 ?
                 R.string.metadata_status_online :
                 R.string.metadata_status_offline) +
                 newline + getString(R.string.metadata_current_listeners,
                 metadata.currentListeners, metadata.uniqueListeners) +
                 newline + getString(R.string.metadata_peak_listeners,
                 metadata.peakListeners) +
                 newline + getString(R.string.metadata_max_listeners,
                 metadata.maxListeners) +
                 newline + getString(R.string.metadata_bitrate,
                 metadata.bitrate);
      } else {
         trackTitle = item.title;
         shoutcast = "";
      }
      trackShoutcast = shoutcast;
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * Completion point of the metadata fetches. The task and pending item are cleared on the
    * calling thread, while the dialog work is posted to uiHandler so it runs on the UI thread. The
    * progress dialog is removed rather than dismissed, so onCreateDialog builds it fresh next
    * time.
    */
   void showTrackInfo(final AudioItem item,
                                          final TrackMetadata
                                                  metadata) {
      metadataTask = null;
      pendingTrackInfoItem = null;
      if (uiHandler != null) {
         uiHandler.post(new Runnable() {

            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_METADATA);
               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadUrl(item.uri);
            }
         });
      }
   }
   // The steps the track-info callbacks run around filling the dialog fields.
   void clearMetadataTask() {
      metadataTask = null;
   }
   void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
   }
   void clearPendingTrackInfoItem() {
      pendingTrackInfoItem = null;
   }

   @Override
   public void onClick(View view) {

      // A null view is ignored, so a stray call cannot start the service.
      if (view == null) {
         return;
      }

      Intent serviceIntent = null;

      int viewId = view.getId();

      // Play hands the activity's playlist to the service and asks it to play from the playlist's
      // current index, or from 0 when there is no playlist; nothing happens until the service is
      // bound.
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // The action comes from the service and the component is the service's class, so the
            // service gets the command through startService rather than through a broadcast.
            serviceIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass()
            );

            int startTrackIndex = playlist != null ?
                    playlist.getCurrentIndex() : 0;
            serviceIntent.putExtra(
                    "com.Tortera.rhoma.extra.TRACK_INDEX",
                    startTrackIndex);
            serviceIntent.putExtra(
                    "com.Tortera.rhoma.extra.PLAYER_TYPE",
                    0);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            serviceIntent = new Intent(
                    audioService.getPauseAction(), null, this,
                    audioService.getClass()
            );
            startService(serviceIntent);
         }
      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            serviceIntent = new Intent(
                    audioService.getStopAction(), null, this,
                    audioService.getClass()
            );
            startService(serviceIntent);
         }
      } else if (viewId == R.id.prev) {
         // When the service is not on this playlist, previous and next only move the local index
         // and redraw the rows, choosing a track without playing it.
         if (isCurrentPlaylist()) {
            serviceIntent = new Intent(
                    audioService.getPrevAction(), null, this,
                    audioService.getClass()
            );
            startService(serviceIntent);
         } else if (playlist != null) {
            playlist.previous();
            // Force adapter to refresh display
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(
                    this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
         }
      } else if (viewId == R.id.next) {
         if (isCurrentPlaylist()) {
            serviceIntent = new Intent(
                    audioService.getNextAction(), null, this,
                    audioService.getClass()
            );
            startService(serviceIntent);
         } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               // Force adapter to refresh display
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(
                    this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
         }
      } else if (viewId == R.id.indicator_shuffle) {
         // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
         // new state.
         PlaylistMode playlistMode = getShuffleMode();
         if (playlistMode == PlaylistMode.SEQUENTIAL) {
            playlistMode = PlaylistMode.SHUFFLE;
            String message = getString(
                    R.string.audio_shuffle_is_on);
            setShuffleMode(playlistMode, message);
         } else {
            playlistMode = PlaylistMode.SEQUENTIAL;
            String message = getString(
                    R.string.audio_shuffle_is_off);
            setShuffleMode(playlistMode, message);
         }
      } else if (viewId == R.id.indicator_repeat) {
         // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
         // with a toast for each step.
         RepeatMode repeatMode = getRepeatMode();
         String message = null;
         switch (repeatMode) {
            case OFF:
               // Change repeat to one track mode
               repeatMode = RepeatMode.ONE_TRACK;
               message = getString(R.string
                       .repeating_current_song);
               setRepeatMode(repeatMode, message);
               break;
            case ONE_TRACK:
               // Change repeat to all tracks mode
               repeatMode = RepeatMode.ALL_TRACKS;
               message = getString(R.string
                       .repeating_all_songs);
               setRepeatMode(repeatMode, message);
               break;
            case ALL_TRACKS:
               // Change repeat off
               repeatMode = RepeatMode.OFF;
               message = getString(R.string.repeat_is_off);
               setRepeatMode(repeatMode, message);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Created when the activity is constructed, which Android does on the main thread, so posts run
    * on the UI thread; background callbacks use it to reach the dialogs.
    */
   private final Handler uiHandler = new Handler();

   /**
    * The playlist travels through Audio498055_PlaylistManager.setCurrentPlaylist rather than in
    * the intent, and it is set before the save request is started.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent
              ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.SAVE", null,
                      this, Audio498055_PlaylistManager.class);
      saveIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME",
              DEFAULT_PLAYLIST_FILE);
      Audio498055_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Gives a newly loaded list to the service and carries over the service's position and state.
    * If the service plays a different list that also fails to match the new one, it is left alone.
    * Otherwise the playing item's index is found in the new list and the service's playback state
    * is copied onto it. A null service or list does nothing.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.sync();
            // Callers in this class assign the new list to playlist before calling, so the sameAs
            // test normally compares the service list with the new one.
            if (!servicePlaylist.sameAs(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // The service's own index is kept while the new list holds there the item the service
               // is playing. Otherwise the playing item is looked up in the new list, first as an
               // item and then by URI. For example, if the service says index 4 but that item now
               // sits at 2 in the reloaded list, index 2 is used.
               int currentIndex = servicePlaylist.getCurrentIndex();
               // Check if compatible
               if (currentIndex == -1 || !AudioItem.areSame(
                       newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     currentIndex = newPlaylist.indexOf(item);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOf(item.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               // Update index in new play list if valid
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // Copy player state to playlist
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Runs whenever the service is bound, so the service always ends up holding the new list
         // unless the early return above was taken.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Each context item carries the row position as its item id and the action as its group id,
    * both set by onCreateItemContextMenu. Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to
    * 13 and 19 work on the cache, 14 to 18 control playback, and any other group goes to the
    * superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int contextId = menuItem.getItemId();
      // Items with id -1 do not belong to a row and go to the superclass.
      if (contextId == -1) {
         return super.onContextItemSelected(menuItem);
      }
      int groupId = menuItem.getGroupId();

      switch (groupId) {
         case 1:
            // Write-settings access is settled first, so the storage permission step can assume
            // it; without it the user is sent to the system screen, and the request is replayed
            // from onActivityResult.
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(SET_RINGTONE_REQUEST, contextId);
               } else {
                  requestWriteSettingsAndSet(SET_RINGTONE_REQUEST, contextId);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST, contextId);
               } else {
                  requestWriteSettingsAndSet(SET_NOTIFICATION_SOUND_REQUEST, contextId);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(SET_ALARM_SOUND_REQUEST, contextId);
               } else {
                  requestWriteSettingsAndSet(SET_ALARM_SOUND_REQUEST, contextId);
               }
            }
            break;
         case 4:
            // Share sends a plain-text ACTION_SEND with the row's now-playing text, falling back
            // to listening_to with the app name when that text is empty.
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(contextId);
                  if (item != null) {
                     String message = getNowPlayingText(item);
                     if (message.length() == 0) {
                        message = getString(R.string.listening_to,
                                AppResources.getAppName(this, appNameRes));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
                  } else {
                     Toast.makeText
                             (this,
                                     R.string.error_could_not_get_selected_item,
                                     Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText
                          (this,
                                  R.string.error_no_playlist,
                                  Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6:
            // Get Info menu selected
            if (playlist != null) {
               AudioItem item = playlist.getItem(contextId);
               if (item != null) {
                  item.type.isLiveStream();
                  pendingTrackInfoItem = item;
                  showDialog(DIALOG_GETTING_METADATA);
               }
            }
            break;
         // Download and play builds a PendingIntent that plays this row on AudioService once the
         // download ends, carrying the playlist id, the manager prefix, the title and a nested
         // PendingIntent that loads the playlist file. Live streams and rows that are not
         // cacheable are skipped.
         case 11:
            // Download and play menu selected
            if (playlist != null) {
               AudioItem item = playlist.getItem(contextId);
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  // PendingIntents that differ only in extras are treated by Android as the same
                  // one, so a new request code from IdGenerator for each download keeps an earlier
                  // play intent's extras from being reused.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist =
                          playlist;
                  String title = item.title;
                  Intent playIntent = new
                          Intent("com.Tortera.rhoma.audio.action.PLAY", null,
                          this,
                          AudioService.class);
                  playIntent.putExtra("com.Tortera.rhoma.extra.TRACK_INDEX",
                          contextId);
                  playIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE",
                          0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra
                             ("com.Tortera.rhoma.extra.PLAYLIST_ID",
                                     currentPlaylist.id);
                  }
                  playIntent.putExtra
                          ("com.Tortera.rhoma.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio498055_PlaylistManager.getPrefix());
                  if (title != null && !title
                          .isEmpty()) {
                     playIntent.putExtra
                             ("com.Tortera.rhoma.extra.TITLE",
                                     title);
                  }
                  // Add intent to load playlist
                  // if needed.
                  Intent loadIntent = Audio498055_PlaylistManager.createLoadIntent
                          (this, DEFAULT_PLAYLIST_FILE);
                  playIntent.putExtra
                          ("com.Tortera.rhoma.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, IdGenerator
                                                  .next(), loadIntent,
                                          0));
                  PendingIntent playAfterDnl =
                          PendingIntent
                                  .getService
                                          (this,
                                                  requestCode,
                                                  playIntent,
                                                  0);
                  if (playAfterDnl != null) {
                     // A bound cache service is called directly; otherwise AudioCacheService is
                     // started with the same URI and the play intent as extras.
                     if (cacheService != null) {
                        cacheService
                                .startDownload(item
                                                .uri,
                                        false,
                                        true,
                                        playAfterDnl);
                     } else {
                        Intent cacheIntent =
                                new Intent
                                        ("com.Tortera.rhoma.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                        cacheIntent.putExtra
                                ("com.Tortera.rhoma.extra.FROM_URI",
                                        item.uri);
                        cacheIntent.putExtra
                                ("com.Tortera.rhoma.extra.AUTOPLAY",
                                        true);
                        cacheIntent.putExtra
                                ("com.Tortera.rhoma.extra.AUTOPLAY_INTENT",
                                        playAfterDnl);
                        startService(cacheIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG)
                             .show();
                  }
               }
            }
            break;
         // Queues a download with no autoplay, through the bound service when possible and
         // otherwise through a DOWNLOAD intent.
         case 12:
            // Add to cache queue menu selected
            if (playlist != null) {
               AudioItem item = playlist.getItem(contextId);
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(item
                             .uri);
                  } else {
                     Intent intent = new Intent
                             ("com.Tortera.rhoma.AudioCache.action.DOWNLOAD",
                                     null,
                                     getApplicationContext(),
                                     AudioCacheService.class);
                     intent.putExtra
                             ("com.Tortera.rhoma.extra.FROM_URI",
                                     item.uri);
                     intent.putExtra
                             ("com.Tortera.rhoma.extra.AUTOPLAY",
                                     false);
                     startService(intent);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; there is no intent fallback for it.
         case 13:
            // Remove from cache menu option selected
            if (playlist != null && cacheService !=
                    null) {
               AudioItem item = playlist.getItem(contextId);
               if (item != null) {
                  cacheService.cancelDownload(item.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Play menu option selected
            playTrackAt(contextId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop act only when the row is the current track of the list the service is
         // playing; on any other row nothing happens.
         case 16:
            // Pause the current track
            if (audioService != null && playlist != null) {
               boolean isCurrent = false;
               if (playlist.matches(audioService
                       .getPlaylist())) {
                  if (playlist.isCurrentIndex
                          (contextId)) {
                     isCurrent = true;
                  }
               }
               if (isCurrent) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(
                          audioService.getPauseAction(), null, this,
                          audioService.getClass()
                  );
                  startService(pauseIntent);
               }
            }
            break;
         case 17:
            // Stop the current track
            if (audioService != null && playlist != null) {
               boolean isCurrent = false;
               if (playlist.matches
                       (audioService.getPlaylist())) {
                  if (playlist.isCurrentIndex(contextId)) {
                     isCurrent = true;
                  }
               }
               if (isCurrent) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(
                          audioService.getStopAction(), null, this,
                          audioService.getClass()
                  );
                  startService(stopIntent);
               }
            }
            break;
         // Resetting the current track seeks the service to 0 and zeroes its stored progress; on
         // any other row only the stored progress is zeroed, and only when the cache service is
         // bound. The rows are redrawn only if something changed.
         case 18:
            // Reset the track's saved position
            if (audioService != null && playlist != null) {
               boolean changed = false;
               boolean isCurrent = false;
               if (playlist.matches
                       (audioService.getPlaylist())) {
                  if (playlist.isCurrentIndex(contextId)) {
                     isCurrent = true;
                  }
               }
               if (isCurrent) {
                  // Reset current track to beginning
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.updateProgress(playlist.getUri
                             (contextId), 0);
                  }
                  changed = true;
               } else if (cacheService != null) {
                  cacheService.updateProgress(playlist.getUri
                          (contextId), 0);
                  changed = true;
               }
               if (changed) {
                  // Notify list adapter dataset
                  // changed
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached file for the row, directly or through a DELETE intent when the cache
         // service is not bound.
         case 19:
            if (playlist != null) {
               AudioItem item = playlist.getItem(contextId);
               if (item != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(item.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.Tortera.rhoma.AudioCache.action.DELETE",
                             null,
                             getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.Tortera.rhoma.extra.FROM_URI", item.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   private int lastRotation = -1;

   /**
    * Asks the playlist manager to build the playlist again from the four resource arrays and save
    * it afterwards. A playlist with this activity's id, modes and owner class is published first,
    * and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    * The id string must match the one used in onCreate.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent
              ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.EXPAND", null,
                      getApplicationContext(),
                      Audio498055_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander
              (this);
      String id = "Audio498055/playlist_934271_787860_498055";
      expander.id = id;
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.playlistMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass()
              .getName();
      Audio498055_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra(
              "com.Tortera.rhoma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498055_track_files);
      expandIntent.putExtra(
              "com.Tortera.rhoma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498055_track_titles);
      expandIntent.putExtra(
              "com.Tortera.rhoma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498055_track_descriptions);
      expandIntent.putExtra(
              "com.Tortera.rhoma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498055_track_types);
      expandIntent.putExtra(
              "com.Tortera.rhoma.PlaylistManager.extra.FILENAME",
              DEFAULT_PLAYLIST_FILE);
      expandIntent.putExtra(
              "com.Tortera.rhoma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true);
      startService(expandIntent);
      startRefreshIndicator();
   }

   /**
    * A cancelled task stops at its next per-item isCancelled check and, being cancelled, never
    * reaches onPostExecute, so only the newest sync redraws the list.
    */
   private void startCacheSync() {
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   /**
    * Shows the current playlist. It starts a cache sync, creates the adapter the first time or
    * swaps in the list, and scrolls back to the row saved by savePlaybackState, or 0. It then
    * plays a pending request only when the service is stopped or paused on another list, so a
    * track already playing or paused here is left alone. Without a bound service the requests wait
    * for onServiceConnected.
    */
   private void refreshPlaylistAdapter() {

      if (recyclerView == null) {
         return;
      }
      startCacheSync();

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter
                 (new AudioListAdapter(this, this, this, playlist,
                         R
                                 .layout.audio_list_row_audio498055
                 ));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Repositions list
      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

      if (preferences != null) {
         int index = preferences.getInt(PREF_LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // Align playlist with any playback for current item
      if (playlist != null) {
         if (audioService != null) {
            if (autoPlayTrack >= 0) {
               // Check if playlists are the same
               boolean isCurrentPlaylist = false;
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.matches
                       (servicePlaylist)) {
                  isCurrentPlaylist = true;
               }
               // If stopped, or paused on another playlist,
               // start the requested track
               if (audioService.isStopped()
                       || (audioService.isPaused()
                       && !isCurrentPlaylist)) {
                  playTrackAt(autoPlayTrack);
               }
               // autoPlayTrack is cleared even when nothing was played, so the request is used at
               // most once.
               autoPlayTrack = -1;
            } else if (playFirstTrackOnResume) {
               boolean isCurrentPlaylist = false;
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.matches
                       (servicePlaylist)) {
                  isCurrentPlaylist = true;
               }
               // If stopped, or paused on another playlist,
               // start the first track
               if (audioService.isStopped()
                       || (audioService.isPaused()
                       && !isCurrentPlaylist)) {
                  playTrackAt(0);
               }
            } else {
               // Auto play not set, don't change track
               return;
            }
            playFirstTrackOnResume = false;
         }
      }
   }

   /**
    * A fixed file name, unlike getPreferences, so the repeat and shuffle modes stored here are not
    * tied to this activity class.
    */
   private SharedPreferences getAppPreferences() {
      return getSharedPreferences("com.Tortera.rhoma.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Only the write-settings screen is handled here. Access is checked again instead of reading
    * resultCode; if it was granted, the stored request is replayed through the storage permission
    * step, and otherwise it is dropped. The superclass always sees the result as well.
    */
   @Override
   protected void onActivityResult(int requestCode, int
           resultCode, Intent data) {
      if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
         if (canWriteSettings()) {

            // Try set request again, Write settings
            // access is allowed now
            if (pendingRequestCode != -1 && pendingItemIndex !=
                    -1) {
               setRingtoneWithPermission(pendingRequestCode,
                       pendingItemIndex);
            }
         } else {
            // Write settings access denied,
            // request cancelled.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The same file name is used for loading, saving, expanding and the load intent nested in the
    * download-and-play request.
    */
   private static final String DEFAULT_PLAYLIST_FILE =
           "Audio498055_playlist.json";

   /**
    * maxAge is in milliseconds and travels to the manager as MAX_AGE_MILLISECS. The answer comes
    * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one starts an
    * expansion.
    */
   private void loadPlaylist(long maxAge) {
      Intent loadIntent = new Intent
              ("com.Tortera.rhoma.Audio498055.PlaylistManager.action.LOAD", null,
                      this, Audio498055_PlaylistManager.class);
      loadIntent.putExtra("com.Tortera.rhoma.PlaylistManager.extra.FILENAME",
              DEFAULT_PLAYLIST_FILE);
      loadIntent.putExtra
              ("com.Tortera.rhoma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAge);
      startService(loadIntent);
   }

   /**
    * Below API 23 (M) there is no separate permission for this, so true is returned; from M on,
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }

   /**
    * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
    * NONE does. It hides the ringtone entry and blocks TYPE_RINGTONE on devices without a phone.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyService = (TelephonyManager)
              getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasTelephony = true;
      if (telephonyService != null) {
         hasTelephony = telephonyService.getPhoneType() !=
                 TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasTelephony;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu
              .audio_list_options_menu, menu);

      // The share item is pinned to the toolbar with its icon only when shareMenuVisible;
      // otherwise it is removed.
      if (shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction
                    (MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem
                    .SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for playlists the manager loads. A spinner requested before
      // the menu existed is started now that the item can hold it.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressActive) {
            startRefreshIndicator();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu
              (inflater, menu, false
              );
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout) findViewById(R.id
              .contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * With the menu item present, the spinner layout is set at once and progressActive becomes
    * false; without it progressActive becomes true so onCreateOptionsMenu starts it. For example,
    * a call from onCreate before the menu is built leaves progressActive true, and the first
    * onCreateOptionsMenu then sets the spinner.
    */
   private void startRefreshIndicator() {
      boolean needStart = true;
      if (refreshItem != null) {
         refreshItem
                 .setActionView(R.layout.refresh_progress);
         needStart = false;
      }
      progressActive = needStart;
   }

   @Override
   protected void onRestoreInstanceState(Bundle
                                                 savedInstanceState) {
      // Always call the superclass so it can
      // restore the view hierarchy.
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The metadata task is cancelled so its callback does not try to show a dialog for a destroyed
    * activity.
    */
   @Override
   protected void onDestroy() {

      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingTrackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Builds the screen. It inflates the controls, wires the buttons, restores the dialog and
    * refresh state, and reads the autoplay extra only on a fresh launch so recreation does not
    * play again. The playlist then either comes from the manager, as a load that may turn into an
    * expansion, or is built at once from the resource arrays. It finishes with the volume stream,
    * the content ad, the display rotation and the theme colours.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio498055_activity_title);
      ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
      if (controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
         controls.setInflatedId(ViewStub.NO_ID);
         View inflated = controls.inflate();
         if (inflated == null) {
            controls.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton)
                 findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)
                 findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)
              findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)
              findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setOnClickListener(this);
      }
      ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameRes == -1) {
         appNameRes = AppResources.getAppNameRes(this);
      }
      boolean handled = false;
      // Every saved field is restored before the playlist work below, since the dialog flags
      // change the load age.
      if (savedInstanceState != null) {
         // Check for previous show-dialog states
         showingTrackInfo =
                 savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         handled = showingTrackInfo;
         lastBadUrl = savedInstanceState.getString
                 (KEY_LAST_BAD_7_HTML);
         // Get audio item corresponding to track info
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable
                 (KEY_GETTING_TRACK_INFO);
         if (pendingTrackInfoItem != null) {
            handled = true;
         }
         // Get track info items
         trackTitle =
                 savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackAlbum =
                 savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackArtist =
                 savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackYear =
                 savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackShoutcast =
                 savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
         trackDescription =
                 savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY =
                 savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
         statusText =
                 savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressActive =
                 savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction =
                 savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable =
                 savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      }
      Intent intent = getIntent();
      // The extra is read only when there is no saved state, so rotating the screen does not
      // replay the launching request.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
         intent.getBooleanExtra(KEY_FROM_NOTIFICATION,
                 false);
      }
      playFirstTrackOnResume = false;
      // While the manager is still busy with an earlier load or expansion, no new load is started;
      // the spinner is shown instead if it is expanding.
      boolean isLoading = Audio498055_PlaylistManager.isLoading(this);
      if (!isLoading) {
         playlistExpandable = (Playlist.isExpandable(this,
                 R.array.Audio498055_track_types, R.array.Audio498055_track_files));
         if (playlistExpandable) {
            // Display progress indicator while expanding
            needRefreshAction = true;
            // 24 * 60 * 60 * 1000 is 86,400,000 ms.
            long maxAge = 24 * 60 * 60 * 1000; // 1 day
            // A restored info dialog or a pending info request lowers the age to 0.
            if (showingTrackInfo || handled) {
               maxAge = 0;
            }
            loadPlaylist(maxAge);
         } else {
            // Lists that need no manager are built right away from the four resource arrays with
            // the stored modes and shown immediately.
            Playlist.PlaylistExpander playlistExpander = new Playlist
                    .PlaylistExpander(this);
            String id = "Audio498055/playlist_934271_787860_498055";
            playlistExpander.id = id;
            Playlist.PlaylistExpander loadedExpander = playlistExpander.withTracks
                    (this, R.array.Audio498055_track_files,
                            R.array.Audio498055_track_titles,
                            R.array.Audio498055_track_descriptions,
                            R.array.Audio498055_track_types);
            loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            loadedExpander.playlistMode = getShuffleMode();
            loadedExpander.repeatMode = getRepeatMode();
            loadedExpander.ownerClassName = getClass()
                    .getName();
            playlist = loadedExpander.build();
            refreshPlaylistAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable
                    (
                            this, R.array.Audio498055_track_types,
                            R.array.Audio498055_track_files
                    );
            needRefreshAction = playlistExpandable;
         }
         // Playlist is loading or being expanded by playlist manager:
         // refresh indicator.
         if (Audio498055_PlaylistManager.isExpanding(this)) {
            startRefreshIndicator();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adLayout = (LinearLayout) findViewById(R.id
              .contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
      applyThemeColors(-1);
   }

   /**
    * Works out the tint colours and applies them. A colour of -1 takes the primary colour from the
    * toolbar theme, if that theme attribute resolves, and any other value is used as it is. The
    * secondary colour blends the toolbar style with the primary, or equals it when the attribute
    * is missing. Buttons and times get the primary colour and the two mode indicators the
    * secondary.
    */
   private void applyThemeColors(int color) {

      if (color == -1) {
         int attrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
         if (attrId != 0) {
            primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, attrId));
         }
      } else {
         primaryColor = color;
      }
      secondaryColor = primaryColor;
      int attrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
      if (attrId != 0) {
         secondaryColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, attrId), primaryColor);
      }

      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(primaryColor);
      }
      TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) {
         timeCurrentView.setTextColor(primaryColor);
      }
      ImageView prevIcon = (ImageView) findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextIcon = (ImageView) findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(primaryColor);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return Audio498055.this.getString(R.string.Audio498055_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string array resource rather than from code.
      String[] parentClassNames = Audio498055.this.getResources()
              .getStringArray(R.array.activity_000_classes);
      return parentClassNames;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Saving here, not in onStop, means the list position and playback state are stored whenever
    * the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingConfig = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set true while a configuration change keeps state and reset to false in the next onPause.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is read from the live dialog only while it is shown; in other cases the
    * scroll key is not written and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      // Always call the superclass so it can save the view hierarchy state
      super.onSaveInstanceState(savedInstanceState);
      if (pendingTrackInfoItem != null) {
         savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
      }
      savedInstanceState.putString
              (KEY_LAST_BAD_7_HTML, lastBadUrl);
      savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView
                 .findViewById(R.id.scrollview);
         if (scrollView != null) {
            // Store current scroll positions
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt
                    (KEY_TRACK_INFO_SCROLLY, trackInfoScrollY
                    );
         }
      }
      savedInstanceState.putString
              (KEY_TRACK_INFO_TITLE, trackTitle);
      savedInstanceState.putString
              (KEY_TRACK_INFO_ALBUM, trackAlbum);
      savedInstanceState.putString
              (KEY_TRACK_INFO_ARTIST, trackArtist);
      savedInstanceState.putString
              (KEY_TRACK_INFO_YEAR, trackYear);
      savedInstanceState.putString
              (KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
      savedInstanceState.putString
              (KEY_TRACK_INFO_DESCRIPTION, trackDescription);
      savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
      savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
      savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
   }

   /**
    * Stores the first fully visible row, or 0 when none is, in this activity's preferences,
    * together with the playlist's playback state name and current index when a playlist exists;
    * refreshPlaylistAdapter scrolls back to that row.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int position = layoutManager
                 .findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            // If no visible view computed
            position = 0;
         }
         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt(PREF_LIST_INDEX, position);
               if (playlist != null) {
                  editor.putString(PREF_KEY_PLAYER_STATE,
                          playlist.playbackState.name());
                  editor.putInt(PREF_KEY_CURRENT_TRACK_INDEX,
                          playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Binds the player service only when no binding is active or pending, and binds the cache
    * service on every start, since onStop unbinds it every time. It registers three local
    * receivers whose null checks prevent double registration, then draws the controls, which stay
    * disabled until the player connection arrives.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Get preferred player type
      playerType = PodcastPreferences.getPlayerType
              (this);

      // Bind audio player service
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         // The START action and player type 0 go with the bind intent, and BIND_AUTO_CREATE
         // creates the service if it is not running.
         Intent serviceIntent = new Intent(
                 "com.Tortera.rhoma.audio.action.START",
                 null, this, AudioService.class
         );
         serviceIntent.putExtra("com.Tortera.rhoma.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // Register a receiver for audio player state change events
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter
                 ("com.Tortera.rhoma.broadcast.STATE_CHANGED");
         intentFilter.addAction
                 ("com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction(
                 "com.Tortera.rhoma.broadcast.POSITION_CHANGED");
         intentFilter.addAction
                 ("com.Tortera.rhoma.broadcast.TRACK_CHANGED");
         intentFilter.addAction(
                 "com.Tortera.rhoma.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver
                    (audioServiceReceiver, intentFilter);
         }
      }

      // Register a receiver for set ringtone events
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter
                 ("com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction
                 ("com.Tortera.rhoma.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver
                    (setRingtoneReceiver, intentFilter);
         }
      }

      // Register a receiver for playlist load/save/expand actions
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter
                 ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction
                 ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction
                 ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction
                 ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction
                 ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver
                    (playlistManagerReceiver, intentFilter);
         }
      }

      updatePlayerUi();
   }

   /**
    * A cached file counts as available only with the cache service bound, a non-empty path and a
    * file that exists on disk.
    */
   private boolean isCachedFileAvailable(String filePath) {
      return cacheService != null && filePath != null && filePath.length() > 0
              && new File(filePath).exists();
   }

   /**
    * Background pass that matches cache entries to disk and to playback. It reads the activity's
    * fields from a worker thread and reports through its Boolean result whether any entry changed,
    * so the list is redrawn only then.
    */
   final class CacheSyncTask extends AsyncTask<Void,
           Void, Boolean> {

      /**
       * Set before execute is called; the task has no other route to the activity.
       */
      Audio498055 activity;

      @Override
      protected Boolean doInBackground(Void... params) {
         boolean changed = false;
         if (activity.playlist != null && activity.cacheService !=
                 null) {
            // Wi-Fi being connected decides whether a cached file counts as saved; a mobile
            // connection being present decides whether queued downloads are started.
            boolean allowWifiUse = ConnectivityChecker.isWifiConnected();
            boolean allowMeteredUse = ConnectivityChecker.isMobileConnected();
            if (activity.audioService != null) {
               boolean isCurrentPlaylist = activity
                       .playlist.matches(activity.audioService
                       .getPlaylist());
               // When this list is not the service's, AudioItem.empty() is the item compared
               // against, and the current-track updates below still require isCurrentPlaylist.
               AudioItem currentItem = isCurrentPlaylist ?
                       activity.audioService.getCurrentItem() :
                       AudioItem.empty();
               int n = activity.playlist.size();
               for (int i = 0; i < n && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item
                             .isSameAs(currentItem);
                     if (activity.cacheService.hasItem(url)) {
                        // Cache entry exists
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // A saved entry loses its saved flag when Wi-Fi is off or the file is
                        // gone. For example, a saved file with Wi-Fi off is marked unsaved and
                        // marked saved again by a later pass once Wi-Fi returns.
                        if (cacheItem.saved) {
                           if (!(allowWifiUse && activity.isCachedFileAvailable(cacheItem.filePath))) {
                              // Reset cache entry for cached item
                              // with no file system content
                              activity.cacheService.setItemSaved(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.status ==
                                CacheItem.CacheItemStatus.DOWNLOADED) {
                           if (allowWifiUse && activity.isCachedFileAvailable(cacheItem.filePath)) {
                              // Reset cache status for item
                              // with file system content
                              activity.cacheService.setItemSaved
                                      (url, true);
                           } else {
                              activity.cacheService.setItemStatus(url,
                                      CacheItem.CacheItemStatus.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheItemStatus status =
                                cacheItem.status;
                        // Queued downloads start only when the item is cacheable and not a live
                        // stream, the same test used by the download menu actions.
                        if (allowMeteredUse && status ==
                                CacheItem.CacheItemStatus.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              // Start downloading file for
                              // queued audio
                              activity.cacheService.downloadFile(item.uri);
                           }
                        } else if ((status == CacheItem.CacheItemStatus.PLAYING || status ==
                                CacheItem.CacheItemStatus.STREAMING)
                                && (!isCurrentPlaylist || !isCurrent)) {
                           // Clear playing or streaming
                           // status as current track has
                           // changed
                           activity.cacheService.setItemStatus
                                   (url,
                                           CacheItem.CacheItemStatus.STOPPED
                                   );
                           changed = true;
                        }
                     }

                     // The service's current row gets STREAMING or PLAYING while it plays and
                     // PAUSED while it is paused; a stopped service leaves that row's status as it
                     // is.
                     if (isCurrentPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              // Update cache status to show
                              // item is streaming
                              activity.cacheService.setItemStatus
                                      (url,
                                              CacheItem.CacheItemStatus.STREAMING);
                           } else {
                              // Update cache status
                              // to show item is playing
                              activity.cacheService.setItemStatus
                                      (url,
                                              CacheItem.CacheItemStatus.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           // Update cache status to show
                           // item is paused
                           activity.cacheService.setItemStatus
                                   (url,
                                           CacheItem.CacheItemStatus.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Check cached status for all items
               int n = activity.playlist.size();
               for (int i = 0; i < n && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.cacheService.hasItem(url)) {
                        // Cache entry exists
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.saved) {
                           if (!(allowWifiUse && activity.isCachedFileAvailable(cacheItem.filePath))) {
                              // Reset cache entry for cached item
                              // with no file system content
                              activity.cacheService.setItemSaved(url,
                                      false);
                              changed = true;
                           }
                        } else if (cacheItem.status ==
                                CacheItem.CacheItemStatus.DOWNLOADED) {
                           if (allowWifiUse && activity.isCachedFileAvailable(cacheItem.filePath)) {
                              // Reset cache status for item
                              // with file system content
                              activity.cacheService
                                      .setItemSaved(url, true);
                           } else {
                              activity.cacheService.setItemStatus
                                      (url,
                                              CacheItem.CacheItemStatus.NONE
                                      );
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Boolean changed) {
         // A cancelled task never redraws, so a newer sync started by startCacheSync has the last
         // word.
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               // Force list to refresh visual state
               RecyclerView.Adapter adapter = activity.recyclerView
                       .getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels the
    * sync, unbinds both services, unregisters the three receivers, drops the cached title and seek
    * bar views and stops the spinner. The player is unbound even when the bind was only requested,
    * because bindService was already called.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Save playlist if required
      if (playlistExpandable) {
         if (!Audio498055_PlaylistManager.isSaving(this)) {
            // Saves current playlist
            savePlaylist();
         }
      }

      // Stop cache synchronisation task
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (cacheServiceBound) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      // Unbind Audio service
      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      // Unregister the broadcast receivers
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver
                 (audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver
                 (setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver
                 (playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // With seekBar null, any progressUpdater run still posted ends without rescheduling.
      this.trackTitleView = null;
      this.seekBar = null;

      stopRefreshIndicator();
   }

   /**
    * Builds the managed dialogs opened through showDialog. The info dialog keeps its inflated view
    * in trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
    * showingTrackInfo. The progress dialog cancels the running fetch when the user cancels it.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {

      switch (dialogId) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater
                    .inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView
                    (trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface
                    .OnClickListener() {

               @Override
               public void onClick(DialogInterface dialogInterface,
                                   int i) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener
                    () {

               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            }).create();
         }
         case DIALOG_GETTING_METADATA: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string
                    .getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface
                    .OnCancelListener() {

               @Override
               public void onCancel(DialogInterface
                                            dialogInterface) {
                  // The dialog is removed rather than dismissed so it is rebuilt fresh, and
                  // onPrepareDialog starts a new fetch for the next request.
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_METADATA);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(dialogId);
      }
   }

   /**
    * Runs before every show. For the info dialog it fills the title, using track_has_no_title when
    * empty, and shows each section with its heading and divider only when its text is non-empty.
    * For the progress dialog it starts the metadata fetch for pendingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {

      super.onPrepareDialog(dialogId, dialog);

      if (dialogId ==
              DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (titleText != null) {
               String trackTitle = this.trackTitle;
               if (trackTitle == null || trackTitle
                       .length() == 0) {
                  trackTitle = getString(R.string
                          .track_has_no_title
                  );
               }
               titleText.setText(trackTitle);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // setTrackInfo sets artist, album and year to empty strings, so after it runs those
            // three sections are hidden.
            if (trackArtist != null && trackArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }

            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }

            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R
                            .id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }

            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                          .scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog has been laid out, when
                     // the scroll view knows its content height.
                     scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                           scrollView.scrollTo(0,
                                   trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (dialogId ==
              DIALOG_GETTING_METADATA) {
         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            // Get icy metadata from stream
            if (item.type.isLiveStream()) {
               boolean isNewBadUrl = isNewBadUrl(item.uri);
               if (isNewBadUrl) {
                  // Get metadata for stream
                  pendingTrackInfoItem = item;
                  TrackInfoFetchCallback metaDataCallback = new TrackInfoFetchCallback(this, item);
                  MetadataFetchTask fetchTask = new MetadataFetchTask(metaDataCallback);
                  metadataTask = fetchTask;
                  String[] params = {item.uri};
                  fetchTask.execute(params);
               } else {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               // Load metadata for track
               pendingTrackInfoItem = item;
               TrackInfoDialogCallback metaDataCallback = new TrackInfoDialogCallback(this, item);
               // Asset tracks are opened from the APK's assets, prefixed by the playlist folder
               // when one is set: folder "music" and URI "a.mp3" open "music/a.mp3".
               if (item.isAsset()) {
                  AssetDescriptorLoaderTask loaderTask = new AssetDescriptorLoaderTask(metaDataCallback);
                  metadataTask = loaderTask;
                  try {
                     String url = item.uri;
                     String folder = playlist.folder;
                     String filename = url;
                     if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + url;
                     }
                     AssetFileDescriptor descriptor = getAssets().openFd(filename);
                     AssetFileDescriptor[] params =
                             {descriptor};
                     loaderTask.execute(params);
                  } catch (IOException e) {
                     e.printStackTrace();
                     metadataTask = null;
                     pendingTrackInfoItem = null;
                     if (uiHandler != null) {
                        uiHandler.post(new ShowBasicInfoRunnable(this, item));
                     }
                  }
               } else {
                  // Get metadata for stream
                  StreamMetadataTask streamTask = new StreamMetadataTask(metaDataCallback);
                  metadataTask = streamTask;
                  String[] params = {item.uri};
                  streamTask.execute(params);
               }
            }
         } else {
            // Send message to clear dialog
            if (uiHandler != null) {
               uiHandler.post(new InfoFailedRunnable(this));
            }
         }
      }
   }

   /**
    * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
    * playlist, apply the stored modes, sync the service, refresh the list and redraw the
    * indicators. LOADED also saves the list and refreshes the controls, EXPANDED stops the
    * spinner, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         if ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // needSync has to be worked out before playlist is replaced, since it compares the
            // service's list with the old one; a service with no list always gets the new one.
            boolean needSync = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist == null || servicePlaylist.matches
                       (playlist)) {
                  // Synchronise audio service playlist if
                  // it is the same playlist.
                  needSync = true;
               }
            }

            // The modes come from the stored preferences, so the user's choice overrides whatever
            // the loaded file contains.
            RepeatMode repeatMode = getRepeatMode();
            PlaylistMode playlistMode = getShuffleMode();

            Playlist pl = Audio498055_PlaylistManager.getCurrentPlaylist();

            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               updateModeIndicators();

               savePlaylist();

               if (needSync) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updatePlayerUi();

               // The blink is restored after a reload if the service is still paused on this list.
               if (audioService != null && isCurrentPlaylist()
                       && audioService.getPlaybackState() == PlaybackState.Paused) {
                  startTimeBlink();
               }
            }
         } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            boolean needSync = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                  // Synchronise audio service playlist if
                  // it is the same playlist.
                  needSync = true;
               }
            }

            RepeatMode repeatMode = getRepeatMode();
            PlaylistMode playlistMode = getShuffleMode();

            Playlist currentPlaylist = Audio498055_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               updateModeIndicators();

               if (needSync) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshIndicator();
         } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.Tortera.rhoma.Audio498055.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusValue = intent.getStringExtra(
                    "com.Tortera.rhoma.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
               // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
               // screen, by stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Clearing progressActive also cancels a spinner that was waiting for the menu.
    */
   private void stopRefreshIndicator() {
      if (refreshItem != null) {
         refreshItem
                 .setActionView(null);
      }
      progressActive = false;
   }

   /**
    * statusText is updated even when the view does not exist yet, so the no_track checks and the
    * saved instance state still see the latest text.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)
                 findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Turns the three RingtoneManager types into their label strings and throws
    * IllegalArgumentException for any other value; setRingtone calls it with the type it was
    * given.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int stringId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(stringId);
   }

   /**
    * Asks SetRingtoneService to set the row as a sound of the given type, sending the item, the
    * playlist folder and the type. The request needs mounted external storage, a valid row that is
    * not a live stream and, for TYPE_RINGTONE only, telephony. Each failure shows its own toast.
    * The outcome comes back as the RINGTONE_SET or ERROR broadcast.
    */
   private void setRingtone(int index, int ringtoneType) {

      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               // Check if item is live stream
               if (!item.type.isLiveStream()) {
                  if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                     serviceIntent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_ITEM", item);
                     serviceIntent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     serviceIntent.putExtra("com.Tortera.rhoma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(serviceIntent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                             .LENGTH_LONG).show();
                  }
               } else {
                  int msgId = R.string.unable_to_set_live_stream;
                  Toast.makeText(this, getString(msgId, getRingtoneTypeLabel(ringtoneType)), Toast
                          .LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                       .show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         int msgId = R.string.unable_to_set_no_external_storage;
         Toast.makeText(this, getString(msgId, getRingtoneTypeLabel(ringtoneType)), Toast
                 .LENGTH_LONG).show();
      }
   }

   /**
    * Both time views are looked up on first use and kept afterwards.
    */
   private void setCurrentTimeText(String string) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)
                 findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(string);
      }
   }

   private void setTotalTimeText(String string) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)
                 findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(string);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

   }

   /**
    * The one Toast is reused with its text replaced, instead of creating a new Toast for every
    * message.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * A vibrant value of -1 means none arrived and leaves the bar colour as it is; primaryDark goes
    * to applyThemeColors, where -1 falls back to the toolbar theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrant, int primaryDark) {

      if (vibrant != -1) {
         accentBarColor = vibrant;
         LinearLayout controlsLayout = (LinearLayout)
                 findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor
                    (accentBarColor);
         }
      }

      applyThemeColors(primaryDark);
   }

   /**
    * Only expandable lists are refreshed on restart: after an EXPANDED status the list is expanded
    * again, after SAVED it is reloaded if the file is under 86,400,000 ms old, and any other
    * status leaves it alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio498055_PlaylistManager
                 .readStatus
                         (this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long maxAge = 24 * 60 * 60 * 1000; //1 day
            loadPlaylist(maxAge);
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {

      boolean handled = false;

      int id = menuItem.getItemId();
      switch (id) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string
                    .no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;
         case R.id.share:
            handled = true;
            // Share text prefers the service's current title, unless it is no_track, followed by
            // the stream address for streams; without a track on the service it uses the
            // playlist's current row, and as a last resort listening_to with the app name.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getTitle();
               if (title != null && title.length() > 0 &&
                       !title.equals(getString(R.string.no_track))) {
                  // Show title for current track
                  message = getString(R.string.listening_to,
                          title);
               }
               // Check if using stream - if so include its address
               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.isStream()) {
                  String stream = item.uri;
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message = message + stream;
               }
            } else if (playlist != null) {
               // Check if current track is valid
               int currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1) {
                  // Get current track as audioItem
                  AudioItem item = playlist.getCurrentItem();
                  message = getNowPlayingText(item);
               }
            }
            if (message.length() == 0) {
               message = getString(R.string.listening_to,
                       AppResources.getAppName
                               (this, appNameRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
         // Repeat menu entries apply only when a playlist exists; otherwise handled stays false
         // and the superclass gets the item.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK,
                       null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS,
                       null);
               handled = true;
            }
            break;
         // The shuffle entries change the mode but leave handled false, so the superclass is also
         // asked about the item.
         case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL,
                    null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE,
                    null);
            break;
         // The list position is saved before the expansion so the rebuilt list scrolls back to the
         // same row.
         case R.id.refresh:
            handled = true;
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(
                       audioService.getStopAction(), null, this,
                       audioService.getClass()
               );
               startService(stopIntent);
            }
            handled = true;
            break;
         default:
            break;
      }

      if (handled) {
         return true;
      }

      if (super.onOptionsItemSelected(menuItem)) {
         return true;
      }

      return false;
   }

   /**
    * Rows report their adapter position; negative values, which RecyclerView uses for no position,
    * are ignored.
    */
   @Override
   public void onItemClick(int position) {
      // Listener for adapter interface callback
      // Ensure valid position
      if (position < 0) {
         return;
      }

      // Start track playing
      playTrackAt(position);

      // Analytics
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Plays a row. The playlist index is set first, and the item is then read from the adapter at
    * the same position; with no adapter or item nothing is sent. The playlist goes to the service
    * with a PLAY intent carrying the index. If the service is not bound yet, the same intent is
    * used to bind it; otherwise the controls are refreshed at once.
    */
   private void playTrackAt(int position) {

      // Play audio from current play list
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView
              .getAdapter();
      AudioItem item = adapter != null ?
              adapter.getItem(position)
              :
              null;

      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            audioIntent.putExtra(
                    "com.Tortera.rhoma.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Force update of track title view
            trackTitleView = null;
            if (!serviceBound) {
               serviceBindRequested = true;
               bindService(audioIntent, playerConnection,
                       BIND_AUTO_CREATE);
            } else {
               updatePlayerUi();
            }
         }
      }
   }

   /**
    * Builds a row's context menu with the row position as every item's id and the action as its
    * group, which onContextItemSelected decodes. The info entry appears only when the row has an
    * item, and the ringtone entry only when the device has telephony.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {

      if (playlist != null && playlist.isValidIndex(position)) {
         // Get audio item corresponding to list position
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            // Set title
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Add context menu items
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * The request codes from setRingtoneWithPermission map back to their sound types, and a grant
    * sets the stored row. The pending values are cleared afterwards in every case, including
    * denial and unknown codes.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

      // If request is cancelled, the result arrays are empty;
      // otherwise, process permissions requests
      switch (requestCode) {
         case SET_RINGTONE_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case SET_NOTIFICATION_SOUND_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case SET_ALARM_SOUND_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   private View trackInfoView;

   /**
    * Checks the submenu entries that match the stored modes each time the menu is about to show,
    * so they agree with clicks on the indicators.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Set initial shuffle option
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            PlaylistMode playlistMode = getShuffleMode();
            int subMenuItemId = playlistMode ==
                    PlaylistMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
            MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
            if (subMenuItem != null) {
               // Checks the current menu item
               subMenuItem.setChecked(true);
            }
         }
      }

      // Set initial repeat option
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            RepeatMode repeatMode = getRepeatMode();
            int subMenuItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case OFF:
                  subMenuItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  subMenuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  subMenuItemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
            if (subMenuItem != null) {
               // Checks the current menu item
               subMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void setContentView() {
      // The superclass calls this hook to choose the layout; audio_main must contain the views
      // this class looks up by id.
      setContentView(R.layout.audio_main);
   }

   /**
    * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
    */
   final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   final static String KEY_LAST_BAD_7_HTML = "LastBad7Html";
   final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   final static String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
   final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   final static String KEY_STATUS_TEXT = "StatusText";
   final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    */
   final static int DIALOG_GETTING_METADATA = 3;
   final static int DIALOG_TRACK_INFO = 2;

   /**
    * Keys in this activity's own preferences, written by savePlaybackState.
    */
   private final static String PREF_KEY_PLAYER_STATE = "playerState";
   private final static String PREF_KEY_CURRENT_TRACK_INDEX = "currentTrack";

   /**
    * Connection for AudioCacheService. On connect it calls switchCurrentFile with the shared cache
    * file name, then mergeAndDelete with this activity's file name, and only after both starts a
    * cache sync, so the sync reads the entries left by those calls. On disconnect only the flag
    * and audioCacheApi are cleared; cacheService keeps its reference.
    */
   private ServiceConnection cacheConnection =
           new ServiceConnection() {

              @Override
              public void onServiceConnected(ComponentName
                                                             name,
                                             IBinder binder)
              {

                 LocalBinder b = (LocalBinder) binder;
                 cacheService = (AudioCacheService) b.service.get();
                 cacheServiceBound = true;

                 cacheService.switchCurrentFile("audio_cache.dat");

                 cacheService.mergeAndDelete("Audio498055_cache.dat");
                 startCacheSync();

              }

              @Override
              public void onServiceDisconnected(ComponentName name) {
                 cacheServiceBound = false;
                 audioCacheApi = null;
              }
           };
}
