package com.telnono.free.muslimdailypro;

import java.util.Locale;

/**
 * The kind of a track, as named in the track type arrays ("file", "stream" or "playlist"). A
 * playlist track is a list of more tracks (an M3U file), which the playlist builder expands.
 */
public enum TrackType {
    FILE,
    STREAM,
    PLAYLIST;

    public final boolean isLiveStream() {
        return this == STREAM;
    }

    public final boolean isPlaylist() {
        return this == PLAYLIST;
    }

    /**
     * A missing or empty name is a plain file. Any other name must be one of the constants, in
     * any case.
     */
    static TrackType fromName(String name) {
        if (name == null || name.trim().length() == 0) {
            return FILE;
        }
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
