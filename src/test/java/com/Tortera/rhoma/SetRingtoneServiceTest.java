/*
 * Runs SetRingtoneService's work synchronously on the test thread and checks both its outcome and
 * its local broadcasts. set() builds the same intent the screens send, calls onHandleIntent
 * directly, idles the main looper so queued broadcasts arrive, and returns RingtoneManager's
 * default for the type. stored() reads the MediaStore row the default points to, with its folder,
 * type flag, name and bytes, as one string to compare. Each test gets a new service and an empty
 * broadcast list, since JUnit builds a new instance per test.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Built in the field, so every test gets its own started service.
     */
    private final SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
    private final ContentResolver resolver = service.getContentResolver();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Tortera.rhoma.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The common prefix is cut off, leaving "RINGTONE_SET" or "ERROR" to compare.
                broadcasts.add(intent.getAction().replace("com.Tortera.rhoma.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /** Hands the service a track as the screens do; returns RingtoneManager's default for the type after. */
    private Uri set(AudioItem item, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Tortera.rhoma.SetRingtoneService.AUDIO_FOLDER", "ringtone_test");
        intent.putExtra("com.Tortera.rhoma.SetRingtoneService.RINGTONE_TYPE", type);
        // Called directly, so the work finishes before this returns, with no worker thread.
        service.onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, so it is idled before broadcasts is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return RingtoneManager.getActualDefaultRingtoneUri(service, type);
    }

    /** The MediaStore row's directory, type flag and name, and the copied bytes. */
    private String stored(Uri media, String flag) throws IOException {
        String row;
        try (Cursor c = resolver.query(media, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, flag,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            c.moveToFirst();
            // For example "Ringtones 1 beep.ogg": relative path, flag, then display name.
            row = c.getString(0) + " " + c.getInt(1) + " " + c.getString(2);
        }
        try (InputStream in = resolver.openInputStream(media)) {
            // The copied file's bytes are appended as text, so "beep" at the end is the asset's
            // content.
            return row + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void assetBecomesTheRingtoneAndTheAlarm() throws IOException {
        AudioItem item = new AudioItem("Beep", "", "beep.ogg", AudioItem.TrackType.ASSET);
        Uri ringtone = set(item, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Ringtones 1 beep.ogg beep", stored(ringtone, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri alarm = set(item, RingtoneManager.TYPE_ALARM);
        assertEquals("Alarms 1 beep.ogg beep", stored(alarm, MediaStore.Audio.AudioColumns.IS_ALARM));
        // Setting the alarm left the ringtone default as it was.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
        // One broadcast per set, in order.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void remoteFileIsFetchedOverHttp() throws IOException {
        // Port 0 takes a free port; the URL is built from the port chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "remote tone".getBytes(StandardCharsets.UTF_8);
        // Only this path is answered; the service must ask for the URL's exact path.
        server.createContext("/tones/chime.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/chime.mp3";
            Uri media = set(new AudioItem("Chime", "", url, AudioItem.TrackType.REMOTE_FILE),
                    RingtoneManager.TYPE_NOTIFICATION);
            assertEquals("Notifications 1 chime.mp3 remote tone",
                    stored(media, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(List.of("RINGTONE_SET"), broadcasts);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetSendsError() {
        AudioItem item = new AudioItem("Gone", "", "missing.ogg", AudioItem.TrackType.ASSET);
        // No default is set and a single error broadcast is sent.
        assertNull(set(item, RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of("ERROR"), broadcasts);
    }
}
