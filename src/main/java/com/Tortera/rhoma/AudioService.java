/*
 * Background player for one playlist at a time. Screens bind for a LocalBinder to read and set its
 * state, and send start intents whose action picks play, pause, stop, next or previous. Each new
 * track gets a fresh MediaPlayer prepared asynchronously, and each change goes out as a local
 * broadcast. A PLAY naming a playlist the service does not hold fires the request's load intent
 * and waits until onPlaylistLoaded brings that playlist on the main thread. The playlist picks
 * next and previous tracks and keeps a copy of the playback state.
 */
package com.Tortera.rhoma;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer. Screens bind to it (action START) to hand it their
 * playlist and read its state, and start it with the PLAY, PAUSE, STOP, NEXT and PREV actions; it
 * answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; position, duration and seek work only in
     * Playing and Paused.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.Tortera.rhoma.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.Tortera.rhoma.audio.action.PAUSE";
    static final String ACTION_STOP = "com.Tortera.rhoma.audio.action.STOP";
    static final String ACTION_NEXT = "com.Tortera.rhoma.audio.action.NEXT";
    static final String ACTION_PREV = "com.Tortera.rhoma.audio.action.PREV";

    static final String EXTRA_TRACK_INDEX = "com.Tortera.rhoma.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.Tortera.rhoma.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.Tortera.rhoma.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.Tortera.rhoma.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Tortera.rhoma.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.Tortera.rhoma.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.Tortera.rhoma.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.Tortera.rhoma.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.Tortera.rhoma.extra.ERROR_MESSAGE";

    static final String STATE_CHANGED = "com.Tortera.rhoma.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.Tortera.rhoma.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "com.Tortera.rhoma.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "com.Tortera.rhoma.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.Tortera.rhoma.broadcast.ERROR";

    /** The service while it runs, for the managers' hooks; they run on the managers' threads. */
    private static AudioService running;
    /** The playlist a manager loaded last. */
    private static volatile Playlist loadedPlaylist;

    /** Position (ms) the next track that gets ready starts at. */
    public int startIndex;
    /** A PLAY waits for its playlist and starts when a manager has loaded it. */
    private boolean autoStart;
    /**
     * The waiting PLAY's playlist id and track index, kept until onPlaylistLoaded gets a playlist
     * with that id while autoStart is set.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True for a non-asset track the cache map does not hold as downloaded, which then plays from
     * its uri.
     */
    private boolean streaming;
    private String title;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static hooks reach this instance; onDestroy clears it again.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; while Preparing or already Paused it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // STOP releases the player, broadcasts Stopped and ends the service.
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance or previous returns false, the current track and player stay as they
            // are.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                start(playlist.getCurrentItem(), null);
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentItem(), null);
            }
        }
        // START_NOT_STICKY: after killing the process the system does not restart the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold takes the one a manager loaded last, or
     * sends the load intent and starts the track once the manager hands the playlist over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the playlist already held, goes straight to play(index, title).
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            // Neither held nor loaded last: the request is remembered and the load intent fired,
            // and onPlaylistLoaded resumes it.
            if (loaded == null || !playlistId.equals(loaded.id)) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
                return;
            }
            // The playlist loaded last becomes current, replacing any held one.
            playlist = loaded;
        }
        play(index, intent.getStringExtra(EXTRA_TITLE));
    }

    /** Resumes the track at index when it is the paused one; otherwise starts it (index -1: the first). */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        // An index isValidIndex rejects falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track (same uri and title) as the loaded one is not restarted: paused it
        // resumes, and in any other state nothing happens.
        if (player != null && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // The playlist's current index is set before start, so the list marks the right row when
        // the state broadcasts arrive.
        playlist.setCurrentIndex(index);
        start(item, title);
    }

    /**
     * Loads the item into a new player: an asset from the playlist's folder, a downloaded track from
     * its cached file, anything else by its uri.
     */
    private void start(AudioItem item, String title) {
        // The previous player is released first, so at most one MediaPlayer exists.
        release();
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.CACHE_FILE);
        // For a non-asset with streaming false, cache is non-null and holds the file, so the
        // cache.getPath call below never meets a null map.
        streaming = item.isStream() && (cache == null || !cache.isCached(item.uri));
        // A title from the PLAY intent wins; next, previous, completion and the pending start pass
        // null and use the item's title.
        this.title = title != null ? title : item.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // The asset is read from the playlist's folder inside the app's assets, and the
                // descriptor's offset and length select its bytes.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(streaming ? item.uri : cache.getPath(item.uri));
            }
        } catch (IOException e) {
            fail();
            return;
        }
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.title));
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows when the player is ready or
        // fails.
        player.prepareAsync();
    }

    private void stop() {
        release();
        // Clearing currentItem means a later PLAY of the same track starts it afresh instead of
        // trying to resume it.
        currentItem = null;
        title = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and tells the screens which track could not be played. */
    private void fail() {
        // The message is built before stop() clears title, so it names the track that failed.
        String message = getString(R.string.unable_to_play, title);
        stop();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so the list adapter can mark the current row.
            playlist.playbackState = newState;
        }
        // Every state change also carries the ordinal of the player type set in
        // PodcastPreferences.
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal()));
    }

    private void broadcast(Intent intent) {
        // All broadcasts carry CATEGORY_DEFAULT.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start position above 0 is applied once and then reset, so later tracks start at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist picks the next track by its repeat and playlist modes; at its end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            start(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any player error stops playback; returning true marks the error handled, so MediaPlayer
        // does not go on to call onCompletion.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Each finished seek reports the player's current position in ms.
        broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    /** Hands a playlist a manager loaded to a PLAY waiting for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Stored at once from the manager's thread through the volatile field; the service's
        // fields are then touched only on the main thread, inside the posted Runnable.
        loadedPlaylist = loaded;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only a waiting PLAY for the same id starts; a playlist with another id just
                // stays in loadedPlaylist for a later PLAY.
                if (service != null && service.autoStart && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoStart = false;
                    service.playlist = loaded;
                    service.play(service.pendingIndex, null);
                }
            }
        });
    }

    /** The expanded playlist replaces the loaded copy of it, so a later PLAY plays its tracks. */
    static void onPlaylistExpanded(Playlist expanded) {
        Playlist loaded = loadedPlaylist;
        // Replaced only when matches says expanded stands for the playlist loaded last; otherwise
        // the loaded one stays.
        if (loaded != null && loaded.matches(expanded)) {
            loadedPlaylist = expanded;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Position in ms, -1 without a prepared track. */
    public int getPosition() {
        // Outside Playing and Paused it returns -1 without touching the player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean hasTrack() {
        // True from start until stop, including while Preparing and Paused.
        return player != null;
    }

    /** The now-playing title, or no_track. */
    public String getTitle() {
        return title != null ? title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Ignored while Preparing or Stopped; onSeekComplete then broadcasts the new position.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getters report OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters hand screens the strings for building the start intents
        // onStartCommand understands.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        // streaming keeps its last value after stop, so currentItem is checked as well.
        return currentItem != null && streaming;
    }
}
