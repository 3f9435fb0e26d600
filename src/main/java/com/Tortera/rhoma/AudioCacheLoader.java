/*
 * IntentService that reads one cache file on its worker thread and answers by local broadcast. The
 * file name comes from EXTRA_FILENAME, a map read without error is registered with
 * AudioCacheService under that name, and the reply action's last segment gives the outcome.
 */
package com.Tortera.rhoma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files and registers its map with
 * AudioCacheService under that name, then answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String outcome = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        Intent reply = new Intent("com.Tortera.rhoma.AudioCacheLoader.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras hands FILENAME and MERGE_AND_DELETE back to the
        // receiver without the loader reading them.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
