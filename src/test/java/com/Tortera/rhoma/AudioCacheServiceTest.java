/*
 * Drives AudioCacheService through the calls and intents a screen would use, against a loopback
 * HttpServer that serves a whole track, a track that stalls mid-body until the test releases it,
 * and an HTML page. Each test binds a service with bindCacheService, acts on it, then waits in
 * runUntil. runUntil hands any intents started meanwhile to one Robolectric instance per helper
 * class and idles the main looper until its condition holds. A LocalBroadcastManager receiver
 * fills broadcasts, which seen and statusesOf read back. tearDown releases the stalled response
 * and destroys every service, so nothing outlives a test.
 */
package com.Tortera.rhoma;

import static com.Tortera.rhoma.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.Tortera.rhoma.CacheItem.CacheItemStatus.DOWNLOADING;
import static com.Tortera.rhoma.CacheItem.CacheItemStatus.ERROR;
import static com.Tortera.rhoma.CacheItem.CacheItemStatus.QUEUED;
import static com.Tortera.rhoma.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven as a screen drives it, with its helper services and a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "audio_cache.dat";
    /**
     * Second cache file, written by hand in the merge test and taken over by mergeAndDelete;
     * tearDown resets it along with CACHE.
     */
    private static final String OTHER = "Audio498050_cache.dat";
    /**
     * Broadcast action of the saver, added to the receiver's filter so a test can wait for the
     * save that follows destroying the service.
     */
    private static final String SAVER_SAVED = "com.Tortera.rhoma.AudioCacheSaver.broadcast.SAVED";

    /**
     * Body served by /track.mp3 and /slow.mp3; setUp fills it with a varying pattern, so a
     * byte-for-byte comparison also catches chunks written at the wrong offset.
     */
    private final byte[] track = new byte[40000];
    /**
     * Holds the /slow.mp3 handler after its first chunk; the cancel test counts it down, and so
     * does tearDown, so a blocked server thread always finishes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Appended to by recorder on the main looper and cleared by bindCacheService, so tests only
     * see broadcasts sent after the cache file was loaded.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every bound cache service, destroyed in tearDown; rebind removes the one it destroys itself,
     * so no controller is destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
    /**
     * Helper services keyed by class name, created on their first start in runUntil and reused for
     * later ones, so repeated starts reach one instance.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Accept header of the last /track.mp3 request; volatile because a server pool thread writes
     * it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * Start id given to helper services, raised once per delivered intent so each start is
     * distinct.
     */
    private int startId;

    /**
     * LocalBroadcastManager delivers through the main looper, so intents only land here while
     * runUntil idles it.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < track.length; i++)
            track[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port, read back into base; the cached pool adds
        // threads as needed, so the blocked /slow.mp3 handler does not hold up other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // reply declared track.length as the content length, so exactly the whole array must
            // be written before closing.
            reply(exchange, "audio/mpeg", track.length).write(track);
            exchange.close();
        });
        // Sends part of the track, then the rest once the test lets it.
        server.createContext("/slow.mp3", exchange -> {
            OutputStream body = reply(exchange, "audio/mpeg", track.length);
            // The first 16384 of 40000 bytes are flushed, so the service can report progress while
            // the rest waits on release.
            body.write(track, 0, 16384);
            body.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
            // Sends the remaining 40000 - 16384 = 23616 bytes once release is counted down.
            body.write(track, 16384, track.length - 16384);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Answers 200 with a 6-byte HTML body, so the ERROR the test expects cannot come from
            // the status code.
            reply(exchange, "text/html; charset=utf-8", 6).write("<html>".getBytes());
            exchange.close();
        });
        server.start(); // any other path is answered 404
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // One receiver for the saver's SAVED action and every cache service action, so statuses
        // and results arrive in the order they were sent.
        IntentFilter filter = new IntentFilter(SAVER_SAVED);
        for (String action : Arrays.asList(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE,
                AudioCacheService.BROADCAST_ACTION_LOADED, AudioCacheService.BROADCAST_ACTION_SAVED,
                AudioCacheService.BROADCAST_ACTION_DOWNLOADED, AudioCacheService.BROADCAST_ACTION_DELETED,
                AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ACTION_ERROR))
            filter.addAction(action);
        // An IntentFilter only matches an intent whose categories it all lists, so this is needed
        // for broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Sends status 200 with the given length before any body byte; the caller must write exactly
     * length bytes and close the exchange.
     */
    private static OutputStream reply(HttpExchange exchange, String type, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        return exchange.getResponseBody();
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a /slow.mp3 handler still waiting can finish
        // instead of blocking forever.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : cacheServices)
            controller.destroy();
        for (ServiceController<? extends Service> controller : helpers.values())
            controller.destroy();
        // Passes null for both cache file names, as rebind does before a fresh load, so no test
        // starts with a map left by the one before.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(OTHER, null);
    }

    /**
     * Runs the services started meanwhile (one instance per class, as on a device) and the main
     * looper until done holds.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // Ten-second deadline; the assert below fails the test with "timed out" once it passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every start queued since the last pass, creating a helper's controller only
            // the first time its class is seen.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!helpers.containsKey(name))
                    helpers.put(name, Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name)).create());
                helpers.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            // Idling the main looper delivers pending local broadcasts and any work the services
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives download and saver threads time to progress between checks.
            Thread.sleep(5);
        }
    }

    /** Binds the cache service as a screen does and has it load the cache file. */
    private AudioCacheService bindCacheService() throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        // Reaches the instance through the LocalBinder's service reference, the path a bound
        // screen takes.
        AudioCacheService service = (AudioCacheService)
                ((LocalBinder<?>) controller.get().onBind(new Intent())).service.get();
        // Cleared before loading so the wait below only looks at this load's outcome.
        broadcasts.clear();
        service.switchCurrentFile(CACHE);
        // The first run finds no file and says ERROR.
        runUntil(() -> seen(AudioCacheService.BROADCAST_ACTION_LOADED)
                || seen(AudioCacheService.BROADCAST_ACTION_ERROR));
        // Cleared again so each test's checks see only broadcasts caused by its own actions.
        broadcasts.clear();
        return service;
    }

    /** Unbinds the service, which saves what changed, and binds a new one to read the file. */
    private AudioCacheService rebind() throws Exception {
        // remove(0) takes the destroyed controller out of cacheServices so tearDown does not
        // destroy it again; destroying it is what writes the changes.
        cacheServices.remove(0).destroy();
        // With no map registered, the new instance has to read the saved file, which is what the
        // reload checks rely on.
        AudioCacheService.registerCacheMap(CACHE, null);
        return bindCacheService();
    }

    private String download(AudioCacheService service, String url) throws Exception {
        assertTrue(service.downloadFile(url));
        // Polls isInCache rather than a broadcast, so it returns as soon as the service counts the
        // url as cached.
        runUntil(() -> service.isInCache(url));
        return service.getCachePath(url);
    }

    private boolean seen(String action) {
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    /** The statuses broadcast for url, each change once. */
    private List<CacheItem.CacheItemStatus> statusesOf(String url) {
        List<CacheItem.CacheItemStatus> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE.equals(intent.getAction())
                    && url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(
                        intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
                // Keeps a status only when it differs from the last one kept: QUEUED, DOWNLOADING,
                // DOWNLOADING, DOWNLOADED gives [QUEUED, DOWNLOADING, DOWNLOADED], while a status
                // repeated after a different one is kept again.
                if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status)
                    statuses.add(status);
            }
        }
        return statuses;
    }

    /**
     * Null when no notification with the download id is currently posted.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadIsWrittenNotifiedSavedAndLoadedBack() throws Exception {
        AudioCacheService service = bindCacheService();
        String url = base + "/track.mp3";
        assertTrue(service.downloadFile(url));
        // Checked before any looper runs, so the notification must be posted by downloadFile
        // itself.
        assertNotNull(downloadNotification());
        // Waits for SAVED rather than DOWNLOADED, so the cache file is written before rebind reads
        // it.
        runUntil(() -> seen(AudioCacheService.BROADCAST_ACTION_SAVED));

        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statusesOf(url));
        assertEquals("audio/*", accept);
        String path = service.getCachePath(url);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertNull(downloadNotification());
        // Started with startForegroundService, the saver went to the foreground.
        assertNotNull(shadowOf(helpers.get(AudioCacheSaver.class.getName()).get())
                .getLastForegroundNotification());

        // The reloaded service must report the same path and DOWNLOADED status read back from the
        // saved file.
        AudioCacheService reloaded = rebind();
        assertTrue(reloaded.isInCache(url));
        assertEquals(path, reloaded.getCachePath(url));
        assertEquals(DOWNLOADED, reloaded.getCacheItem(url).status);
    }

    @Test
    public void downloadIntentWithAutoplayFiresItsPendingIntentOnce() throws Exception {
        bindCacheService();
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // Delivered to the already bound instance as a started command, as a notification or
        // another app would send it.
        cacheServices.get(0).withIntent(
                new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/track.mp3")
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play))
                .startCommand(0, 1);
        runUntil(() -> seen(AudioCacheService.BROADCAST_ACTION_DOWNLOADED));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        // A second null check proves the autoplay intent was fired exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelStopsARunningDownloadAndItsNotification() throws Exception {
        AudioCacheService service = bindCacheService();
        String url = base + "/slow.mp3";
        service.downloadFile(url);
        // Waits until the notification shows progress, that is until the first 16384 bytes have
        // arrived.
        runUntil(() -> downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = downloadNotification();
        // The progress maximum matches the 40000-byte content length the server declared.
        assertEquals(track.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("slow.mp3"));

        service.cancelDownload(url);
        // Lets runUntil deliver every start the cancel queued before the stalled body is released.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Released only after the cancel, so the rest of the body arrives for a download already
        // cancelled.
        release.countDown();
        runUntil(() -> service.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
        assertNull(downloadNotification());
        String path = service.getCachePath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part companion may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = bindCacheService();
        String url = base + "/track.mp3";
        String path = download(service, url);
        cacheServices.get(0).withIntent(
                new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, url))
                .startCommand(0, 2);
        runUntil(() -> seen(AudioCacheService.BROADCAST_ACTION_DELETED));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // After a delete the item is kept as READY rather than removed, while isInCache turns
        // false.
        assertEquals(READY, service.getCacheItem(url).status);
    }

    @Test
    public void progressUpdateIsSavedWhenTheServiceCloses() throws Exception {
        AudioCacheService service = bindCacheService();
        String url = base + "/track.mp3";
        // A position of 42000 is changed without any download, so only the save on destroy can
        // carry it to the next binding.
        service.updateProgress(url, 42000);
        cacheServices.remove(0).destroy();
        // The save runs in the saver service started by the destroy, so the wait is for its own
        // SAVED action.
        runUntil(() -> seen(SAVER_SAVED));
        AudioCacheService.registerCacheMap(CACHE, null);
        assertEquals(42000, bindCacheService().getCacheItem(url).position);
    }

    @Test
    public void notFoundAndHtmlRepliesEndInError() throws Exception {
        AudioCacheService service = bindCacheService();
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        service.downloadFile(missing);
        // Both requests are queued together, so one failing must not stop the other from reaching
        // ERROR.
        service.downloadFile(page);
        runUntil(() -> service.getCacheItem(missing).status == ERROR
                && service.getCacheItem(page).status == ERROR);
        // The HTML reply must leave no cache file behind.
        assertFalse(new File(service.getCachePath(page)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void aTrackAlreadyCachedLeavesNoDownloadNotification() throws Exception {
        AudioCacheService service = bindCacheService();
        String url = base + "/track.mp3";
        download(service, url);
        // Asking again still returns true, but the outcome is an ALREADY_IN_CACHE broadcast and no
        // new notification.
        assertTrue(service.downloadFile(url));
        runUntil(() -> seen(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE));
        assertNull(downloadNotification());
    }

    @Test
    public void mergeAndDeleteTakesOverAnotherCacheFile() throws Exception {
        AudioCacheService service = bindCacheService();
        String shared = base + "/track.mp3";
        String sharedPath = download(service, shared);
        // The other file knows the shared track at an older path, and a track of its own.
        File oldDir = new File(app.getFilesDir(), "old");
        oldDir.mkdirs();
        File orphan = new File(oldDir, "track.mp3");
        File own = new File(oldDir, "own.mp3");
        Files.write(orphan.toPath(), track);
        Files.write(own.toPath(), track);
        String ownUrl = "http://127.0.0.1/own.mp3";
        // Builds the other map by hand and writes it under OTHER, as if another cache file existed
        // on disk.
        AudioCacheMap other = new AudioCacheMap(null);
        for (String[] entry : new String[][] {{shared, orphan.getPath()}, {ownUrl, own.getPath()}}) {
            other.setPath(entry[0], entry[1]);
            other.setDownloaded(entry[0], true);
            other.setStatus(entry[0], DOWNLOADED);
        }
        other.write(app, OTHER);

        service.mergeAndDelete(OTHER);
        // Waits both for the DELETED broadcast and for the OTHER file to disappear.
        runUntil(() -> seen(AudioCacheService.BROADCAST_ACTION_DELETED)
                && !app.getFileStreamPath(OTHER).exists());
        // The shared url keeps the path this service downloaded to; its older copy in the other
        // map is deleted, while the other map's own track is taken over with its path.
        assertEquals(sharedPath, service.getCachePath(shared));
        assertTrue(service.isInCache(ownUrl));
        assertEquals(own.getPath(), service.getCachePath(ownUrl));
        assertFalse(orphan.exists());
        // Merged once, the file is not asked for again.
        service.mergeAndDelete(OTHER);
        // Merging a file already merged and deleted starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
