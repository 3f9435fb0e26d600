/*
 * An immutable snapshot of a live stream's listener counts, status, bitrate and current song, with
 * one shared empty instance that stands for no data.
 */
package com.Tortera.rhoma;

/** A live stream's state, as its server's status page tells it. */
public class TrackMetadata {

    /**
     * Only one empty instance is ever created, which is what lets the screens test for it with ==;
     * its song is the empty string and all its counts are zero.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private behind getCurrentSong, unlike the counts.
     */
    private final String currentSong;

    /** The values in the order the status page lists them. */
    public TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** No metadata; the screens compare with it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song on the air; empty when none, never null. */
    public String getCurrentSong() {
        return currentSong;
    }
}
