/*
 * Drives each of four audio screens as a user would: through a launcher click, then rows, buttons,
 * menus and dialogs, checking the shown texts and the audio service's state. Before every test,
 * serve() reads the screen's file, title and description arrays, starts a local HTTP server that
 * answers remote paths from the served map and logs them in requests, and opens the screen;
 * close() undoes each of those steps. The held path and the one-shot release latch let a test
 * stall one request until it chooses to let it go. Tests act through helpers such as pick, click
 * and menu, then compare rows() with strings built by row().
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
import android.net.Uri;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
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
 * Each screen written after Audio498050, opened from the launcher and used as a user would. Its
 * arrays name an asset, a remote file, a live stream and a remote playlist, in that order; the
 * remote ones are served by the test's server, which answers as the HTTP proxy.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest {

    /**
     * Each row gives the resource prefix, the activity class opened and the genre flag, and the
     * name pattern labels each run by that prefix; the prefix and the class need not match, as the
     * AudioActivity row shows.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio498048", Audio498048.class, false},
                {"Audio498059", AudioActivity.class, false},
                {"Audio498060", Audio498060.class, true},
                {"Audio498064", Audio498064.class, true},
        });
    }

    /** The prefix of the screen's resources. */
    @Parameter(0)
    public String name;
    /**
     * The class built from the launcher's intent; field() reads declared fields from this exact
     * class.
     */
    @Parameter(1)
    public Class<? extends AndromoActivity> type;
    /** Whether the track-info dialog shows the genre where the others show the year. */
    @Parameter(2)
    public boolean genre;

    /**
     * One host for the whole test, kept across reopen(), which is how a paused track or a cached
     * file is still there on the new screen; close() destroys it.
     */
    private final Host host = new Host();
    /** What the server answers, by path. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every path asked of the server, in arrival order and written from the server's threads;
     * tests clear it, act, then expect it empty to prove nothing was fetched.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** The path the server holds back until release. */
    private volatile String held;
    /**
     * Counted down once, so after the first release no request is held again; close() counts it
     * down too, so a held request ends before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Replaced by every open(); close() destroys whichever controller is current.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    /** The screen's arrays: files, titles, descriptions. */
    private String[] files, titles, descriptions;

    /**
     * The arrays are read first because path() and entry() index into files.
     */
    @Before
    public void serve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        files = array(context, "files");
        titles = array(context, "titles");
        descriptions = array(context, "descriptions");
        // A playlist of two entries, so row 3 expands into two rows and the list holds five, the
        // count open(5) waits for.
        served.put(path(3), "#EXTM3U\nmorning.mp3\nnight.mp3\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 takes any free port; the chosen one is read back for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                // The held path waits up to 10 s for release; any other path waits 0 s, which
                // returns at once, and after the count-down no path waits at all.
                release.await(path.equals(held) ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = served.get(path);
            // An unknown path gets 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // Each exchange runs on its own pooled thread, so a held request does not stall the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Plain HTTP requests go through the server as proxy, so every remote file in the arrays
        // lands on it whatever host its address names, and it answers by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every source reports a 60000 ms duration, which the play test reads back as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        open(5);
    }

    private String[] array(Context context, String kind) {
        // For example, prefix "Audio498048" and kind "files" read the array
        // "Audio498048_track_files".
        return context.getResources().getStringArray(resource(name + "_track_" + kind, "array"));
    }

    private static int resource(String name, String type) {
        Context context = RuntimeEnvironment.getApplication();
        // Returns 0 when no such resource exists, and a lookup by 0 then throws.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private String title() {
        return RuntimeEnvironment.getApplication().getString(resource(name + "_activity_title", "string"));
    }

    /** The served path of the array entry. */
    private String path(int entry) {
        // Only the path is kept because the server keys its answers by path, not by host.
        return Uri.parse(files[entry]).getPath();
    }

    /** The uri of an entry of the remote playlist. */
    private String entry(String file) {
        // Keeps the playlist's directory and swaps in the file, so "a/b/list.m3u" with "night.mp3"
        // gives "a/b/night.mp3".
        return files[3].substring(0, files[3].lastIndexOf('/') + 1) + file;
    }

    /** The row's expected text for the array entry. */
    private String row(int entry, String state) {
        return titles[entry] + " | " + descriptions[entry] + " | " + state;
    }

    /** Picks the screen's title in the launcher and opens the screen, as Start does; waits for its count of rows. */
    private void open(int count) throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title())) {
                shadowOf(list).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        host.runUntil(() -> rows().size() == count);
    }

    /** The screen's field of that name. */
    private Object field(String field) throws Exception {
        // getDeclaredField sees only fields declared on type itself, not inherited ones, so a
        // field kept in a superclass throws here.
        java.lang.reflect.Field value = type.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(screen);
    }

    /** Leaves the screen and opens it again from the launcher. */
    private void reopen(int count) throws Exception {
        controller.pause().stop().destroy();
        // Runs the host between leaving and reopening so work the destroyed screen left behind
        // finishes first.
        host.run();
        open(count);
    }

    @After
    public void close() {
        // Released before the server stops, so a request still held by a test can finish.
        release.countDown();
        controller.pause().stop().destroy();
        // Cleared so later tests in the same JVM do not send their HTTP through a stopped server.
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
        // Only attached children are read, so every row is seen only while all of them fit; the
        // class's h1000dp qualifier gives the tall window this needs.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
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
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // fails here.
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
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
        // The item is matched by its shown text, resolved from the string resource for the
        // screen's locale.
        int index = titles(items).indexOf(screen.getString(title));
        // Fails naming the missing item and row before any click, rather than clicking index -1.
        assertTrue(screen.getString(title) + " on row " + row, index >= 0);
        shadowOf(items).performItemClick(index);
        host.run();
    }

    /** Clicks the toolbar's menu item. */
    private void menu(int id) {
        // Unlike click() and pick(), this runs no host work; callers run it where the effect needs
        // it.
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
        // Searches the whole window, so ids in the toolbar or the player controls are found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void showsThePlaylistWithTheRemotePlaylistExpanded() {
        // The two entries of the remote playlist show the playlist's own title and description, so
        // row 3 appears twice.
        assertEquals(Arrays.asList(row(0, ""), row(1, ""), row(2, ""), row(3, ""), row(3, "")), rows());
        assertEquals("No track", shown(R.id.track_title));
        assertEquals(title(), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // isParentReachable must hold first, or the home item would not lead to the launcher.
        assertTrue(screen.isParentReachable());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception {
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(titles[0], shown(R.id.track_title));
        // The 60000 ms reported for every source shows as "1:00".
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(row(0, "Playing"), rows().get(0));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: two samples 500 ms apart must differ in
        // visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());

        SeekBar seek = screen.findViewById(R.id.seekbar);
        // A change from the user (last argument true) to 30000 ms seeks the service, and the time
        // shows "0:30".
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        host.run();
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", shown(R.id.time_current));

        click(R.id.next);
        assertEquals(titles[1], service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service().getCurrentItem().title);
        // Clicking row 2 plays it directly, without the play button.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertEquals(titles[2], shown(R.id.track_title));
        menu(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // After stop the title is empty, not the "No track" shown before anything played.
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void thePausedTrackResumesOnTheReopenedScreenAndARefreshMarksItsNewRow() throws Exception {
        // Row 4 is the playlist's second entry, night.mp3, since the playlist lists morning.mp3
        // then night.mp3.
        list().findViewHolderForAdapterPosition(4).itemView.performClick();
        host.run();
        SeekBar seek = screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        click(R.id.pause);
        // The reopened screen must mark the same row Paused, read back from the kept service.
        reopen(5);
        assertEquals(row(3, "Paused"), rows().get(4));
        click(R.id.play);
        assertEquals(entry("night.mp3"), service().getCurrentItem().uri);
        // At least 30000, as the paused position survived the reopen.
        assertTrue(service().getPosition() >= 30000);

        // The refreshed playlist reverses the order, so night.mp3 moves from row 4 to row 3.
        served.put(path(3), "night.mp3\nmorning.mp3\n".getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        // The spinner is the refresh item's action view; its removal marks the refresh as done.
        host.runUntil(() -> menu().findItem(R.id.refresh).getActionView() == null);
        // The Playing mark follows the track to its new row 3 rather than staying on row 4, and
        // next then follows the new order to morning.mp3.
        assertEquals(Arrays.asList(row(3, "Playing"), row(3, "")), rows().subList(3, 5));
        click(R.id.next);
        assertEquals(entry("morning.mp3"), service().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        // The indicator buttons toast the new mode, which the service then holds.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The menu items override what the buttons set.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());

        reopen(5);
        // The reopened screen's menu checks the modes the service kept.
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsWithItsSpinnerAndThePlaylistIsSavedAndReloaded() throws Exception {
        // A playlist of one entry, so after refresh row 3 no longer expands and four rows remain.
        served.put(path(3), "dawn.mp3\n".getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // The spinner is shown at once, before any host work runs.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(4, rows().size());

        requests.clear();
        reopen(4);
        // No request at all on reopen: the refreshed playlist comes back from what the screen
        // saved, not from the server.
        assertEquals(Arrays.asList(), requests);
    }

    /**
     * Waits for the track-info dialog; returns its shown texts, one per line. Robolectric prepares a
     * screen's dialog only when it first creates it, so each test reads it once per opened screen.
     */
    private String info() throws Exception {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // Only visible views count, so each case of the test lists just the lines its track shows.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.genre_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('\n');
            }
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return shown.toString();
    }

    @Test
    public void trackInfoOfTheStreamTheRemoteFileAndTheAsset() throws Exception {
        // The status page's fields come back in the dialog as 12 listeners, 9 unique, peak 40, max
        // 500, 128 kbps and the title "Ann - Dawn".
        served.put("/7.html", "<html><body>12,1,40,500,9,128,Ann - Dawn</body></html>".getBytes(StandardCharsets.UTF_8));
        pick(2, R.string.audio_context_menu_track_info);
        // The empty line after the title is a visible view with no text.
        assertEquals(titles[2] + "\n\nAnn - Dawn\nStream online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 500\nBitrate: 128 kbps\n" + descriptions[2] + "\n", info());
        // Metadata is keyed by the exact file string the screen passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        reopen(5);
        pick(1, R.string.audio_context_menu_track_info);
        // Screens with the genre flag show "Jazz"; the others show nothing in its place here.
        assertEquals(titles[1] + "\nAnn\n" + (genre ? "Jazz\n" : "") + descriptions[1] + "\n", info());
        reopen(5);
        pick(0, R.string.audio_context_menu_track_info);
        // An asset shows only its title and description.
        assertEquals(titles[0] + "\n" + descriptions[0] + "\n", info());
    }

    @Test
    public void trackInfoFailures() throws Exception {
        // The screen turned as the stream's status arrives: the restored progress has nothing left to fetch.
        held = "/7.html";
        served.put(held, "<html><body>12,1,40,500,9,128,Ann - Dawn</body></html>".getBytes(StandardCharsets.UTF_8));
        pick(2, R.string.audio_context_menu_track_info);
        // Released before waiting, as get() would otherwise block while the server holds the page.
        release.countDown();
        ((android.os.AsyncTask<?, ?, ?>) field("trackInfoTask")).get();
        // Main-looper tasks run one at a time until the task's result has been taken up, and only
        // then is the screen recreated.
        while (field("pendingTrackInfoItem") != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        screen = controller.recreate().get();
        host.runUntil(() -> rows().size() == 5);
        // Robolectric keeps no managed dialogs across the change; the restore shows the progress again.
        screen.showDialog(3);
        host.run();
        // The recreated screen, with nothing left to fetch, reports the failure as a toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Without a status page the stream's info has its title and description; the page is not asked again.
        served.remove("/7.html");
        pick(2, R.string.audio_context_menu_track_info);
        assertEquals(titles[2] + "\n" + descriptions[2] + "\n", info());
        requests.clear();
        pick(2, R.string.audio_context_menu_track_info);
        host.run();
        // The failed page is remembered for the stream, so the second pick asks the server
        // nothing.
        assertEquals(Arrays.asList(), requests);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        // Storage is mounted, so the flow goes on to the settings and permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        // The write-settings op is refused, so the first pick asks with a dialog instead of
        // setting the tone.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed in the settings screen, then the storage permission granted.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The returned result resumes the flow, which then asks for the storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        // The permission result is delivered by hand, as Robolectric does not call it back.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pick(0, R.string.audio_context_menu_notification_sound);
        pick(0, R.string.audio_context_menu_alarm_sound);
        // Waits for the last of the three sets, the alarm, before checking all three defaults.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsFromTheRowMenu() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String evening = files[1];
        // Bodies of 20000 zero bytes stand as the downloaded files.
        served.put(path(1), new byte[20000]);
        served.put(Uri.parse(entry("morning.mp3")).getPath(), new byte[20000]);
        // A connected Wi-Fi network, which the screen's sync needs to keep the file.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pick(1, R.string.audio_context_menu_download);
        // Reports isInCache first, then the file's presence on disk is checked.
        host.runUntil(() -> cache.isInCache(evening));
        assertTrue(new File(cache.getCachePath(evening)).exists());
        reopen(5);
        host.runUntil(() -> cache.getCacheItem(evening).saved); // on Wi-Fi the screen's sync keeps the file
        pick(1, R.string.audio_context_menu_delete_download);
        host.runUntil(() -> !cache.isInCache(evening));
        assertFalse(new File(cache.getCachePath(evening)).exists());

        // Row 3 is the playlist's first entry, morning.mp3, downloaded then played.
        pick(3, R.string.audio_context_menu_download_and_play);
        host.runUntil(() -> rows().get(3).endsWith("Playing"));
        assertEquals(entry("morning.mp3"), service().getCurrentItem().uri);
        SeekBar seek = screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        host.run();
        // Reset progress moves the playing track back without stopping it.
        pick(3, R.string.audio_context_menu_reset_progress);
        host.run();
        assertTrue(service().getPosition() < 1000); // back at the start, and playing on

        // The server holds night.mp3 back until the download is cancelled.
        held = Uri.parse(entry("night.mp3")).getPath();
        served.put(held, new byte[20000]);
        pick(4, R.string.audio_context_menu_download);
        // The request has reached the server, which now holds it.
        host.runUntil(() -> requests.contains(held));
        pick(4, R.string.audio_context_menu_cancel_download);
        release.countDown();
        host.run(); // time enough for the rest of the file to arrive, had the download gone on
        assertFalse(cache.isInCache(entry("night.mp3")));
    }

    @Test
    public void sharesWhatPlaysFromTheMenuItemThoughThisAppShowsItNowhere() throws Exception {
        // The share item is not in the toolbar menu, so the handler is called directly with a
        // made-up item.
        assertNull(menu().findItem(R.id.share)); // the screen's share flags are off
        click(R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text names the playing track's title.
        assertEquals("Listening to " + titles[0], share.getStringExtra(Intent.EXTRA_TEXT));
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare); // the row's share is off too
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void rowMenuOffersWhatFitsTheRowsState() throws Exception {
        String screenItems = "Track info, Set as ringtone, Set as notification sound, Set as alarm, ";
        // A row not playing offers the download and play items after the screen-wide ones.
        assertEquals("[" + screenItems + "Download and play, Download, Play]", titles(rowMenu(1)).toString());
        pick(2, R.string.audio_context_menu_play);
        assertEquals(row(2, "Playing"), rows().get(2));
        // The playing row swaps them for pause, stop and reset progress.
        assertEquals("[" + screenItems + "Pause, Stop, Reset progress]", titles(rowMenu(2)).toString());
        pick(2, R.string.audio_context_menu_pause);
        assertEquals(row(2, "Paused"), rows().get(2));
        pick(2, R.string.audio_context_menu_resume);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        pick(2, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }
}
