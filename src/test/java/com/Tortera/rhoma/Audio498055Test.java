/*
 * Runs Audio498055 as a user would, with Host running its services and an in-process HttpServer
 * set as the JVM's HTTP proxy. Every request is logged in asked and answered from the path's
 * suffix: the m3u field for playlists, a stream status page for /7.html, and "talk" for anything
 * else. Most tests open the screen directly with a null intent and wait for its rows, while a few
 * go through the launcher. The helpers look rows up by position or by title and drive context
 * menus through a stub ContextMenu, so each assertion works from what the screen shows and from
 * the shared AudioService and AudioCacheService.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Audio498055 used as a user does, its services run by Host; its http requests go to the test's proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio498055Test {

    /**
     * URL of the Morning Talk file. It is used as the key for metadata, caching and the shared
     * text.
     */
    private static final String TALK = "http://media.example.com/rhoma/morning-talk.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths in the order the proxy received them. The server thread appends to this list while the
     * test thread counts entries, which is why it is a copy-on-write list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Body served for any .m3u path. It is volatile because the test thread changes it while the
     * server thread reads it.
     */
    private volatile String m3u = "guest.mp3\n";
    private HttpServer proxy;
    private final List<ActivityController<Audio498055>> opened = new ArrayList<>();
    private Host host;
    private Audio498055 screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The arrays name example.com hosts: every http request reaches this server as the proxy.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            // Any path that is neither a playlist nor /7.html gets the four bytes "talk", which
            // become the downloaded file's contents.
            byte[] body = (path.endsWith(".m3u") ? m3u : path.equals("/7.html")
                    ? "<html><body>5,1,9,100,4,128,Guest Talk</body></html>" : "talk").getBytes(StandardCharsets.UTF_8);
            // Only .mp3 paths are labelled as audio. Every other path is served as text/html, with
            // status 200.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // These proxy properties are global to the JVM, so tearDown clears them before the next
        // test class runs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        host = new Host();
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio498055> controller : opened) {
            controller.pause().stop().destroy(); // its receivers go, so later tests' broadcasts miss it
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
        host.destroy();
        // Clears the cache map registered under this name, so the next test's AudioCacheService
        // does not start with this test's entries.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Opens the screen; its manager expands (or loads) the playlist. */
    private Audio498055 open(Intent intent) throws Exception {
        // A null intent builds the screen as a direct launch, without launcher extras.
        ActivityController<Audio498055> controller = Robolectric.buildActivity(Audio498055.class, intent).setup();
        opened.add(controller);
        // Waits until at least one row is laid out, which means the playlist has been expanded or
        // loaded from its saved file.
        host.runUntil(() -> ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount() > 0);
        return controller.get();
    }

    /** Picks "Rhoma Talk" in the launcher and opens the screen it starts. */
    private Audio498055 openFromTheLauncher() throws Exception {
        // This launcher controller is not added to opened, so tearDown does not destroy it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("Rhoma Talk".equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The intent the launcher started becomes the screen's intent, so the path matches a real
        // tap.
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    private View row(int position) {
        // Counts only laid-out children. The position is within the rows currently attached, not
        // the adapter's full list.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** The row's state as shown: "Playing", "Paused" or "". */
    private String state(int position) {
        return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    /**
     * Returns the first laid-out row whose title matches exactly, or null when there is none.
     */
    private static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context-menu item titled itemTitle. */
    private void pick(String title, int itemTitle) {
        View row = row(screen, title);
        RowMenu menu = new RowMenu();
        // Calls the row's own context-menu listener directly with null menu info, so only entries
        // that the listener adds are available to pick.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        // Matches the entry by its resolved title string. The assertion requires the screen to
        // report the selection as handled.
        assertTrue(screen.onContextItemSelected(menu.findMenuItem(screen.getString(itemTitle))));
    }

    /**
     * RoboMenu supplies the item storage, and the header methods are stubbed because this test
     * never checks the menu header.
     */
    private static final class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu() {
            super(RuntimeEnvironment.getApplication());
        }
        public ContextMenu setHeaderTitle(int titleRes) { return this; }
        public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        public ContextMenu setHeaderIcon(int iconRes) { return this; }
        public ContextMenu setHeaderIcon(Drawable icon) { return this; }
        public ContextMenu setHeaderView(View view) { return this; }
        public void clearHeader() { }
    }

    @Test
    public void launcherOpensTheScreenWithItsRowsAndControls() throws Exception {
        screen = openFromTheLauncher();
        // The launcher entry "Rhoma Talk" is also the title of the screen it opens.
        assertEquals("Rhoma Talk", screen.getTitle().toString());
        for (String title : new String[] {"Chime", "Morning Talk", "Rhoma Talk Live"}) {
            assertNotNull(title, row(screen, title));
        }
        assertEquals("No track", text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void rowPlaysWithSeekPauseBlinkAndNext() throws Exception {
        screen = open(null);
        AudioService service = host.service(AudioService.class);
        row(screen, "Morning Talk").performClick();
        host.runUntil(service::isPlaying);
        assertEquals("Morning Talk", text(R.id.track_title));
        // The media provider's 60000 ms is shown as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A seek with fromUser=true to 30000 ms should bring the service to at least 30 s and show
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.runUntil(() -> service.getPosition() >= 30000 && text(R.id.time_current).equals("0:30"));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(service::isPaused);
        assertTrue(screen.findViewById(R.id.play).isShown());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second of main-looper time is expected to flip the paused time's visibility at
        // least once from its starting state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        // Next goes from Morning Talk to the row after it, the live stream.
        host.runUntil(() -> text(R.id.track_title).equals("Rhoma Talk Live"));
    }

    @Test
    public void reopenedScreenResumesThePausedTrackAndARefreshMarksItsNewRow() throws Exception {
        // Two entries give rows 3 and 4 after the three fixed rows, and row 4 plays
        // second-guest.mp3.
        m3u = "guest.mp3\nsecond-guest.mp3\n";
        screen = openFromTheLauncher();
        AudioService service = host.service(AudioService.class);
        row(4).performClick();
        host.runUntil(service::isPlaying);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.runUntil(() -> service.getPosition() >= 30000);
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(service::isPaused);

        screen = openFromTheLauncher();
        // The new screen reads the paused state from the shared service and marks row 4.
        assertEquals("Paused", state(4));
        screen.findViewById(R.id.play).performClick();
        host.runUntil(service::isPlaying);
        assertEquals("http://media.example.com/rhoma/second-guest.mp3", service.getCurrentItem().uri);
        // Resuming keeps the position of at least 30000 ms that was reached before the pause.
        assertTrue(service.getPosition() >= 30000);

        // Reversing the entries moves second-guest.mp3 to row 3. The Playing mark must move with
        // it and leave row 4 blank.
        m3u = "second-guest.mp3\nguest.mp3\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals("Playing", state(3));
        assertEquals("", state(4));
        screen.findViewById(R.id.next).performClick();
        // Next follows the refreshed order, so it goes to guest.mp3, which is now after the
        // current track.
        host.runUntil(() -> service.getCurrentItem().uri.equals("http://media.example.com/rhoma/guest.mp3"));
    }

    @Test
    public void repeatAndShuffleAreKeptAndTheServiceRepeatsTheEndedTrack() throws Exception {
        screen = open(null);
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Clicking the repeat indicator sets ONE_TRACK, and the menu then turns shuffle on. Both
        // modes are stored in the same preferences file.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        SharedPreferences modes = app.getSharedPreferences("com.Tortera.rhoma.AudioActivity", 0);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));

        AudioService service = host.service(AudioService.class);
        row(screen, "Morning Talk").performClick();
        host.runUntil(service::isPlaying);
        // Idling 61 seconds runs past the 60-second end. Index 1, Morning Talk, is still current
        // and the position has restarted below 30000, so single-track repeat won over shuffle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.runUntil(service::isPlaying);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getPosition() < 30000); // started again when it ended
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylistAndRefreshExpandsItAgain() throws Exception {
        screen = open(null);
        // Waits for the manager to write its playlist file before the second screen is opened.
        host.runUntil(() -> Audio498055_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio498055_playlist.json").exists());
        Audio498055 again = open(null);
        // Only one fetch of interviews.m3u after two opens shows that the second screen loaded the
        // saved file instead of fetching again.
        assertEquals(1, Collections.frequency(asked, "/rhoma/interviews.m3u"));

        m3u = "guest.mp3\nsecond-guest.mp3\n";
        shadowOf(again).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        RecyclerView list = again.findViewById(R.id.recycler);
        // Five items are the three fixed rows plus two guests. The check uses the adapter count
        // because the list may not have laid out every row yet.
        host.runUntil(() -> list.getAdapter().getItemCount() == 5);
        // Refresh fetches the playlist again even though a saved copy exists.
        assertEquals(2, Collections.frequency(asked, "/rhoma/interviews.m3u"));
        assertNull(refresh.getActionView());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        // The Morning Talk file's artist tag, read when its info dialog is built.
        ShadowMediaMetadataRetriever.addMetadata(TALK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        for (String title : new String[] {"Rhoma Talk Live", "Morning Talk"}) {
            screen = open(null); // Robolectric prepares a screen's dialog only when it creates it
            pick(title, R.string.audio_context_menu_track_info);
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        // Each loop shows its own info dialog. Index 1 of the shown dialogs holds the live
        // stream's info, and the latest dialog holds the file's tags.
        Dialog info = ShadowDialog.getShownDialogs().get(1);
        // From the status page, "Guest Talk" is appended below the title, and 5 listeners with 4
        // unique appear in the stream status text.
        assertEquals("Rhoma Talk Live\n\nGuest Talk", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith("Stream online\nListeners: 5 (4 unique)"));
        assertEquals("Ann Host", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void notificationSoundIsSetAfterTheWriteSettingsAndStorageRequests() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Denying the write-settings op forces the screen to send the user to system settings
        // before it can set the sound.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen = open(null);
        pick("Chime", R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen's confirmation click finish posting before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings result is delivered only after the op is allowed, so on return the screen
        // moves on to asking for storage with request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant answers request code 2. The wait ends once a notification sound has been set.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        screen = open(null);
        AudioService service = host.service(AudioService.class);
        row(screen, "Morning Talk").performClick();
        host.runUntil(service::isPlaying);
        // A bare RoboMenuItem with the share id is enough, because the screen's handling depends
        // only on the item id.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Talk " + TALK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayKeepsTheFileThenDeleteRemovesIt() throws Exception {
        // On Wi-Fi the screen's cache sync keeps a download whose file is there.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen = open(null);
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        pick("Morning Talk", R.string.audio_context_menu_download_and_play);
        // Not streaming means the service is playing the downloaded file rather than the remote
        // URL.
        host.runUntil(() -> service.isPlaying() && !service.isStreaming());
        File file = new File(cache.getCachePath(TALK));
        // The file holds "talk", the proxy's body for any path that is not a playlist or the
        // status page.
        assertEquals("talk", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Morning Talk", text(R.id.track_title));

        pick("Morning Talk", R.string.audio_context_menu_delete_download);
        // Deleting the download removes the cache entry and the file on disk.
        host.runUntil(() -> !cache.isInCache(TALK));
        assertFalse(file.exists());
    }
}
