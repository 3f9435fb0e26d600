/*
 * Drives AudioService under Robolectric, where ShadowMediaPlayer reports every source as DURATION
 * long, binding it with a START intent and taking the instance from its LocalBinder as a screen
 * would. Actions go in through send, which delivers one start command and idles the main looper so
 * the service's local broadcasts reach the receiver. received turns those broadcasts into short
 * strings and clears them, so each assertion covers only what happened since the last call. Tests
 * check playback state, current item, playlist index and broadcast order, including playlists
 * handed over through onPlaylistLoaded and onPlaylistExpanded and tracks read from a registered
 * AudioCacheMap.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as a screen drives it: bound, handed a playlist, sent its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length in milliseconds reported for every source; playToEnd advances the clock by this much
     * to reach completion.
     */
    private static final int DURATION = 60000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bind() {
        // A MediaInfo with zero preparation delay, so a prepare finishes as soon as the main
        // looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        for (String action : Arrays.asList(AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.POSITION_CHANGED,
                AudioService.TRACK_CHANGED, AudioService.ERROR)) {
            filter.addAction(action);
        }
        // Needed for broadcasts sent with CATEGORY_DEFAULT, since a filter must list every
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The same START intent both creates the service and is handed to onBind, as a screen's
        // bind would carry it.
        Intent start = new Intent("com.Tortera.rhoma.audio.action.START", null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).service.get();
        // An asset first, then two remote tracks, so tests cover both playing from assets and
        // streaming.
        playlist = playlist("service_test", "one.wav", "https://tracks.test/two.mp3", "https://tracks.test/three.mp3");
        service.setPlaylist(playlist);
        // Set directly on the service before the tests start playing.
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    /** The first track an asset in the playlist's folder, the others remote files. */
    private static Playlist playlist(String id, String... uris) {
        Playlist list = new Playlist();
        list.id = id;
        list.folder = id;
        // Only three titles exist, so at most three uris may be passed.
        String[] titles = {"One", "Two", "Three"};
        for (int i = 0; i < uris.length; i++) {
            list.tracks.add(new AudioItem(titles[i], "", uris[i],
                    i == 0 ? AudioItem.TrackType.ASSET : AudioItem.TrackType.REMOTE_FILE));
        }
        return list;
    }

    private void send(Intent intent) {
        // Each command gets a new start id, then the looper runs the preparing and broadcasts it
        // triggered.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    private void play(int index) {
        // Carries the track index and player type the service reads from a play request.
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
    }

    private void playToEnd() {
        // Advancing the main looper by one track length lets the shadow player reach its end and
        // the completion handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /** Each broadcast as its action's last word, with the state or text it carries. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot and appends the first extra found, so a state
            // change carrying Playing reads "STATE_CHANGED Playing".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (intent.hasExtra(AudioService.EXTRA_STATE)) {
                name += " " + intent.getStringExtra(AudioService.EXTRA_STATE);
            } else if (intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)) {
                name += " " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            } else if (intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)) {
                // -1 stands in for a missing position, so a wrong extra type shows up in the
                // assertion.
                name += " " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
            } else if (intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE)) {
                name += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            names.add(name);
        }
        // Cleared so the next call only reports what came after this one.
        broadcasts.clear();
        return names;
    }

    @Test
    public void playStartsTheAssetFromThePlaylistFolderAndTellsTheScreens() {
        play(0);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("One", service.getTitle());
        assertEquals(DURATION, service.getDuration());
        assertEquals(0, service.getPosition());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // A fresh track announces the change and its title before passing through Preparing to
        // Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received());
    }

    @Test
    public void pauseSeekResumeAndStop() {
        play(1);
        // Discards the broadcasts from starting, so the list below only covers pause, seek, resume
        // and stop.
        received();

        send(service.getPauseAction());
        // seekTo is called on the service directly; the idle lets its POSITION_CHANGED broadcast
        // go out.
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition());
        // The paused track resumes where it is, without being loaded again.
        play(1);
        assertEquals(5000, service.getPosition());
        send(service.getStopAction());

        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 5000",
                "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), received());
        assertFalse(service.hasTrack());
        // After stop there is no track, so position reads -1 and the title falls back to "No
        // track".
        assertEquals(-1, service.getPosition());
        assertEquals("No track", service.getTitle());
    }

    @Test
    public void completedTrackIsFollowedAsTheRepeatModeSays() {
        play(1);
        // Finishing track 1 moves the playlist on to track 2 and starts it.
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Three", service.getTitle());
        // With the mode as set up, finishing the last track stops instead of wrapping.
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        received();
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK replays track 2, broadcasting exactly as a fresh start of it would.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Three",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to index 0 and keeps playing.
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(service.getPrevAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** A PLAY as a download-and-play sends it: for a playlist the service may not hold. */
    private void playFromAnotherPlaylist(String id, Intent load) {
        // Index 1 of a playlist named by id, with a PendingIntent the service can fire to have
        // that playlist loaded.
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
    }

    /**
     * Targets Audio498050_PlaylistManager's LOAD action, which the first of these tests expects
     * the service to start.
     */
    private static Intent loadIntent(Context context) {
        return new Intent("com.Tortera.rhoma.Audio498050.PlaylistManager.action.LOAD", null,
                context, Audio498050_PlaylistManager.class);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() {
        Intent load = loadIntent(context);
        playFromAnotherPlaylist("other", load);
        // The service fires the load intent instead of playing, so the state stays Stopped until
        // the playlist arrives.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        Playlist other = playlist("other", "one.wav", "https://tracks.test/other.mp3");
        // Handing the loaded playlist to the static callback is what lets the waiting play request
        // go ahead.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(other, service.getPlaylist());
        assertSame(other.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void aPlaylistLoadedEarlierIsPlayedAtOnceAndReplacedByItsExpansion() {
        Playlist earlier = playlist("earlier", "one.wav", "https://tracks.test/earlier.mp3");
        AudioService.onPlaylistLoaded(earlier);
        shadowOf(Looper.getMainLooper()).idle();
        // A playlist loaded with no play request waiting does not replace the one being played.
        assertSame(playlist, service.getPlaylist());

        playFromAnotherPlaylist("earlier", loadIntent(context));
        assertSame(earlier.getItem(1), service.getCurrentItem());
        // The earlier playlist is known, so it plays at once and no load is started.
        assertNull(shadowOf(context).getNextStartedService());

        Playlist expanded = playlist("earlier", "one.wav", "https://tracks.test/expanded.mp3");
        AudioService.onPlaylistExpanded(expanded);
        // Switching back first means the next play has to replace the playlist again, this time
        // with the expansion.
        service.setPlaylist(playlist);
        playFromAnotherPlaylist("earlier", loadIntent(context));
        assertSame(expanded.getItem(1), service.getCurrentItem());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void anAssetThatCannotBeOpenedStopsWithAnError() {
        // An asset that does not exist, so opening it fails and the service stops with an error
        // naming the track.
        playlist.tracks.set(0, new AudioItem("Missing", "", "missing.wav", AudioItem.TrackType.ASSET));
        play(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Missing"), received());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() {
        List<DataSource> sources = new ArrayList<>();
        // Records each source handed to the player, so the test can see which path or url each
        // track played from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath("https://tracks.test/two.mp3", "/cache/two.mp3");
        cache.setDownloaded("https://tracks.test/two.mp3", true);
        // Registered under AudioCacheMap.CACHE_FILE with track two marked as downloaded at a local
        // path.
        AudioCacheService.registerCacheMap(AudioCacheMap.CACHE_FILE, cache);
        try {
            play(1);
            assertFalse(service.isStreaming());
            play(2);
            assertEquals(true, service.isStreaming());
            // Track two plays from its cached file and is not streaming, while track three, absent
            // from the map, streams from its url.
            assertEquals(Arrays.asList(DataSource.toDataSource("/cache/two.mp3"),
                    DataSource.toDataSource("https://tracks.test/three.mp3")), sources);
        } finally {
            // Cleared in finally, so later tests never see this map even if an assertion fails.
            AudioCacheService.registerCacheMap(AudioCacheMap.CACHE_FILE, null);
        }
    }
}
