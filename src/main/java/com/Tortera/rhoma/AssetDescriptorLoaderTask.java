/*
 * Background task that reads an opened asset's tags with MediaMetadataRetriever and returns a
 * TrackInfo, or null when the data cannot be read; the callback receives it on completion.
 */
package com.Tortera.rhoma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset the screen opened, and closes it. */
public class AssetDescriptorLoaderTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    public AssetDescriptorLoaderTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The offset and length pick this asset's bytes out of the descriptor's file,
                // which can hold more than this one asset.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                return TrackInfo.read(retriever);
            } finally {
                // The finally block closes the descriptor and releases the retriever whether the
                // read succeeded or threw, so the task frees both on every path.
                descriptor.close();
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            // Not a file the retriever can read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
