package com.Tortera.rhoma;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** TEMP placeholder so Playlist and the managers compile; the service branch writes the real one. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
