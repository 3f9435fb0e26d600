/*
 * Drives the Audio498050 screen end to end under Robolectric. The screen is opened through the
 * launcher's list, clicked, long-pressed and recreated, while an in-process HTTP server stands in
 * for every remote file by acting as the JVM's HTTP proxy. Helpers read rows and dialogs back as
 * strings, and each action is followed by host.run or host.runUntil so the asserts see its
 * effects. The server records each requested path and can hold one back until release is counted
 * down, which lets tests act while a download or a page fetch is still in flight.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen Audio498050 opened from the launcher and used as a user would. The arrays' remote
 * tracks, stream and playlist are served by the test's server, which answers as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio498050Test {

    /**
     * Gives the tests the app's services, as service() and the download test use it, and is
     * destroyed after each test.
     */
    private final Host host = new Host();
    /** What the server answers, by path. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every path the server receives, in arrival order; tests clear it and then check that an
     * action made no request.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** The path the server holds back until release. */
    private volatile String held;
    /**
     * Counted down only once, which frees a held request and makes every later wait return at
     * once; close counts it down too, so no server thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<Audio498050> controller;
    private Audio498050 screen;

    @Before
    public void serve() throws Exception {
        // The remote playlist lists two tracks, and the screen expands it into two rows, which is
        // why five rows are expected.
        served.put("/rhoma/favourites.m3u", "#EXTM3U\nmorning.mp3\nnight.mp3\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                // Only the held path waits, for up to 10 seconds; any other path awaits 0 seconds,
                // which returns at once.
                release.await(path.equals(held) ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = served.get(path);
            // An unknown path gets a 404 with length -1, meaning no body is sent.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // A pooled executor lets other requests be answered while a held one waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // With these proxy properties, every plain http URL the app opens reaches this server
        // whatever its host, and the server answers by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every track the player prepares reports a 60000 ms duration and is ready with no delay;
        // the controls show that duration as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        open(5);
    }

    /** Picks the screen's title in the launcher and opens the screen, as Start does; waits for its count of rows. */
    private void open(int count) throws Exception {
        // The launcher is built and its list is searched for the row whose text is this screen's
        // title; clicking that row starts the intent the screen is then built from.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(launcher.getString(R.string.Audio498050_activity_title))) {
                shadowOf(list).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(Audio498050.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Opening counts as done only once the expected number of rows is shown.
        host.runUntil(() -> rows().size() == count);
    }

    /** Leaves the screen and opens it again from the launcher. */
    private void reopen(int count) throws Exception {
        // The old screen is fully torn down before a new one is built, so the new one starts from
        // whatever state the app kept.
        controller.pause().stop().destroy();
        host.run();
        open(count);
    }

    @After
    public void close() {
        // Frees any held request before the server is stopped.
        release.countDown();
        controller.pause().stop().destroy();
        // The proxy settings are JVM-wide, so they are cleared for the tests that follow.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        host.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // the process ends with the test
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** Each shown row as "title | description | state". */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, for the rows to be bound
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children of the list are read, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The state is empty for a row that is neither playing nor paused, as the first test
            // shows.
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + " | "
                    + text(row, R.id.row_status));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row; returns its context menu's items. */
    private ListView rowMenu(int row) {
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The row's context menu appears as an AlertDialog, so its items are read from the
        // dialog's list.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> titles(ListView items) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the context-menu item with that title. */
    private void pick(int row, int title) throws Exception {
        ListView items = rowMenu(row);
        // Items are matched by their shown text, so a missing item gives -1, and the assert
        // message then names both the title and the row.
        int index = titles(items).indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " on row " + row, index >= 0);
        shadowOf(items).performItemClick(index);
        host.run();
    }

    /** Clicks the toolbar's menu item. */
    private void menu(int id) {
        // Performs the item's action directly, without showing the menu; flag 0 adds no extra
        // behaviour.
        menu().performIdentifierAction(id, 0);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String shown(int id) {
        // Searched from the window's decor view, so any view of the screen can be read.
        return text(screen.getWindow().getDecorView(), id);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void showsThePlaylistWithTheRemotePlaylistExpanded() {
        // Every status is blank because nothing plays yet, and the two Favourites rows are the
        // playlist's two tracks.
        assertEquals(Arrays.asList("Chime | A short chime shipped with the app | ",
                "Evening Song | A song downloaded from the web | ", "Rhoma Live | The live radio stream | ",
                "Favourites | A playlist of songs on the web | ", "Favourites | A playlist of songs on the web | "),
                rows());
        assertEquals("No track", shown(R.id.track_title));
        assertEquals("Rhoma Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void upReturnsToTheLauncher() {
        assertTrue(screen.isParentReachable());
        // Home is the up button; it must start the launcher and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception {
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Chime", shown(R.id.track_title));
        // This is the 60000 ms duration set in serve.
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Chime | A short chime shipped with the app | Playing", rows().get(0));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: sampled twice 500 ms apart, its visibility must
        // differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());

        SeekBar seek = screen.findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged the bar, with fromUser true, to 30000
        // ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        host.run();
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Evening Song", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", service().getCurrentItem().title);
        // Clicking the stream's row plays it.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertEquals("Rhoma Live", shown(R.id.track_title));
        menu(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // Stopping leaves the title empty, unlike the "No track" shown before anything has played.
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void theLaunchIntentsAutoPlayTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        controller.pause().stop().destroy();
        host.run();
        // The screen is rebuilt from the same launch intent, with an auto-play extra added.
        controller = Robolectric.buildActivity(Audio498050.class,
                new Intent(screen.getIntent()).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        host.runUntil(() -> rows().size() == 5);
        // The picked stream takes its time to get ready; the screen turns meanwhile.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 60000));
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertTrue(service().isPreparing());
        // If the extra were acted on again here, the current item would move away from the stream.
        screen = controller.recreate().get();
        host.runUntil(() -> rows().size() == 5);
        host.run();
        assertEquals("Rhoma Live", service().getCurrentItem().title);
    }

    @Test
    public void thePausedTrackResumesOnTheReopenedScreenAndARefreshMarksItsNewRow() throws Exception {
        // Row 4 is the playlist's second track, night.mp3.
        list().findViewHolderForAdapterPosition(4).itemView.performClick();
        host.run();
        SeekBar seek = screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        click(R.id.pause);
        reopen(5);
        assertEquals("Favourites | A playlist of songs on the web | Paused", rows().get(4));
        click(R.id.play);
        assertEquals("http://media.example.com/rhoma/night.mp3", service().getCurrentItem().uri);
        assertTrue(service().getPosition() >= 30000);

        // The playlist now lists the tracks in reverse order, so the playing track moves up to row
        // 3.
        served.put("/rhoma/favourites.m3u", "night.mp3\nmorning.mp3\n".getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        // The refresh item shows an action view while it runs, and its removal marks the end.
        host.runUntil(() -> menu().findItem(R.id.refresh).getActionView() == null);
        assertEquals(Arrays.asList("Favourites | A playlist of songs on the web | Playing",
                "Favourites | A playlist of songs on the web | "), rows().subList(3, 5));
        click(R.id.next);
        // Next follows the new order, in which morning.mp3 comes after night.mp3.
        assertEquals("http://media.example.com/rhoma/morning.mp3", service().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        // Each indicator click toggles its mode and reports the change in a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The menu's radio items override what the buttons set.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());

        reopen(5);
        // The modes survive leaving the screen and come back as the checked menu items.
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsWithItsSpinnerAndThePlaylistIsSavedAndReloaded() throws Exception {
        // With one track in the playlist, the expansion gives four rows instead of five.
        served.put("/rhoma/favourites.m3u", "dawn.mp3\n".getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // The action view is present as soon as refresh is clicked, before the expansion ends.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(4, rows().size());

        requests.clear();
        reopen(4);
        // The reopened screen shows the saved four rows without fetching anything from the server.
        assertEquals(Arrays.asList(), requests);
    }

    /**
     * Waits for the track-info dialog; returns its shown texts, one per line. Robolectric prepares a
     * screen's dialog only when it first creates it, so each test reads it once per opened screen.
     */
    private String info() throws Exception {
        // Waits for the support-library dialog, which differs from the framework AlertDialog that
        // the row menu uses.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // A hidden line is left out, so the result lists only what the user sees.
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('\n');
            }
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return shown.toString();
    }

    @Test
    public void trackInfoOfTheStreamTheRemoteFileAndTheAsset() throws Exception {
        // The body's values follow TrackMetadata's constructor order: 12 current listeners, a
        // status of 1 shown as "Stream online", 40 peak, 500 max, 9 unique, a bitrate of 128, and
        // then the song.
        served.put("/7.html", "<html><body>12,1,40,500,9,128,Ann - Dawn</body></html>".getBytes(StandardCharsets.UTF_8));
        pick(2, R.string.audio_context_menu_track_info);
        // The empty second line is the artist field, which is shown but blank for the stream.
        assertEquals("Rhoma Live\n\nAnn - Dawn\nStream online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 500\nBitrate: 128 kbps\nThe live radio stream\n", info());
        // The remote file gets an artist tag, so its dialog gains an artist line.
        ShadowMediaMetadataRetriever.addMetadata("http://media.example.com/rhoma/evening-song.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        reopen(5);
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals("Evening Song\nAnn\nA song downloaded from the web\n", info());
        reopen(5);
        pick(0, R.string.audio_context_menu_track_info);
        // The asset's dialog has neither an artist line nor status lines.
        assertEquals("Chime\nA short chime shipped with the app\n", info());
    }

    @Test
    public void trackInfoFailures() throws Exception {
        // The screen turned as the stream's status arrives: the restored progress has nothing left to fetch.
        held = "/7.html";
        served.put(held, "<html><body>12,1,40,500,9,128,Ann - Dawn</body></html>".getBytes(StandardCharsets.UTF_8));
        pick(2, R.string.audio_context_menu_track_info);
        release.countDown();
        // Waits for the fetch itself to finish, then drains the main looper until the screen has
        // handled the result.
        screen.trackInfoTask.get();
        while (screen.pendingTrackInfoItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        screen = controller.recreate().get();
        host.runUntil(() -> rows().size() == 5);
        // Robolectric keeps no managed dialogs across the change; the restore shows the progress again.
        screen.showDialog(3);
        host.run();
        // The failure is reported with a toast rather than the dialog.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Without a status page the stream's info has its title and description; the page is not asked again.
        served.remove("/7.html");
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals("Rhoma Live\nThe live radio stream\n", info());
        // Cleared after the first dialog, so only the repeated request's traffic is checked.
        requests.clear();
        pick(2, R.string.audio_context_menu_track_info);
        host.run();
        assertEquals(Arrays.asList(), requests);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        // Write-settings access starts out denied, so the first pick must go through the
        // explanation dialog.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The positive button sends the user to the system's write-settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed in the settings screen, then the storage permission granted.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        // The grant is both recorded in the shadow and delivered to the screen by hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // With both permissions in place, the next two picks ask for nothing.
        pick(0, R.string.audio_context_menu_notification_sound);
        pick(0, R.string.audio_context_menu_alarm_sound);
        // The alarm, picked last, is waited for before all three defaults are checked.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsFromTheRowMenu() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String evening = "http://media.example.com/rhoma/evening-song.mp3";
        // Each remote file is 20000 zero bytes.
        served.put("/rhoma/evening-song.mp3", new byte[20000]);
        served.put("/rhoma/morning.mp3", new byte[20000]);
        // An active Wi-Fi connection is faked, which the later sync relies on.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pick(1, R.string.audio_context_menu_download);
        host.runUntil(() -> cache.isInCache(evening));
        // A finished download exists as a file at the cache's path for the uri.
        assertTrue(new File(cache.getCachePath(evening)).exists());
        reopen(5);
        host.runUntil(() -> cache.getCacheItem(evening).saved); // on Wi-Fi the screen's sync keeps the file
        pick(1, R.string.audio_context_menu_delete_download);
        host.runUntil(() -> !cache.isInCache(evening));
        // Deleting removes both the cache entry and the file.
        assertFalse(new File(cache.getCachePath(evening)).exists());

        pick(3, R.string.audio_context_menu_download_and_play);
        // Row 3 is morning.mp3, and it plays once it has been downloaded.
        host.runUntil(() -> rows().get(3).endsWith("Playing"));
        assertEquals("http://media.example.com/rhoma/morning.mp3", service().getCurrentItem().uri);
        SeekBar seek = screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        host.run();
        pick(3, R.string.audio_context_menu_reset_progress);
        host.run();
        assertTrue(service().getPosition() < 1000); // back at the start, and playing on

        // The server holds night.mp3 back until the download is cancelled.
        held = "/rhoma/night.mp3";
        served.put(held, new byte[20000]);
        pick(4, R.string.audio_context_menu_download);
        // Waiting for the request to arrive ensures the download is in flight, held by the server,
        // when it is cancelled.
        host.runUntil(() -> requests.contains("/rhoma/night.mp3"));
        pick(4, R.string.audio_context_menu_cancel_download);
        release.countDown();
        host.run(); // time enough for the rest of the file to arrive, had the download gone on
        // The released bytes would have completed the file, yet the cancelled download must not
        // enter the cache.
        assertFalse(cache.isInCache("http://media.example.com/rhoma/night.mp3"));
    }

    @Test
    public void sharesWhatPlaysFromTheMenuItemThoughThisAppShowsItNowhere() throws Exception {
        assertNull(menu().findItem(R.id.share)); // the screen's share flags are off
        click(R.id.play);
        // The share item is invoked directly, because the menu does not contain it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the track that is playing.
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));
        // A context item made by hand with these id and group values; picking it starts nothing.
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare); // the row's share is off too
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void rowMenuOffersWhatFitsTheRowsState() throws Exception {
        // The four items that every row's menu starts with.
        String screenItems = "Track info, Set as ringtone, Set as notification sound, Set as alarm, ";
        // An idle remote track offers to download it or play it.
        assertEquals("[" + screenItems + "Download and play, Download, Play]", titles(rowMenu(1)).toString());
        pick(2, R.string.audio_context_menu_play);
        assertEquals("Rhoma Live | The live radio stream | Playing", rows().get(2));
        // A playing row swaps those items for playback controls.
        assertEquals("[" + screenItems + "Pause, Stop, Reset progress]", titles(rowMenu(2)).toString());
        pick(2, R.string.audio_context_menu_pause);
        assertEquals("Rhoma Live | The live radio stream | Paused", rows().get(2));
        pick(2, R.string.audio_context_menu_resume);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        pick(2, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }
}
