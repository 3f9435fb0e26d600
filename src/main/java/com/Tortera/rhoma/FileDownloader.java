/*
 * Two threads share the cancelled map: onStartCommand records cancels on the main thread as
 * intents arrive, while onHandleIntent works through queued downloads one at a time on the worker
 * thread and polls the map between chunks. A download broadcasts DOWNLOADING, then PROGRESS
 * reports, and ends with DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's own
 * extras so the receiver can tell which track it is about.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url to a path over HTTP, one request after another, answering AudioCacheService with
 * local broadcasts that carry the request's extras. The file is written beside the path and
 * renamed to it once complete, so a file at the path is always whole: without OVERWRITE it is
 * kept and reported as downloaded. CANCEL stops the downloads of its url requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Checked in onStartCommand and again in onHandleIntent, so a cancel is recorded but never
     * handled as a download.
     */
    static final String ACTION_CANCEL = "com.Tortera.rhoma.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Tortera.rhoma.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.Tortera.rhoma.extra.TIMESTAMP";

    /** Cancel times by url. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted at once, before the download it stops gets its next chunk. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, even while the worker is
        // mid-download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        // Cancels are queued as well and dropped by onHandleIntent when their turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(path);
        File part = new File(path + ".part");
        // Without the overwrite flag an existing file counts as complete, since this class writes
        // the path only by renaming a finished .part file.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            reply("DOWNLOADED", intent, null);
            return;
        }
        reply("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        boolean stopped = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.Tortera.rhoma.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Parameters are dropped before the check: "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.Tortera.rhoma.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType);
            // getContentLength() gives -1 when the server sends no length, so total is 0 for an
            // unknown size.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each chunk is written, so a cancel takes effect within one
                    // read of at most 8192 bytes.
                    if (isCancelled(url, timestamp)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // E.g. with chunks 300 ms and 600 ms after the last report, the first is
                    // skipped and the second reports all bytes so far.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent report = new Intent();
                        report.putExtra("com.Tortera.rhoma.extra.PROGRESS_BYTES", progress);
                        report.putExtra("com.Tortera.rhoma.extra.TOTAL_BYTES", total);
                        reply("PROGRESS", intent, report);
                    }
                }
            }
            if (stopped) {
                // Only the .part file is removed; a file already at the path is left as it was.
                part.delete();
                reply("CANCELLED", intent, null);
                return;
            }
            // A false rename is turned into an IOException, so it ends as ERROR with the .part
            // deleted like any other failure.
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + path);
            reply("DOWNLOADED", intent, null);
        } catch (IOException e) {
            part.delete();
            Intent error = new Intent();
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            reply("ERROR", intent, error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * E.g. a download requested at 1000 and a cancel at 1200: 1200 >= 1000 stops it, while a later
     * request at 1500 of the same url is not stopped by that cancel.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelled.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** Broadcasts the outcome with the request's extras and any of extras. */
    private void reply(String outcome, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + outcome);
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so a key in both takes the reply's value.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
