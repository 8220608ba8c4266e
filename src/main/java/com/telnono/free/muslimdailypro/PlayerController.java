package com.telnono.free.muslimdailypro;

import android.media.MediaPlayer;

/**
 * One track loaded into a MediaPlayer. It starts playing as soon as it is prepared, and it says
 * what the loaded track allows: a live stream, or a track of unknown length, cannot seek.
 */
final class PlayerController {

    enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;
    /**
     * The track comes from a URL, not from an asset or a cached file.
     */
    final boolean streaming;
    private final boolean liveStream;
    private boolean prepared;

    PlayerController(MediaPlayer mediaPlayer, boolean streaming, boolean liveStream) {
        this.mediaPlayer = mediaPlayer;
        this.streaming = streaming;
        this.liveStream = liveStream;
    }

    /**
     * Prepares in the background; once prepared the track seeks to startPosition (when it can and
     * the position is past 0), starts, and then the listener is told.
     */
    final void prepare(final int startPosition, final MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startPosition > 0 && supports(Capability.SEEK_TO)) {
                    mp.seekTo(startPosition);
                }
                mp.start();
                listener.onPrepared(mp);
            }
        });
        mediaPlayer.prepareAsync();
    }

    final boolean supports(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                return prepared && !liveStream && mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    final void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    final void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    final void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * The position in milliseconds, -1 before the track is prepared.
     */
    final int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, -1 before the track is prepared and for live streams.
     */
    final int getDuration() {
        if (!prepared || liveStream) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        return duration > 0 ? duration : -1;
    }

    final void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
