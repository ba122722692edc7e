package com.zenbetro.saadalghamdi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's id, metadata and tracks. PlaylistFile stores it in the app's files folder as JSON,
 * and PlaylistExpander builds it from parallel track arrays.
 */
public class Playlist {

    String playlistId;
    String listPrefix;
    // Milliseconds since the epoch:
    long dateCreated;
    String description;
    String collectionId;
    String playlistItemId;
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that the file loaded.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        Playlist source = playlistFile.playlist;
        this.playlistId = source.playlistId;
        this.listPrefix = source.listPrefix;
        this.dateCreated = playlistFile.dateCreated;
        this.description = source.description;
        this.collectionId = source.collectionId;
        this.playlistItemId = source.playlistItemId;
        this.tracks.addAll(source.tracks);
    }


    /**
     * Loads or saves a playlist. Another thread may set state to CANCELLED, which stops a load or
     * save that has not finished.
     */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile FileState state = FileState.PENDING;
        long dateCreated;
        private final Playlist playlist;

        PlaylistFile() {
            this.playlist = new Playlist();
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.dateCreated = playlist.dateCreated;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file of the app's files folder. Its content must be a playlist, else the state
         * is FAILED.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException                   when it can't be read
         */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                playlist.playlistId = json.getString("playlistId");
                playlist.listPrefix = json.optString("listPrefix", null);
                dateCreated = json.getLong("dateCreated");
                playlist.description = json.optString("description", null);
                playlist.collectionId = json.optString("collectionId", null);
                playlist.playlistItemId = json.optString("playlistItemId", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist to the file of the app's files folder.
         *
         * @throws InterruptedIOException when cancelled before the write
         */
        void save(Context context, String fileName) throws IOException {
            JSONObject json = new JSONObject();
            try {
                json.put("playlistId", playlist.playlistId);
                json.put("listPrefix", playlist.listPrefix);
                json.put("dateCreated", dateCreated);
                json.put("description", playlist.description);
                json.put("collectionId", playlist.collectionId);
                json.put("playlistItemId", playlist.playlistItemId);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + fileName + " was cancelled");
            }
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            state = FileState.DONE;
        }
    }


    /**
     * Builds a playlist of the given id and list prefix from parallel track arrays, with the
     * metadata set on its fields.
     */
    static class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile ExpanderState state = ExpanderState.PENDING;
        long dateCreated = System.currentTimeMillis();
        String description;
        String collectionId;
        String playlistItemId;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String playlistId, String listPrefix) {
            playlist.playlistId = playlistId;
            playlist.listPrefix = listPrefix;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per index of the arrays. Arrays of different lengths make the state
         * FAILED.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = ExpanderState.FAILED;
            }
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null when cancelled or FAILED.
         */
        Playlist build() {
            if (isCancelled() || state == ExpanderState.FAILED) {
                return null;
            }
            playlist.dateCreated = dateCreated;
            playlist.description = description;
            playlist.collectionId = collectionId;
            playlist.playlistItemId = playlistItemId;
            state = ExpanderState.DONE;
            return playlist;
        }
    }
}
