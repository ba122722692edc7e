package com.zenbetro.saadalghamdi;

/**
 * The player's side of the playlists: the PlaylistManager hands it each playlist it loads or
 * expands, before it broadcasts them.
 */
final class AudioService {

    // The playlist the player plays from:
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
