/*
 * Runs the Audio498058 screen end to end: it is opened from the launcher, its rows, controls,
 * menus and dialogs are used, and the results are read back from its views, its preferences and
 * the AudioService and AudioCacheService it binds. All network traffic for the track hosts goes
 * through an in-process HttpServer installed as the default proxy, which answers from the pages
 * map and counts requests per path in hits. open() sets up the media stub, the server and the
 * proxy before launching, and close() undoes them in reverse. Tests that call launch() again get a
 * fresh screen backed by the same services and saved files.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio498058 opened from the launcher and used as a user would. The hosts of its tracks are
 * reached through a proxy the test runs on 127.0.0.1, which serves what the test makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio498058Test {

    /**
     * Key for the Morning Song row. Its metadata is stubbed under this URL, the cache service is
     * asked about it, and its path matches the "/rhoma/morning-song.mp3" page below.
     */
    private static final String SONG = "http://media.example.com/rhoma/morning-song.mp3";
    /**
     * Captured when the test instance is built, before open() replaces it, so close() can put the
     * original selector back.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /**
     * Request path to response body, read by the server handler; paths that are absent are
     * answered with 404.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Request count per path, written on the server's thread and read on the test thread, so both
     * sides lock on this map.
     */
    private final Map<String, Integer> hits = new HashMap<>();
    private HttpServer server;
    private Host host;
    private ActivityController<Audio498058> opened;
    private Audio498058 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        // Every prepared source reports a 60000 ms duration and no preparation delay. That is why
        // a playing row shows "1:00" as its total and why idling 60000 ms takes a track to its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Two relative entries. The screen resolves them against the playlist's URL and expands
        // them into the two "Classics" rows.
        pages.put("/rhoma/classics.m3u", "#EXTM3U\nclassic-1.mp3\nclassic-2.mp3\n");
        pages.put("/rhoma/morning-song.mp3", "morning song");
        pages.put("/7.html", "<html><body>7,1,20,100,5,128,Morning Show</body></html>");
        // Port 0 lets the system pick a free port, and getAddress() later reports the real one to
        // the proxy selector.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (hits) {
                // merge starts a path at 1 and adds 1 on each later request, so the first fetch of
                // the playlist gives 1.
                hits.merge(path, 1, Integer::sum);
            }
            // An unknown path gets an empty body. Length 0 makes HttpServer use chunked mode, and
            // closing the exchange right after the empty write ends the response.
            byte[] body = pages.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pages.containsKey(path) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, is sent to the local server as an HTTP proxy. The
                // request line then carries the full URL, and getPath() still yields "/rhoma/...",
                // which is what the pages keys match.
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        host = new Host();
        launch();
    }

    @After
    public void close() {
        // The screen goes first, while the services it uses still exist; the proxy and server go
        // last because teardown may still touch the network.
        opened.pause().stop().destroy();
        host.destroy();
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    /** Picks the screen's title in the launcher and waits for its playlist rows. */
    private void launch() throws Exception {
        // The launcher's list is searched by visible title rather than by position, so the test
        // depends only on the label "Rhoma Talk Radio" being listed.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView titles = launcher.getListView();
        for (int i = 0; i < titles.getCount(); i++) {
            if ("Rhoma Talk Radio".equals(titles.getItemAtPosition(i).toString())) {
                shadowOf(titles).performItemClick(i);
            }
        }
        // On a relaunch the previous screen is destroyed first, so only one instance is bound to
        // the services. The reopened screen must then rely on the saved playlist file and the
        // service's state.
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        // The intent recorded by the launcher's item click is what starts the screen, so its
        // extras reach Audio498058 unchanged.
        opened = Robolectric.buildActivity(Audio498058.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = opened.get();
        list = screen.findViewById(R.id.recycler);
        // Five rows: Chime, Morning Song and Rhoma Talk, plus the two entries expanded from
        // classics.m3u. Tests may index rows 0 to 4 only after this point.
        host.runUntil(() -> list.getChildCount() == 5);
    }

    /**
     * Read under the same lock as the handler. A path never requested counts as 0.
     */
    private int hits(String path) {
        synchronized (hits) {
            return hits.getOrDefault(path, 0);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Reads only laid-out children. The h1000dp qualifier on the class makes the window tall
     * enough that all five rows are children.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    /** Each row's state as shown: "Playing", "Paused" or "". */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            states.add(text(list.getChildAt(i), R.id.row_status));
        }
        return states;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses the row and returns its context menu, as shown. */
    private AlertDialog contextMenu(int row) {
        // The long-press is expected to open an AlertDialog, and the shadow's most recent dialog
        // is taken to be it.
        list.getChildAt(row).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItem(i).toString());
        }
        return entries;
    }

    private void pick(int row, String entry) {
        AlertDialog menu = contextMenu(row);
        // Items are chosen by their label, so the menu's order can change without breaking
        // callers.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
    }

    /** Waits for the track-info dialog showing this title. */
    private Dialog trackInfo(String title) throws Exception {
        // Until the info dialog appears, the latest dialog may still be the context menu, which
        // has no title_text view. The null check keeps text() from failing on it.
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).equals(title));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherOpensTheScreenWithItsRowsAndControls() {
        assertEquals("Rhoma Talk Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Both playlist entries show the playlist's own title, so "Classics" appears twice.
        assertEquals(Arrays.asList("Chime", "Morning Song", "Rhoma Talk", "Classics", "Classics"), rows());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.seekbar).isShown());
    }

    @Test
    public void rowPlaysAndTheControlsFollowTheService() throws Exception {
        AudioService service = host.service(AudioService.class);
        // Row 0 is Chime. Clicking it asks the service to play, and the controls are checked only
        // after the service reports that it is playing.
        list.getChildAt(0).performClick();
        host.runUntil(service::isPlaying);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.pause).isShown());

        click(R.id.pause);
        host.runUntil(service::isPaused);
        assertTrue(screen.findViewById(R.id.play).isShown());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 30000 ms
        // shows as "0:30" at once, and the service seeks only after host.run().
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        host.run();
        assertEquals(30000, service.getPosition());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time view is expected to toggle its visibility. Two samples
        // 500 ms apart must therefore differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());

        click(R.id.next);
        // Next moves the service's index from 0 to 1, and the title follows to Morning Song. Prev
        // then returns to Chime.
        host.runUntil(() -> service.getPlaylist().getCurrentIndex() == 1);
        host.runUntil(() -> text(R.id.track_title).equals("Morning Song"));
        click(R.id.prev);
        host.runUntil(() -> text(R.id.track_title).equals("Chime"));
    }

    @Test
    public void repeatAndShuffleAreKeptAndTheServiceRepeatsTheTrack() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Both modes are stored under the preferences name "com.Tortera.rhoma.AudioActivity", so
        // they outlive the screen.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.Tortera.rhoma.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.Tortera.rhoma.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        AudioService service = host.service(AudioService.class);
        list.getChildAt(1).performClick();
        host.runUntil(service::isPlaying);
        // 60000 ms is the stubbed duration, so Morning Song reaches its end. With repeat set to
        // one track, the index must stay at 1 even though shuffle is on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        host.run();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistIsExpandedSavedRefreshedAndLoadedAgain() throws Exception {
        // Launching fetched the playlist once and wrote Audio498058_playlist.json. Refresh shows a
        // progress action view and drops it when the second fetch is done.
        assertEquals(1, hits("/rhoma/classics.m3u"));
        assertTrue(screen.getFileStreamPath("Audio498058_playlist.json").exists());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(2, hits("/rhoma/classics.m3u"));

        launch();
        assertEquals(Arrays.asList("Chime", "Morning Song", "Rhoma Talk", "Classics", "Classics"), rows());
        // Still 2: the relaunched screen rebuilt the same five rows from the saved file, without
        // fetching again.
        assertEquals(2, hits("/rhoma/classics.m3u"));
    }

    @Test
    public void reopenedScreenResumesThePausedTrackAndARefreshMarksItsNewRow() throws Exception {
        AudioService service = host.service(AudioService.class);
        // Row 4 is the second playlist entry, classic-2.mp3. It is paused at 30000 ms so the
        // relaunch has a paused track to restore.
        list.getChildAt(4).performClick();
        host.runUntil(service::isPlaying);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        click(R.id.pause);
        host.runUntil(service::isPaused);

        launch();
        assertEquals(Arrays.asList("", "", "", "", "Paused"), states());
        click(R.id.play);
        host.runUntil(service::isPlaying);
        assertEquals("http://media.example.com/rhoma/classic-2.mp3", service.getCurrentItem().uri);
        assertTrue(service.getPosition() >= 30000);

        // The entries are swapped, so after refresh the playing classic-2 sits at row 3 and
        // classic-1 at row 4. The Playing mark must move with the track, and next must reach
        // classic-1.
        pages.put("/rhoma/classics.m3u", "#EXTM3U\nclassic-2.mp3\nclassic-1.mp3\n");
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(Arrays.asList("", "", "", "Playing", ""), states());
        click(R.id.next);
        host.runUntil(() -> service.getCurrentItem().uri.equals("http://media.example.com/rhoma/classic-1.mp3"));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        pick(2, "Track info");
        // Row 2's info title joins the row title and the "Morning Show" field from the page served
        // at "/7.html", separated by a blank line.
        Dialog info = trackInfo("Rhoma Talk\n\nMorning Show");
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream online"));
        info.dismiss();

        launch(); // Robolectric prepares a dialog id only when it first shows it
        // Metadata is keyed by SONG, the Morning Song row's URL, so the dialog's artist field
        // reads the stubbed tag.
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        pick(1, "Track info");
        info = trackInfo("Morning Song");
        assertEquals("Ann", text(info, R.id.artist_text));
    }

    @Test
    public void chimeBecomesTheNotificationSoundOnceSettingsMayBeWritten() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app lack write-settings access, so the screen must first ask
        // through its own dialog before it opens the system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, "Set as notification sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result comes back, so the screen moves on to the storage
        // permission rather than asking again.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission is asked for next, and the user allows it.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The permission result is delivered by hand with the request code the screen used, since
        // nothing else calls back into the activity.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void shareIsOfferedNowhereButItsItemSendsWhatIsPlaying() throws Exception {
        // Share appears in neither the options menu nor the row menu. The item's handler is
        // reached by calling onOptionsItemSelected with a bare menu item.
        assertNull(optionsMenu().findItem(R.id.share));
        assertFalse(entries(contextMenu(0)).contains(screen.getString(R.string.audio_context_menu_share)));
        AudioService service = host.service(AudioService.class);
        list.getChildAt(0).performClick();
        host.runUntil(service::isPlaying);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text names the track that is playing, here row 0, Chime.
        assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadedTrackIsKeptByTheCacheServiceUntilDeleted() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);
        // A connected Wi-Fi network is reported, since the download path reads the active network
        // before it fetches.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pick(1, "Download and play");
        // Both must hold: the file is cached and the track plays from it.
        host.runUntil(() -> cache.isInCache(SONG) && service.isPlaying());
        // The download's notification was shown while it ran, and is gone once it is done.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        File file = new File(cache.getCachePath(SONG));
        // The cached file holds exactly the body served for "/rhoma/morning-song.mp3".
        // isStreaming() being false shows playback uses that file.
        assertEquals("morning song", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Morning Song", text(R.id.track_title));
        assertFalse(service.isStreaming());

        pick(1, "Delete download");
        host.runUntil(() -> !file.exists());
        assertFalse(cache.isInCache(SONG));
        // Once deleted, the row's menu offers "Download" again in place of the cached-track
        // entries.
        assertTrue(entries(contextMenu(1)).contains("Download"));
    }
}
