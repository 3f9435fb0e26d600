package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist fromArrays(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio498050/playlist_test";
        return expander.withTracks(context, R.array.test_track_files, R.array.test_track_titles,
                R.array.test_track_descriptions, R.array.test_track_types).build();
    }

    private static Playlist of(int count) {
        Playlist p = new Playlist();
        for (int i = 0; i < count; i++) {
            p.tracks.add(new AudioItem("t" + i, "d" + i, "u" + i, AudioItem.TrackType.REMOTE_FILE));
        }
        return p;
    }

    @Test
    public void buildsFromResourceArraysIntoItsFolder() {
        Playlist p = fromArrays(context);
        assertEquals(3, p.size());
        assertEquals("Audio498050/playlist_test", p.folder);
        AudioItem first = p.getItem(0);
        assertEquals("Intro", first.title);
        assertEquals("First", first.description);
        assertEquals("intro.mp3", first.uri);
        assertTrue(first.isAsset());
        assertTrue(p.getItem(1).type.isLiveStream());
        assertTrue(p.getItem(2).isCacheable());
        assertFalse(Playlist.isExpandable(context, R.array.test_track_types, R.array.test_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.test_remote_types, R.array.test_remote_files));
    }

    @Test
    public void jsonRoundTripThroughLoaderKeepsPlaylistAndFileTime() throws Exception {
        Playlist p = fromArrays(context);
        p.title = "Title";
        p.author = "Author";
        p.bleedAtFront = 250;
        p.getItem(2).artist = "Artist";
        new Playlist.PlaylistLoader(p).save(context, "p.json");
        File file = context.getFileStreamPath("p.json");
        assertTrue(file.setLastModified(1_000_000_000_000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        assertEquals(1_000_000_000_000L, loader.lastModified);
        Playlist loaded = loader.toPlaylist(context);
        assertEquals(p.id, loaded.id);
        assertEquals(p.id, loaded.folder);
        assertEquals("Title", loaded.title);
        assertEquals("Author", loaded.author);
        assertNull(loaded.category);
        assertEquals(250, loaded.bleedAtFront);
        assertTrue(loaded.hasSameTracks(p));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(1).type);
        assertEquals("Artist", loaded.getItem(2).artist);
        assertTrue(loaded.matches(p) && loaded.sameAs(loaded) && !loaded.sameAs(p));
        assertFalse(loaded.matches(null));
        loaded.tracks.remove(0);
        assertFalse(loaded.hasSameTracks(p));
    }

    @Test
    public void loaderReportsMissingBrokenAndCancelledFiles() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.isFailed());

        new Playlist.PlaylistLoader(of(2)).save(context, "ok.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "ok.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.lastModified);
    }

    @Test
    public void expandsRemoteM3uIntoItsEntries() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://media.invalid/one.mp3\n\nsub/two.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio498050/pl", "T");
            Playlist p = expander.expand(new String[] {"a.mp3", base + "radio.m3u"},
                    new String[] {"A", "Radio"}, new String[] {"a", "r"},
                    new String[] {"asset", "playlist"}).build();
            assertEquals(3, p.size());
            assertEquals("a.mp3", p.getUri(0));
            assertEquals("http://media.invalid/one.mp3", p.getUri(1));
            assertEquals(base + "sub/two.mp3", p.getUri(2));
            assertEquals("Radio", p.getItem(2).title);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, p.getItem(2).type);

            Playlist unreachable = new Playlist.PlaylistExpander("x", "T").expand(new String[] {base + "gone.m3u"},
                    new String[] {"G"}, new String[] {"g"}, new String[] {"playlist"}).build();
            assertEquals(base + "gone.m3u", unreachable.getUri(0));
            assertEquals(AudioItem.TrackType.REMOTE_PLAYLIST, unreachable.getItem(0).type);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void navigatesByIndexAndHonoursRepeatMode() {
        Playlist p = of(3);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(3));
        assertNull(p.getUri(-1));
        assertFalse(p.isValidIndex(3));
        assertEquals(2, p.indexOf("u2"));
        assertEquals(1, p.indexOf(new AudioItem("t1", "", "u1", AudioItem.TrackType.ASSET)));
        assertEquals(-1, p.indexOf("nope"));

        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.isCurrentIndex(0));
        p.setCurrentIndex(2);
        assertEquals("u2", p.getCurrentItem().uri);
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = of(6);
        p.setCurrentIndex(3);
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        int last = p.getCurrentIndex();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(last, p.getCurrentIndex());
    }
}
