/*
 * Holds the artist, album, year and genre read from a MediaMetadataRetriever. A retriever with
 * none of these tags yields null, so callers can tell a tagless file from one with only some tags.
 */
package com.Tortera.rhoma;

import android.media.MediaMetadataRetriever;

/** A track's tags; a tag the file lacks is null. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /** The tags of the retriever's data source; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // One present tag is enough to build a TrackInfo; the other fields stay null.
        if (artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackInfo(artist, album, year, genre);
    }
}
