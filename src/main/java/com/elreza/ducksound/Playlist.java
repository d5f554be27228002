package com.elreza.ducksound;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. {@link Loader} reads and writes it as JSON in the
 * app's private files; {@link Expander} builds one from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public long created;
    public long modified;
    public String artist;
    public String imageUrl;
    public String album;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The file holds
     * the time it was saved, which the PlaylistManagers compare with their maximum age.
     */
    public static class Loader {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; a cancel stops the load between tracks.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONObject object = json.getJSONObject("playlist");
                Playlist loaded = new Playlist(object.optString("id"), object.optString("name"));
                loaded.description = object.optString("description", null);
                loaded.author = object.optString("author", null);
                loaded.created = object.optLong("created");
                loaded.modified = object.optLong("modified");
                loaded.artist = object.optString("artist", null);
                loaded.imageUrl = object.optString("imageUrl", null);
                loaded.album = object.optString("album", null);
                loaded.genre = object.optString("genre", null);
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("url"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("created", playlist.created).put("modified", playlist.modified)
                        .put("artist", playlist.artist).put("imageUrl", playlist.imageUrl)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", object).toString();
                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
                state = State.FINISHED;
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name from parallel arrays of track files, titles,
     * descriptions and types; the metadata fields are copied into it.
     */
    public static class Expander {
        public String description;
        public String author;
        public long created;
        public long modified;
        public String artist;
        public String imageUrl;
        public String album;
        public String genre;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Loader.State state = Loader.State.PENDING;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each file; a cancel stops between tracks.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == Loader.State.PENDING) {
                state = Loader.State.RUNNING;
            }
            for (int i = 0; i < files.length && state == Loader.State.RUNNING; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            if (state == Loader.State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.created = created;
            playlist.modified = modified;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            state = Loader.State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = Loader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == Loader.State.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.State.RUNNING;
        }
    }
}
