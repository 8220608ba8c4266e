package com.telnono.free.muslimdailypro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist through MediaPlayer: an asset of the playlist's asset folder, a
 * cached copy of a remote track, or the URL itself. Screens bind it to read its state and drive it
 * with action intents; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String ACTION_PREFIX = "com.telnono.free.muslimdailypro.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
    static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";
    static final String ACTION_SEEK = ACTION_PREFIX + "SEEK";

    private static final String EXTRA_PREFIX = "com.telnono.free.muslimdailypro.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.telnono.free.muslimdailypro.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The cache file both audio screens select in AudioCacheService; its map tells which remote
     * tracks have a downloaded copy.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 3638;

    /**
     * The running instance, for the playlist managers' static calls.
     */
    private static WeakReference<AudioService> runningService;

    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusManager focus_manager;
    PlaybackState state = PlaybackState.Stopped;
    PlayerController player;
    /**
     * Where, in milliseconds, the next track that startPlayback prepares begins. It is used once;
     * the screens set 0 to start tracks from the beginning.
     */
    int resumePosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private String currentLocation;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * A PLAY intent named a playlist the service does not hold: its id, track and load request are
     * kept until the playlist manager hands the list over, if autoPlay is still on by then.
     */
    private boolean autoPlay;
    private String waitingPlaylistId;
    private int waitingTrack = -1;
    private PendingIntent waitingLoadIntent;
    private boolean resumeOnFocusGain;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focus_manager = new AudioFocusManager(this, this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        runningService = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        if (runningService != null && runningService.get() == this) {
            runningService = null;
        }
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_SEEK.equals(action)) {
                seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track of TRACK_INDEX, or the list's current track (the first when there is none).
     * The track already loaded plays on, or resumes when paused. A PLAYLIST_ID the service does not
     * hold is asked for through PLAYLIST_LOAD_INTENT and played when the manager delivers it.
     */
    void startPlayback(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingTrack = index;
            waitingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            requestWaitingPlaylist();
            return;
        }

        if (playlist == null || playlist.size() == 0) {
            reportError(getString(R.string.error_no_playlist));
            return;
        }

        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }

        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    /**
     * The player is prepared and has started.
     */
    @Override
    public void onPrepared(MediaPlayer mplayer) {
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyStateChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();

        // Under the list's repeat and shuffle modes: the same track again, the next one, or the end.
        if (currentItem != null && playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getTrackTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        notifyStateChanged();
        onPlaybackStopped();
        abandonAudioFocus();
        // After STATE_CHANGED, which blanks the screens' title, so the message stays on show.
        reportError(getString(R.string.audio_playback_error, title));
        stopSelf();
        return true;
    }

    // --- the hooks: the notification and the stored progress of cached tracks ---

    protected void onPlaybackPaused() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    protected void onPlaybackResumed() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * A finished track starts from the beginning next time.
     */
    protected void onPlaybackCompleted() {
        onTrackProgress(currentLocation, 0);
    }

    protected void onTrackChanged(String url) {
        updateNotification(getTrackTitle());
    }

    /**
     * Keeps the position reached in a track that the audio cache holds.
     */
    protected void onTrackProgress(String url, long currentPosition) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        if (url != null && currentPosition >= 0 && map != null && map.contains(url)) {
            map.setProgress(url, (int) currentPosition);
        }
    }

    /**
     * The stream type the player's audio attributes are made from.
     */
    int getAudioStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * The foreground service type of the playback notification.
     */
    int getServiceType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // --- audio focus ---

    void requestAudioFocus() {
        if (focusState != FocusState.FOCUSED && focus_manager != null) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focus_manager.requestFocus(createAudioFocusRequest());
            } else {
                granted = focus_manager.requestLegacyFocus(getAudioStreamType());
            }
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.FOCUSED && focus_manager != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focus_manager.abandonFocus(createAudioFocusRequest());
            } else {
                abandoned = focus_manager.abandonLegacyFocus();
            }
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * Built once, so that the request that gained focus is the one that gives it back.
     */
    AudioFocusRequest createAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focus_manager)
                    .build();
        }
        return focusRequest;
    }

    /**
     * A lost focus pauses playback; a transient loss resumes it when focus comes back.
     */
    final void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.FOCUSED;
                if (resumeOnFocusGain && state == PlaybackState.Paused) {
                    resume();
                }
                resumeOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusState = FocusState.NO_FOCUS;
                pause(false);
                resumeOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                boolean wasPlaying = state == PlaybackState.Playing;
                pause(false);
                resumeOnFocusGain = wasPlaying;
                break;
            default:
                break;
        }
    }

    final AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getAudioStreamType()).build();
    }

    // --- transport ---

    /**
     * Pauses a playing track. With toggle, a paused track resumes instead.
     */
    final void pause(boolean toggle) {
        if (state == PlaybackState.Playing && player != null) {
            onTrackProgress(currentLocation, player.getCurrentPosition());
            player.pause();
            resumeOnFocusGain = false;
            setState(PlaybackState.Paused);
            notifyStateChanged();
            onPlaybackPaused();
        } else if (toggle && state == PlaybackState.Paused) {
            resume();
        }
    }

    final void pauseIfPlaying() {
        pause(false);
    }

    /**
     * Only while paused: plays what the intent asks for, the paused track when it names none.
     */
    final void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    final void resume() {
        if (state == PlaybackState.Paused && player != null) {
            requestAudioFocus();
            player.start();
            resumeOnFocusGain = false;
            setState(PlaybackState.Playing);
            notifyStateChanged();
            onPlaybackResumed();
        }
    }

    final void stop() {
        if (player != null) {
            onTrackProgress(currentLocation, player.getCurrentPosition());
            releasePlayer();
        }
        resumeOnFocusGain = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            notifyStateChanged();
            onPlaybackStopped();
        }
        abandonAudioFocus();
        stopSelf();
    }

    /**
     * The next track of the list's play order, wrapping at the end.
     */
    final void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        }
    }

    final void previous() {
        if (playlist != null && playlist.previous()) {
            playCurrentItem();
        }
    }

    final void rewind() {
        seekTo(0);
    }

    public final void seekTo(int position) {
        if (player != null && player.supports(PlayerController.Capability.SEEK_TO)) {
            player.seekTo(position);
            onTrackProgress(currentLocation, position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Plays the URL in the intent's data on its own, outside the playlist, titled by the TITLE
     * extra when there is one.
     */
    final void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        currentItem = null;
        play(url, null, title != null && title.length() > 0 ? title : url, false);
    }

    // --- state for the screens ---

    public final PlaybackState getState() {
        return state;
    }

    final void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list that PLAY and the track moves act on. The track loaded plays on.
     */
    public final void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Whether a playlist that a PLAY intent is waiting for starts once it is delivered.
     */
    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    final String getTrackTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, -1 when no track is loaded.
     */
    public final int getCurrentPosition() {
        return player != null && state != PlaybackState.Stopped ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in milliseconds, -1 when it is not known.
     */
    public final int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public final boolean hasTrack() {
        return player != null && state != PlaybackState.Stopped;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing or paused on a track that comes from its URL.
     */
    public final boolean isStreaming() {
        return player != null && player.streaming && state != PlaybackState.Stopped;
    }

    // --- the playlist managers ---

    /**
     * A playlist manager has read a saved playlist; called on the manager's worker thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * A playlist manager has expanded a playlist; called on its worker thread.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist delivered) {
        if (delivered == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService != null ? runningService.get() : null;
                if (service != null) {
                    service.onPlaylistDelivered(delivered);
                }
            }
        });
    }

    private void onPlaylistDelivered(Playlist delivered) {
        if (!autoPlay || waitingPlaylistId == null || !waitingPlaylistId.equals(delivered.id)) {
            return;
        }
        waitingPlaylistId = null;
        waitingLoadIntent = null;
        autoPlay = false;
        playlist = delivered;
        playlist.setCurrentIndex(delivered.isValidIndex(waitingTrack) ? waitingTrack : 0);
        playCurrentItem();
    }

    private void requestWaitingPlaylist() {
        if (waitingLoadIntent != null) {
            try {
                waitingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                reportError(getString(R.string.error_no_playlist));
            }
        }
    }

    // --- playing ---

    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        String text = item.title != null && item.title.length() > 0 ? item.title : item.location;
        play(item.location, item.isAsset() ? playlist.assetFolder : null, text,
                item.trackType != null && item.trackType.isLiveStream());
    }

    /**
     * Loads a track into a new player and prepares it; it starts once prepared. assetFolder is
     * null for a track that is not an asset.
     */
    private void play(String location, String assetFolder, String text, boolean liveStream) {
        releasePlayer();
        currentLocation = location;
        setState(PlaybackState.Preparing);
        setNowPlayingText(text);
        notifyStateChanged();
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        requestAudioFocus();

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(getAudioStreamType());
        }

        boolean streaming = false;
        try {
            if (assetFolder != null) {
                String path = !"".equals(assetFolder) ? assetFolder + "/" + location : location;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaPlayer.setDataSource(descriptor);
                } else {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
                descriptor.close();
            } else {
                String cachedPath = getCachedPath(location);
                streaming = cachedPath == null;
                mediaPlayer.setDataSource(streaming ? location : cachedPath);
            }
            player = new PlayerController(mediaPlayer, streaming, liveStream);
            onTrackChanged(location);
            int startPosition = resumePosition;
            resumePosition = 0;
            player.prepare(startPosition, this);
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            player = null;
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The downloaded copy of a remote track, when the audio cache holds one that still exists.
     */
    private static String getCachedPath(String location) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        if (map != null && map.isCached(location)) {
            String path = map.getPath(location);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // --- broadcasts and the notification ---

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    final void notifyStateChanged() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void reportError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the message in the playback notification. While a track is preparing or playing the
     * service runs in the foreground; otherwise the notification stays and can be swiped away.
     */
    final void updateNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(message)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);

        // A tap opens the screen of the list that is playing.
        if (playlist != null && playlist.managerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.managerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Notification notification = builder.build();
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, getServiceType());
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
