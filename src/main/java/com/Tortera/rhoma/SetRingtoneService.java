/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent opens the
 * track's bytes, save copies them into shared storage and registers them with the MediaStore, and
 * the uri it returns becomes the system default for the requested sound type. The outcome goes
 * back as a local broadcast with no extras, so listeners must register for both the RINGTONE_SET
 * and ERROR actions.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An {@link IntentService} that sets a track as the ringtone, notification sound or alarm: it copies
 * the track (an asset of the playlist's folder or a remote file) to the shared storage for that kind
 * of sound, adds it to the MediaStore and makes it the default. It answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.Tortera.rhoma.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.Tortera.rhoma.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.Tortera.rhoma.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.Tortera.rhoma.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.Tortera.rhoma.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result;
        try {
            // The asset path is prefixed with the playlist folder when one is set.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            // save has to finish first, because the default needs the MediaStore uri that save
            // creates; an IOException from either step skips RINGTONE_SET.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
            result = RINGTONE_SET;
        } catch (IOException e) {
            result = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the track to the directory for its type and returns its MediaStore uri. */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, including the ringtone default, goes to the
        // ringtones directory with the IS_RINGTONE flag.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The stored file keeps the uri's last segment, so a remote ".../rhoma/evening-song.mp3"
        // is saved as "evening-song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(flag, true);
        // Before Android 10 the file is written by path; from then on through the MediaStore.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // The path is built on every version, but it is used only before Android 10, for the DATA
        // column and the FileOutputStream.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // The public directory may not exist yet, and without it the FileOutputStream below
            // could not be opened.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        ContentResolver resolver = getContentResolver();
        // The row is inserted before any bytes are written; on Android 10 and later its uri is
        // where the bytes are written.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The try closes both the caller's input stream and the output even when the copy throws,
        // so save takes ownership of the stream it is given.
        try (InputStream input = in;
             OutputStream out = scoped ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream, and n may be smaller than the buffer,
            // so each pass writes only n bytes.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
