/*
 * Holds a list of AudioItem tracks with a current index and play order, plus helpers that save and
 * build playlists. step() drives both advance() and previous(): it walks a sequence of positions
 * that is either 0..n-1 or a shuffled order cached in order, wrapping only under ALL_TRACKS.
 * PlaylistLoader keeps the playlist as JSON in the app's private files, and PlaylistExpander fills
 * tracks from resource arrays, fetching remote M3U lists as it goes. Both pass their result
 * through the synchronized publish(), which readers pair with sync().
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen's list of tracks, with its current track, play order and modes. */
public class Playlist {

    /**
     * OFF stops at either end; ONE_TRACK repeats only a completed track while manual moves still
     * step; ALL_TRACKS wraps around both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Folder-like id, e.g. "Audio498050/playlist_..."; the assets live under assets/<folder>/. */
    public String id = "";
    public String title = "";
    /**
     * Set from id by build() and by fromJson(); empty until then.
     */
    public String folder = "";
    public String description = "";
    /**
     * expand() assigns a new list, so code holding the old one keeps the old tracks.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String ownerClassName = "";

    // Metadata the managers carry from a playlist over to its expansion; saved with it.
    public String category, author, language, backgroundUrl, iconUrl, sourceUrl, name, owner, link,
            imageUrl, albumArt64, albumArt256, artist;
    public int bleedAtFront, bleedAtBack;
    public boolean frontBleedEnabled, backBleedEnabled;

    /**
     * -1 means no current track; the getters treat any out-of-range value as -1 too, since tracks
     * is public and can shrink.
     */
    private int currentIndex = -1;
    /** Positions of the tracks in shuffled play order. */
    private List<Integer> order = new ArrayList<>();

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track rather than failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    /**
     * The first match by isSameAs wins when a track appears twice; -1 when absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds a track whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order; false when there is none (the end, unless repeating
     * all tracks). A completed track is played again when repeating one track.
     */
    public boolean advance(AdvanceReason reason) {
        // Under ONE_TRACK only a completed track repeats: the index stays and the result says
        // whether there is a track to replay; a MANUAL move still steps.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return step(1);
    }

    /** Moves to the previous track in play order; false at the start, unless repeating all tracks. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        List<Integer> sequence = playOrder();
        int count = sequence.size();
        if (count == 0) {
            return false;
        }
        int position;
        // With no current track, forward starts at the first entry of the play order and backward
        // at its last.
        if (!isValidIndex(currentIndex)) {
            position = delta > 0 ? 0 : count - 1;
        } else {
            // The current track's place in the play order, not its list index; in shuffle mode the
            // two differ.
            position = sequence.indexOf(currentIndex) + delta;
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                // E.g. sequential with 4 tracks and current 3, delta 1 gives 4: OFF returns false,
                // ALL_TRACKS wraps to (4+4)%4 = 0; delta -1 from 0 gives (-1+4)%4 = 3.
                position = (position + count) % count;
            }
        }
        currentIndex = sequence.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // Only a changed track count redraws the order; the same count with other tracks keeps
            // the old one.
            if (order.size() != tracks.size()) {
                shuffle();
            }
            return order;
        }
        // Built fresh on each call, so sequential mode follows the tracks as they are now.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Draws a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            // The current track is left out here and put back at the front, so shuffling keeps it
            // current; with no current track every position is shuffled.
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        order = positions;
    }

    /** The same playlist (same id), whatever its tracks; false for null. */
    public boolean matches(Playlist other) {
        // Ids only: two playlists with one id but different tracks still match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very playlist. */
    public boolean sameAs(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // Compared pairwise by position, so the same tracks in another order differ.
            if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Playlists are built on a manager's worker thread and handed to the screens through plain
     * fields: they leave build() and toPlaylist() through this lock, and sync() takes it, so the
     * reader sees them whole.
     */
    static synchronized void sync() {
    }

    /**
     * Returns its argument unchanged; what counts is the class lock it takes and releases, so a
     * thread calling sync() afterwards sees every field written before this call.
     */
    private static synchronized Playlist publish(Playlist playlist) {
        return playlist;
    }

    /** Whether any entry of the arrays is a remote playlist, to be expanded by the manager. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // The first remote-playlist type answers true without reading further.
            if (AudioItem.TrackType.fromValue(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * putOpt leaves null metadata out of the JSON, while id, title, description, the bleed values
     * and the tracks are always written, tracks in list order.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("description", description);
        json.putOpt("category", category).putOpt("author", author).putOpt("language", language);
        json.putOpt("backgroundUrl", backgroundUrl).putOpt("iconUrl", iconUrl).putOpt("sourceUrl", sourceUrl);
        json.putOpt("name", name).putOpt("owner", owner).putOpt("link", link).putOpt("imageUrl", imageUrl);
        json.putOpt("albumArt64", albumArt64).putOpt("albumArt256", albumArt256).putOpt("artist", artist);
        json.put("bleedAtFront", bleedAtFront).put("frontBleedEnabled", frontBleedEnabled);
        json.put("bleedAtBack", bleedAtBack).put("backBleedEnabled", backBleedEnabled);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            // type is stored as its value string, which fromJson turns back with
            // TrackType.fromValue.
            items.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.value)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("tracks", items);
    }

    private static Playlist fromJson(JSONObject json) {
        Playlist p = new Playlist();
        // folder is not saved; it is rebuilt from id, as build() does.
        p.id = p.folder = json.optString("id");
        p.title = json.optString("title");
        p.description = json.optString("description");
        // The null fallback keeps absent metadata null, as it was before saving, rather than
        // empty.
        p.category = json.optString("category", null);
        p.author = json.optString("author", null);
        p.language = json.optString("language", null);
        p.backgroundUrl = json.optString("backgroundUrl", null);
        p.iconUrl = json.optString("iconUrl", null);
        p.sourceUrl = json.optString("sourceUrl", null);
        p.name = json.optString("name", null);
        p.owner = json.optString("owner", null);
        p.link = json.optString("link", null);
        p.imageUrl = json.optString("imageUrl", null);
        p.albumArt64 = json.optString("albumArt64", null);
        p.albumArt256 = json.optString("albumArt256", null);
        p.artist = json.optString("artist", null);
        // Absent numbers and flags read as 0 and false.
        p.bleedAtFront = json.optInt("bleedAtFront");
        p.frontBleedEnabled = json.optBoolean("frontBleedEnabled");
        p.bleedAtBack = json.optInt("bleedAtBack");
        p.backBleedEnabled = json.optBoolean("backBleedEnabled");
        // A missing tracks array gives a playlist with no tracks instead of an error.
        JSONArray items = json.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i);
            AudioItem item = new AudioItem(t.optString("title"), t.optString("description"),
                    t.optString("uri"), AudioItem.TrackType.fromValue(t.optString("type")));
            // Unlike the playlist's metadata, missing track fields come back as empty strings
            // rather than null.
            item.artist = t.optString("artist");
            item.album = t.optString("album");
            item.year = t.optString("year");
            p.tracks.add(item);
        }
        return p;
    }

    /** Reads and writes a playlist as a JSON file in the app's private files. */
    public static class PlaylistLoader {

        /**
         * PENDING before any call, LOADING or SAVING during one, then DONE or FAILED; load()
         * checks for CANCELLED before starting, between chunks and before storing its result.
         */
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in ms. */
        public long lastModified;
        /**
         * Set only by the one-argument constructor, and save() needs it.
         */
        private Playlist playlist;
        /**
         * Filled by a successful load() and read by toPlaylist().
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that is no playlist leaves the loader failed. */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it runs does nothing and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            // A missing or unreadable file throws out of load() with the state still LOADING.
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (state == LoaderState.CANCELLED) {
                        // Returns mid-read without parsing, so json keeps whatever it held before.
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            }
            // Taken before parsing, so it is set even when the text is not JSON.
            lastModified = context.getFileStreamPath(fileName).lastModified();
            LoaderState result;
            try {
                json = new JSONObject(text.toString());
                result = LoaderState.DONE;
            } catch (JSONException e) {
                result = LoaderState.FAILED;
            }
            // A cancel that came in during parsing wins over the parse result.
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** The playlist read by load(). */
        public Playlist toPlaylist(Context context) {
            // Builds a new Playlist from the json left by the last successful load().
            return publish(fromJson(json));
        }

        public void save(Context context, String fileName) throws IOException {
            // SAVING becomes DONE only after the write completes; any exception leaves it SAVING
            // until the finally turns it into FAILED, and a JSONException is rethrown as
            // IOException.
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.SAVING) {
                    state = LoaderState.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types); an entry
     * of type "playlist" is a remote M3U playlist whose entries become the tracks.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Volatile so another thread can poll progress and set cancelled while expand() runs.
         */
        private volatile boolean started, finished, cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            tracks = new ArrayList<>();
            // Cancel is checked before each entry and, in fetch(), before each line, so a
            // cancelled run keeps the tracks added so far and still marks itself finished.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
                // Any other type becomes one track, taken from the four arrays at the same index.
                if (type != AudioItem.TrackType.REMOTE_PLAYLIST) {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    // Each entry of the fetched list becomes a track with the outer entry's title
                    // and description.
                    fetch(files[i], titles[i], descriptions[i]);
                } catch (IOException e) {
                    // Unreachable now: the entry stays as it is, to be expanded on a later refresh.
                    e.printStackTrace();
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            finished = true;
            return this;
        }

        /** Adds the entries (lines not starting with '#') of the M3U playlist at the url. */
        private void fetch(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // An HTTP error status makes getInputStream() throw an IOException, which expand()
            // handles like a network failure.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        // Lines resolve against the list's own url: a line "a.mp3" in a list at
                        // .../lists/x.m3u becomes .../lists/a.mp3, while absolute lines stay as
                        // they are.
                        tracks.add(new AudioItem(title, description, new URL(base, line).toString(),
                                AudioItem.TrackType.REMOTE_FILE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, its assets in the folder named by its id. */
        public Playlist build() {
            // folder is taken from id only here, so id must be set before build().
            folder = id;
            return publish(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // False both before expand() starts and after it ends, cancelled or not.
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }
    }
}
