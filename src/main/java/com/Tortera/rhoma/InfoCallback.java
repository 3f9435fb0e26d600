/*
 * A single-method listener implemented by whoever starts a tag task.
 */
package com.Tortera.rhoma;

/** Receives, on the main thread, the tags a tag task read: null when there are none. */
public interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
