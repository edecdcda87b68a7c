/*
 * Holds a playlist's metadata and immutable tracks, plus two helpers that make one.
 * PlaylistStorage reads and writes a playlist as a JSON file in private storage, and
 * PlaylistExpander builds one from four parallel arrays. Both keep a volatile state that another
 * thread may set to CANCELLED; their private moveTo never leaves CANCELLED, so a cancel holds for
 * the object's life. PlaylistManager creates a new helper per request and reads its state
 * afterwards to pick the result.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and its tracks. */
public class Playlist {

    public static class Track {
        /**
         * The fields are final, so one Track can be shared between playlists, which the copy
         * constructor does.
         */
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id, title, description, artist, album, artwork;
    /**
     * A final list that load, expand and the copy constructor fill in place.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /** Builds the playlist from what the storage loaded. */
    public Playlist(PlaylistStorage storage, Context context) {
        // The storage must hold a playlist from a finished load; before that its playlist is null.
        // The track list is copied, but the Track objects are shared.
        Playlist loaded = storage.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        artist = loaded.artist;
        album = loaded.album;
        artwork = loaded.artwork;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files, with the time it was saved.
     * The state may be set to CANCELLED from another thread; a load then stops.
     */
    public static class PlaylistStorage {

        public enum StorageState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker.
         */
        public volatile StorageState state = StorageState.PENDING;
        /** When the playlist was saved, in ms. */
        public long timestamp;
        /**
         * Set by the constructor for saving or by a successful load; a failed load leaves it
         * unchanged.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        private void moveTo(StorageState next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is no playlist sets
         * FAILED and throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A missing file throws from openFileInput, with the state still RUNNING.
            moveTo(StorageState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // A cancel stops reading between lines, and the method then returns normally
                    // with nothing parsed.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // id, tracks, timestamp and each track's file are required and throw JSONException
                // when absent; optString gives "" for the other fields.
                loaded.id = json.getString("id");
                loaded.title = json.optString("title");
                loaded.description = json.optString("description");
                loaded.artist = json.optString("artist");
                loaded.album = json.optString("album");
                loaded.artwork = json.optString("artwork");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed parse leaves the
                // previous playlist in place.
                playlist = loaded;
            } catch (JSONException e) {
                moveTo(StorageState.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            }
            // A cancel that comes after reading still stores the parsed playlist, but the state
            // stays CANCELLED.
            moveTo(StorageState.FINISHED);
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            moveTo(StorageState.RUNNING);
            // Taken before writing and stored in the file; PlaylistManager's staleness check later
            // compares its load time against it.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // In org.json, put with a null value removes the key, so a null title is not
                // written and loads back as "".
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // An IOException from opening or writing the file propagates with the state left
                // RUNNING.
                moveTo(StorageState.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            moveTo(StorageState.FINISHED);
        }
    }

    /**
     * Makes a playlist with one track per file of four parallel arrays. It may be cancelled from
     * another thread while it expands.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description, artist, album, artwork;
        /**
         * Filled in place; build returns this same object each time.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Synchronized with moveTo, so a cancel cannot land between moveTo's check and its
         * assignment.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private synchronized void moveTo(ExpanderState next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /** Arrays that do not line up give FAILED. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Example: three files and two titles give FAILED, and build then returns null. A
            // second call appends tracks to those already added.
            moveTo(ExpanderState.RUNNING);
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                moveTo(ExpanderState.FAILED);
                return this;
            }
            // A cancel stops the loop between tracks; FINISHED is then refused and the state stays
            // CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            moveTo(ExpanderState.FINISHED);
            return this;
        }

        /** The new playlist, or null when it was cancelled or could not be made. */
        public Playlist build() {
            // The metadata fields are copied here, so they must be set before build, not just
            // before expand.
            if (state != ExpanderState.FINISHED) {
                return null;
            }
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
