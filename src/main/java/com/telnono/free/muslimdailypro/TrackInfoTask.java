package com.telnono.free.muslimdailypro;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A read behind the track info dialog. It runs in the background and reports on the main thread;
 * a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        /** The track could not be read. */
        void onTrackInfoFailed();

        /** Any value may be null when the track doesn't have it. */
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /**
     * Reads the title, album, artist and year of one track with a MediaMetadataRetriever. A
     * subclass only sets the retriever's data source.
     */
    abstract static class MetadataTask<Params> extends TrackInfoTask<Params, String[]> {

        private final Listener listener;

        MetadataTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

        /** Called once the read is over, read or not. */
        void close(Params source) {
        }

        @Override
        protected final String[] doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                setDataSource(retriever, sources[0]);
                return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                };
            } catch (RuntimeException e) {
                // the retriever throws IllegalArgumentException or RuntimeException for a source
                // it can't open or read
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // nothing more to do with it
                }
                close(sources[0]);
            }
        }

        @Override
        protected final void onPostExecute(String[] tags) {
            if (tags == null) {
                listener.onTrackInfoFailed();
            } else {
                listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
            }
        }
    }
}
