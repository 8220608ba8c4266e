/*
 * Plays soundboard audio as a foreground media-playback service built on AudioService, supplying
 * the focus handling, stream type, action strings and intent dispatch that the base class leaves
 * to it. Intents arrive at onStartCommand, which routes each action string to a playback method
 * such as startPlayback, pause or stop. Audio focus is tracked in the shared focusState field:
 * requestAudioFocus and abandonAudioFocus act only when the state differs from their target and
 * focus_manager exists, and change it only when focus_manager reports success. On API 26 and up
 * both use the one AudioFocusRequest cached by createAudioFocusRequest, while older releases use
 * the legacy calls.
 */
package com.telnono.free.muslimdailypro;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Audio service used by the soundboard.
 */
public class SoundboardService extends AudioService {

    /**
     * Focus request used on API 26 and above, built lazily.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Requests audio focus if it is not already held.
     */
    @Override
    final void requestAudioFocus() {
        // Focus is not requested again while already held, and a failed request leaves focusState
        // unchanged so a later call can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != AudioService.FocusState.FOCUSED && focus_manager != null) {
                if (focus_manager.requestFocus(createAudioFocusRequest())) {
                    focusState = AudioService.FocusState.FOCUSED;
                }
            }
        }
        else {
            if (focusState != AudioService.FocusState.FOCUSED && focus_manager != null) {
                if (focus_manager.requestLegacyFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = AudioService.FocusState.FOCUSED;
                }
            }
        }
    }


    /**
     * Abandons audio focus if it is currently held.
     */
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == AudioService.FocusState.FOCUSED && focus_manager != null) {
                // Passes the same cached request object that was used when focus was requested,
                // not a newly built one.
                if (focus_manager.abandonFocus(createAudioFocusRequest())) {
                    focusState = AudioService.FocusState.NO_FOCUS;
                }
            }
        }
        else {
            if (focusState == AudioService.FocusState.FOCUSED && focus_manager != null) {
                if (focus_manager.abandonLegacyFocus()) {
                    focusState = AudioService.FocusState.NO_FOCUS;
                }
            }
        }
    }

    /**
     * Starts playback.
     */
    @Override
    final void startPlayback(Intent intent) {
        // Starting it again while playing -> Rewind instead of replay.
        if (state == AudioService.PlaybackState.Playing && player != null) {
            // When already playing, the clip restarts from zero only if the player reports
            // SEEK_TO; otherwise no seek happens before the base call.
            if (player.supports(PlayerController.Capability.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        // Runs in every case, including right after the rewind above.
        super.startPlayback(intent);
    }

    /**
     * Called after the media has been prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mplayer) {
        // The state is set before notifyStateChanged so observers read Playing; the notification
        // text is the track title followed by the playing string in parentheses.
        setState(AudioService.PlaybackState.Playing);

        // Update the notification to show that we are playing.
        String message = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(message);

        notifyStateChanged();
    }

    /**
     * These playback hooks are left empty, so pause, stop, resume, completion, track change and
     * progress events cause no extra work in this service.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onTrackChanged(String url) {
    }

    @Override
    protected final void onTrackProgress(String url, long current_position) {
    }

    @Override
    final int getAudioStreamType() {
        // Soundboard clips are played on the system stream rather than the music stream.
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getServiceType() {
        // Declares this service's foreground type as media playback.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    public final String getPlayAction() {
        return "com.telnono.free.muslimdailypro.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.telnono.free.muslimdailypro.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.telnono.free.muslimdailypro.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.telnono.free.muslimdailypro.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.telnono.free.muslimdailypro.soundboard.action.REWIND";
    }

    /**
     * Lazily creates the AudioFocusRequest used on newer APIs.
     */
    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // Built only on the first call and reused afterwards, so audio attributes are read once;
        // focus_manager is the listener, so focus changes are reported back to it.
        if (audioFocusRequest == null) {
            // Asks for short-lived focus that lets other apps lower their volume, accepts a
            // delayed grant, and tells the system this service pauses itself instead of being
            // ducked.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focus_manager)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and falls through to the return value.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.telnono.free.muslimdailypro.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.telnono.free.muslimdailypro.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the system does not recreate the service until a new start
        // intent is sent.
        return START_NOT_STICKY;
    }
}
