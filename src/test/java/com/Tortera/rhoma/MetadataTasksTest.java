package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {

    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body as /7.html on 127.0.0.1 and returns a stream uri on that server. */
    private String serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task in the background, then its result on the main looper. */
    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MetadataFetchTask fetchTask() {
        return new MetadataFetchTask(new MetadataFetchTask.Callback() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onFailure(String uri, int code) {
                results.add(uri);
                results.add(code);
            }
        });
    }

    private InfoCallback infoCallback() {
        return info -> results.add(info);
    }

    @Test
    public void fetchReadsEveryFieldOfTheStatusPage() throws Exception {
        String uri = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Artist - Song, Part 2</body></html>");
        run(fetchTask(), uri);
        assertEquals(1, results.size());
        TrackMetadata m = (TrackMetadata) results.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals(40, m.peakListeners);
        assertEquals(500, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2", m.getCurrentSong());
    }

    @Test
    public void fetchFailuresHandBackUriAndCodeThenEmptyMetadata() throws Exception {
        String uri = serve("<html><body>Not found</body></html>");
        run(fetchTask(), uri);
        server.stop(0);
        run(fetchTask(), uri);
        assertEquals(uri, results.get(0));
        assertEquals(-1, results.get(1));
        assertSame(TrackMetadata.empty(), results.get(2));
        assertEquals(uri, results.get(3));
        assertEquals(-3, results.get(4));
        assertSame(TrackMetadata.empty(), results.get(5));
    }

    @Test
    public void streamTaskReadsTheRemoteFileTagsOrNone() throws Exception {
        String uri = "http://127.0.0.1/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        run(new StreamMetadataTask(infoCallback()), uri);
        run(new StreamMetadataTask(infoCallback()), "http://127.0.0.1/untagged.mp3");
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertEquals("Jazz", info.genre);
        assertNull(results.get(1));
    }

    @Test
    public void assetTaskReadsTheAssetTagsAndClosesIt() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        boolean[] closed = {false};
        // Closing a real descriptor under Robolectric on Java 17 needs java.io opened; noting it will do.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        run(new AssetDescriptorLoaderTask(infoCallback()), asset);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("Jazz", info.genre);
        assertTrue(closed[0]);
    }
}
