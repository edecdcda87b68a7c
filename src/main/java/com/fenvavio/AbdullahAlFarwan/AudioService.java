/*
 * Holds in one static field the playlist PlaylistManager last handed over from a load or an
 * expansion; the later call wins.
 */
package com.fenvavio.AbdullahAlFarwan;

/**
 * Stand-in for the app's player, which is not part of this code: it keeps the playlist that
 * the playlist manager hands it and plays nothing.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
