package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen Audio498050 opened from the launcher and used as a user would. The arrays' remote
 * tracks, stream and playlist are served by the test's server, which answers as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio498050Test {

    private final Host host = new Host();
    /** What the server answers, by path. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<Audio498050> controller;
    private Audio498050 screen;

    @Before
    public void serve() throws Exception {
        served.put("/rhoma/favourites.m3u", "#EXTM3U\nmorning.mp3\nnight.mp3\n".getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        open(5);
    }

    /** Picks the screen's title in the launcher and opens the screen, as Start does; waits for its count of rows. */
    private void open(int count) throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(launcher.getString(R.string.Audio498050_activity_title))) {
                shadowOf(list).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(Audio498050.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        host.runUntil(() -> rows().size() == count);
    }

    /** Leaves the screen and opens it again from the launcher. */
    private void reopen(int count) throws Exception {
        controller.pause().stop().destroy();
        host.run();
        open(count);
    }

    @After
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        host.destroy();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** Each shown row as "title | description | state". */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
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

    /** Long-presses the row and picks the context-menu item with that title. */
    private void pick(int row, int title) throws Exception {
        list().scrollToPosition(row);
        host.run();
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " on row " + row);
    }

    /** Clicks the toolbar's menu item. */
    private void menu(int id) {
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
        return text(screen.getWindow().getDecorView(), id);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void showsThePlaylistWithTheRemotePlaylistExpanded() {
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
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Chime | A short chime shipped with the app | Playing", rows().get(0));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());

        SeekBar seek = screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        host.run();
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", shown(R.id.time_current));

        click(R.id.next);
        assertEquals("Evening Song", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", service().getCurrentItem().title);
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run();
        assertEquals("Rhoma Live", shown(R.id.track_title));
        menu(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", shown(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());

        reopen(5);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsWithItsSpinnerAndThePlaylistIsSavedAndReloaded() throws Exception {
        served.put("/rhoma/favourites.m3u", "dawn.mp3\n".getBytes(StandardCharsets.UTF_8));
        menu(R.id.refresh);
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(4, rows().size());

        requests.clear();
        reopen(4);
        assertEquals(Arrays.asList(), requests);
    }
}
