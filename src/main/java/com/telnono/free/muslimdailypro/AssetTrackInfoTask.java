package com.telnono.free.muslimdailypro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags from an asset opened with AssetManager.openFd. The descriptor is closed
 * when the read is over.
 */
final class AssetTrackInfoTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    final void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // an asset stored uncompressed is a slice of the APK file
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    final void close(AssetFileDescriptor file) {
        try {
            file.close();
        } catch (IOException e) {
            // already read
        }
    }
}
