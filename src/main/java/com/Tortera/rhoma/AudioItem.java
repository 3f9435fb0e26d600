/*
 * Parcelable playlist track: title, description, uri and type come from the constructor, and
 * artist, album and year default to empty strings. The type decides how AudioService opens the
 * track and whether the list offers caching, and uri plus title decide whether two items are the
 * same track.
 */
package com.Tortera.rhoma;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The track types, as the playlists' `_track_types` arrays name them. */
    public enum TrackType {
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream"),
        REMOTE_PLAYLIST("playlist");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type an array entry names; a remote file for an unknown one. */
        public static TrackType fromValue(String value) {
            for (TrackType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            // Unknown or null values give REMOTE_FILE; value.equals(null) is false, so null does
            // not throw.
            return REMOTE_FILE;
        }
    }

    /**
     * empty() returns this single object every time, and its fields are public and mutable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public String title;
    /**
     * Empty defaults keep artist, album and year non-null for items built by the constructor.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A uri others can open: anything but a file packaged with the app. */
    public boolean isStream() {
        return type != TrackType.ASSET;
    }

    /** A remote file can be downloaded for offline play; a live stream or an asset cannot. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only uri and title are compared; TextUtils.equals treats two nulls as equal, so items with
     * null uris and equal titles match.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item never are, whichever side the null is on.
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Reads fields in the order writeToParcel writes them, and type goes through name() and
     * valueOf, so both sides must agree on the constant names.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
