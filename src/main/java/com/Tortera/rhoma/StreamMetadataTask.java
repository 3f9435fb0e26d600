/*
 * Opens a remote uri with MediaMetadataRetriever, reads its tags through TrackInfo.read and hands
 * the result, which may be null, to the callback given at construction.
 */
package com.Tortera.rhoma;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file from its uri. */
public class StreamMetadataTask extends MetadataTask<String, TrackInfo> {

    private final InfoCallback callback;

    public StreamMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The variant with headers is the one that opens remote uris.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                // Only the first uri is read; any further ones are ignored.
                return TrackInfo.read(retriever);
            } finally {
                // The retriever is released on both paths, before a failure reaches the outer
                // catch.
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            // Unreachable, or not a file the retriever can read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback gets null when the uri could not be read or when the file carries none of
        // the four tags.
        callback.onTrackInfo(info);
    }
}
