/*
 * Drives Audio498053 end to end the way a user would, from the launcher row through playback,
 * menus, dialogs and downloads. An in-process HttpServer is installed as the JVM's HTTP proxy, so
 * the screen's requests for example.com tracks and pages are answered from the served map, which
 * each test edits before it acts. Setup opens the screen and keeps its AudioService from Host. The
 * helpers click a view or pick a menu entry and then run Host, so each assertion sees the state
 * after the services have handled the action. Teardown closes every opened controller and undoes
 * the process-wide proxy properties and cache registrations.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio498053 opened from the launcher, as a user uses it. Its tracks live on media.example.com and
 * stream.example.com: the test's server on 127.0.0.1 answers for them as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class Audio498053Test {

    /**
     * Base URL of the remote files. It matches the keys used for metadata and the cache, and
     * "two.mp3" resolves under it.
     */
    private static final String MEDIA = "http://media.example.com/rhoma/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request path mapped to response body. It is concurrent because the server thread reads it
     * while the test thread puts, removes and clears entries.
     */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    private HttpServer proxy;
    private Host host;
    private AudioService service;
    private Audio498053 screen;
    /**
     * Launcher and screen controllers, kept in the order they were opened so that teardown can
     * pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void openFromTheLauncher() throws Exception {
        // Playlist entry that the screen expands into two "Sessions" rows, for one.mp3 and
        // two.mp3.
        served.put("/rhoma/sessions.m3u", "#EXTM3U\none.mp3\ntwo.mp3\n");
        // Port 0 lets the OS pick a free port, and the chosen port is read back for the
        // http.proxyPort setting below.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String body = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets an empty body, and the next line turns that into a 404.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends no body at all. This covers both a 404 and a 200 whose served
            // body is an empty string.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        proxy.start();
        // These system properties make plain http connections to any host go through this local
        // server. They are process-wide, so stop() must clear them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        // Every media source reports 60000 ms, which is why the total time reads "1:00" and why 61
        // seconds of idling passes the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
        // The same service instance is asserted on by every test, so the screen must bind to the
        // one that Host runs.
        service = host.service(AudioService.class);
        screen = open();
    }

    @After
    public void stop() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy follow the activity lifecycle order, which lets each screen
            // release what it registered before the next test starts.
            controller.pause().stop().destroy();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
        host.destroy();
        // The cache maps stay registered in the process (AudioCacheService's static registry).
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio498053_cache.dat", null);
    }

    private Audio498053 open() throws Exception {
        // setup() runs create, start and resume, so the launcher's list is populated before it is
        // searched.
        ActivityController<LauncherActivity> launcherController = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = launcherController.get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matching is done on the item's toString. If no row is titled "Rhoma Sessions",
            // nothing is clicked.
            if ("Rhoma Sessions".equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The screen is built from the exact intent the launcher started, so it receives the same
        // extras a device would deliver.
        ActivityController<Audio498053> controller = Robolectric.buildActivity(Audio498053.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        opened.add(launcherController);
        opened.add(controller);
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Five rows are Chime, Morning Song, Rhoma Talk and the two expanded Sessions entries.
        // Waiting for them means the playlist has been expanded or loaded.
        host.runUntil(() -> rows.getChildCount() >= 5);
        return controller.get();
    }

    /** Each row's title and state, as shown. */
    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The title and status are joined by a space and then trimmed, so a row with no status
            // reads as its bare title, for example "Chime", while a playing row reads "Chime
            // Playing".
            rows.add((text(list.getChildAt(i), R.id.row_title) + " " + text(list.getChildAt(i), R.id.row_status)).trim());
        }
        return rows;
    }

    private static String text(View parent, int id) {
        // Throws if the id is not found under the parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void playRow(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The click only queues work, so Host has to run before the service state can be read.
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Picks the row's context-menu entry of the group, as the row's long press offers it. */
    private void contextMenu(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        MenuItem picked = null;
        // The whole menu is scanned and the last entry in the group wins. If no entry matches,
        // picked stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(picked);
        host.run();
    }

    /** Opens the row's track info from its context menu; returns the info dialog's view once shown. */
    private View trackInfo(int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it on each show.
        screen.removeDialog(2);
        // Group 6 is the entry that opens the track-info dialog. The wait below ends only when
        // that AlertDialog is showing.
        contextMenu(row, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private MenuItem option(int id) {
        // Looks up the item in the Toolbar's menu, which is the same menu the screen's options
        // handling inflates into.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void job1LauncherOpensTheScreenWithItsRowsAndControls() {
        assertEquals("Rhoma Sessions", screen.getSupportActionBar().getTitle().toString());
        // The two "Sessions" rows are one.mp3 and two.mp3 from sessions.m3u. Both carry the
        // playlist's title.
        assertEquals(Arrays.asList("Chime", "Morning Song", "Rhoma Talk", "Sessions", "Sessions"), rows());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.seekbar).isShown());
    }

    @Test
    public void job2RowPlaysPauseBlinksNextMovesOn() throws Exception {
        playRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The media provider's 60000 ms is formatted as minutes and seconds, giving 1:00.
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals("Chime Playing", rows().get(0));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Passing fromUser=true makes the listener treat this as a user seek. 30000 ms reads as 30
        // seconds and shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(bar.getRootView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        Set<Integer> blinks = new HashSet<>();
        // Four ticks of 250 ms cover one second of the paused-time blink. The set must end up
        // holding both VISIBLE and INVISIBLE, so the view changed at least once.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            blinks.add(time.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blinks);

        click(R.id.next);
        assertEquals("Morning Song", service.getCurrentItem().title);
        assertEquals("Morning Song", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void job3RepeatAndShuffleFromTheMenuAreKeptAndHonoured() throws Exception {
        // The single-repeat menu choice followed by the shuffle indicator means shuffle was the
        // last mode set, and shuffle is the mode that is stored.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.Tortera.rhoma.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        playRow(1);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
        // Idling 61 seconds runs past the 60000 ms track end. Morning Song is still current
        // afterwards, which shows the single-track repeat was kept even with shuffle on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.run();
        assertEquals("Morning Song", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void job4PlaylistIsExpandedSavedRefreshedAndLoaded() throws Exception {
        assertTrue(app.getFileStreamPath("Audio498053_playlist.json").exists());
        // The refreshed list has three entries, so the row count goes from 5 to 6: three fixed
        // rows plus three Sessions rows.
        served.put("/rhoma/sessions.m3u", "one.mp3\ntwo.mp3\nthree.mp3\n");
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while the refresh runs and drops it when the
        // refresh is done.
        assertNotNull(refresh.getActionView());
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getChildCount() == 6);
        assertNull(refresh.getActionView());

        // With nothing served, the playlist cannot be fetched again. Six rows after reopening
        // prove the list came from the saved file.
        served.clear();
        screen = open();
        assertEquals(6, rows().size());
    }

    @Test
    public void job5TrackInfoOfTheLiveStreamARemoteFileAndAFailedStream() throws Exception {
        // The values are comma separated. The test reads the first as listeners, the fifth as
        // unique listeners and the last as the title now playing.
        served.put("/7.html", "<html><body>12,1,40,500,9,128,Morning Show</body></html>");
        View live = trackInfo(2);
        assertEquals("Rhoma Talk\n\nMorning Show", text(live, R.id.title_text));
        assertTrue(text(live, R.id.shoutcast_text).startsWith("Stream online\nListeners: 12 (9 unique)"));

        // Metadata is keyed by the exact URL that row 1 plays.
        ShadowMediaMetadataRetriever.addMetadata(MEDIA + "morning-song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        View file = trackInfo(1);
        assertEquals("Morning Song", text(file, R.id.title_text));
        assertEquals("Ana", text(file, R.id.artist_text));

        // Once the page is removed it answers 404. The title then loses the stream's song line and
        // the stream status view is hidden.
        served.remove("/7.html");
        View failed = trackInfo(2);
        assertEquals("Rhoma Talk", text(failed, R.id.title_text));
        assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void job6AlarmOnceTheStoragePermissionIsGranted() throws Exception {
        // External storage is mounted first, so that after the grant the track can be written out
        // and set as the alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered with the same request code, 3, that the screen asked with.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        // Row 2 is the live stream, and group 2 on it only gives a toast.
        contextMenu(2, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A live stream cannot be set as notification"));
    }

    @Test
    public void job7ShareSendsWhatIsPlaying() throws Exception {
        playRow(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Rhoma Talk http://stream.example.com/rhoma/talk", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void job8DownloadAndPlayKeepsTheFileAndDeleteRemovesIt() throws Exception {
        // A connected Wi-Fi network is in place before the download starts.
        shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        served.put("/rhoma/morning-song.mp3", "song bytes");
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(1, 11);
        // Playback starts only after the download, and the saved cache item and its file contents
        // confirm the bytes came from the proxy.
        host.runUntil(() -> service.isPlaying());
        assertTrue(cache.getCacheItem(MEDIA + "morning-song.mp3").saved);
        File copy = new File(cache.getCachePath(MEDIA + "morning-song.mp3"));
        assertEquals("song bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals("Morning Song", service.getCurrentItem().title);

        contextMenu(1, 19);
        // Picking group 19 on the same row removes the cached copy. The test waits until the file
        // is gone.
        host.runUntil(() -> !copy.exists());
    }

    @Test
    public void reopenedScreenResumesThePausedTrackAndARefreshMarksItsNewRow() throws Exception {
        // Row 4 is the second Sessions row, which plays two.mp3.
        playRow(4);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        click(R.id.pause);
        screen = open();
        // The reopened screen gets its paused state from the service it shares, not from its own
        // earlier instance.
        assertEquals("Sessions Paused", rows().get(4));
        click(R.id.play);
        assertEquals(MEDIA + "two.mp3", service.getCurrentItem().uri);
        assertTrue(service.getPosition() >= 30000);

        // Reversing the playlist moves two.mp3 up to row 3. Its Playing mark has to follow it
        // there, and next then goes on to one.mp3 at row 4.
        served.put("/rhoma/sessions.m3u", "two.mp3\none.mp3\n");
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(Arrays.asList("Sessions Playing", "Sessions"), rows().subList(3, 5));
        click(R.id.next);
        assertEquals(MEDIA + "one.mp3", service.getCurrentItem().uri);
    }
}
