package com.telnono.free.muslimdailypro;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags from its URL; the retriever fetches what it needs of the file.
 */
final class UrlTrackInfoTask extends TrackInfoTask.MetadataTask<String> {

    UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    final void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
