/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, shuffle and repeat
 * indicators and a seek bar. Playback itself is done by AudioService, which is bound in onStart,
 * unbound in onStop and heard through local broadcasts. The playlist is either built at once from
 * resource arrays or requested from Audio365866_PlaylistManager, whose LOADED or EXPANDED
 * broadcast makes the activity adopt getLastPlaylist() and pass it to the service. Shuffle and
 * repeat modes are kept in shared preferences and applied to both the activity's and the service's
 * playlist. A long press on a track offers track info dialogs, setting the track as a system sound
 * after permission steps, sharing, and cache or playback actions.
 */
package com.telnono.free.muslimdailypro;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main class for Audio activities
 */
@SuppressWarnings("deprecation")
public class Audio365866 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener
{
    private static boolean audioEnabled = true;

    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * This value is the current color used as the tool bar background color.
     */
    private int toolbarColor;

    /**
     * Last text written by setTrackTitleText, kept even when the title view cannot be found. It is
     * saved as "StatusText", restored in onCreate and compared with the no_track string to tell a
     * plain "no track" state apart from a title or an error message that should stay on screen.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; null until the first connection and again after
     * onDestroy. onStop unbinds but leaves this reference in place, so code that runs between a
     * stop and the next connection still sees the old service object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection, alongside audioCacheService.
     */
    private boolean cacheBound;
    /**
     * When null, the cache actions of the context menu fall back to starting AudioCacheService
     * with an intent that carries the same request as extras; when set, the service's methods are
     * called directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so that no cache sync keeps running while the screen is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved only while that dialog is showing, reset to
     * 0 whenever fresh info is shown, and reapplied after layout when a description row is
     * present.
     */
    int trackInfoScrollY;
    /**
     * These info fields are written by the track info listener or by fillTrackInfo and read by
     * onPrepareDialog; a null or empty value hides the matching row of the dialog. All of them are
     * saved in and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog is fetching. It is parcelled into the saved state, and
     * when it is present at restore time onCreate treats the activity as restoring track info and
     * reloads the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and set to null by each completion path so a later cancel finds nothing to stop.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last live stream whose server status read returned null; isNewUrl gives
     * false for it, so asking for its info again shows the dialog at once without another network
     * read. Declared volatile so a write made on another thread is seen by the next read.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist is managed by Audio365866_PlaylistManager. It makes onStop save the
     * list and onRestart reload or re-expand it, and it is saved in the instance state so a
     * recreated activity keeps the same source.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play track is set, track 0 is played once the service connects or the
     * track list is refreshed with a service present; both paths clear it after use.
     */
    private boolean pendingInitialPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, found in onCreateOptionsMenu only while needRefreshAction holds; null
     * before the menu exists, which makes startRefreshIndicator defer the progress display.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * starts the progress then. The value survives recreation through the saved state and is
     * cleared by stopRefreshIndicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and kept across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * button or cancel, read by onPrepareDialog before filling, and saved so a restored activity
     * knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, and the manager receiver replaces it with each loaded
     * or expanded list.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver once, and it is later passed
     * to ColorResolver.getName when a share text would otherwise be empty.
     */
    int defaultAccentColor = -1;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
     * prompt or the settings screen; -1 in both means nothing is pending. The paths that finish or
     * abandon the action set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat toggles replaces the
     * shown message instead of queuing several toasts one after another.
     */
    private Toast toast = null;

    /**
     * This value is the current color used for active text and
     * icons, such as the title of the currently playing audio track
     * or the track time.
     */
    private int activeColor = -536870913;

    /**
     * This value is the current color used for inactive text and
     * icons, such as the shuffle mode and repeat mode indicators.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound follows the connection callbacks, while bindRequested is set when bindService
     * is called and cleared only by the unbind in onStop. Together they make onStart bind at most
     * once per start, even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries are built and which actions
     * onContextItemSelected carries out; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether share is forced into the toolbar as an action or removed from the options
     * menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility the next blink tick applies to the current time. It starts false, so the first
     * tick after blinking starts hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; it is used to swap dialogs after fetch callbacks and to remove a dialog outside
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is consumed by
     * whichever of onServiceConnected and refreshTrackList first finds both a playlist and a
     * service, and is then reset to -1 whether or not the track was played.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity takes the service, redraws the controls, resumes blinking for a
     * paused track of this playlist, reconciles its playlist with the service's one and starts any
     * pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder holding a reference to the service; the null
            // checks that follow cover a reference that yields no service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A Paused broadcast that arrived while no receiver was registered is not delivered
            // later, so the blink state is rebuilt from the service's current state here.
            if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // With an equivalent list already loaded in the service, the activity adopts
                    // the service's object, keeping the current index and state of the track being
                    // played. A different non-empty service list is left alone and the activity
                    // keeps its own list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resume position and autoplay are reset whenever the service's playlist is
                        // adopted or replaced here, matching what playTrack does before it starts
                        // a track.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The intent's auto-play track wins over pendingInitialPlay; whichever branch runs
                // clears both, so a later reconnect does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingInitialPlay = false;
                } else if (pendingInitialPlay) {
                    playTrack(0);

                    pendingInitialPlay = false;
                }
            }

            // The indicators are redrawn from the saved modes, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService and bindRequested stay set, so onStop
            // still unbinds the connection.
            serviceBound = false;
        }
    };

    /**
     * Same pattern for the cache service: on connection it names the current cache file and asks
     * for this activity's own cache file to be loaded; on disconnection the flag and the cache
     * session are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio365866_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is only looked up by setCurrentTimeText, so ticks that come before
            // any time was shown do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position yet; the bar still receives the value
                    // and the text falls back to 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself only while playing, so it stops by itself after a
                    // pause or stop; refreshPlaybackUi schedules it again when the Playing state
                    // arrives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the analytics category name for this activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the analytics label for this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365866_activity_title);
    }

    /**
     * Called when user clicks a track in a playlist.
     *
     * @param clickedPosition Index of the row that was clicked
     */
    @Override
    public final void onItemClick(int clickedPosition) {
        // Negative positions are ignored; any other value goes to playTrack, which checks it
        // against the adapter before starting anything.
        if (clickedPosition < 0) {
            return;
        }
        playTrack(clickedPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when user touches and holds a track. UI constructs a
     * context menu.
     *
     * @param menu                 Context menu being constructed
     * @param clickedPosition      Index of the row that was clicked
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu,
                                   int clickedPosition)
    {
        // An unknown playlist or an out-of-range index leaves the menu without a header or
        // entries.
        if (playlist == null || !playlist.isValidIndex(clickedPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(clickedPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Each entry carries the action as its group id and the track position as its item id,
            // which onContextItemSelected reads back; track info is only offered when the item
            // exists.
            menu.add(
                    6,
                    clickedPosition,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone is only offered on devices that report a phone type, the same test
        // setTrackAsSound repeats before starting the service.
        if (ringtoneEnabled && hasCellularNetwork()) {
            menu.add(
                    1,
                    clickedPosition,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(
                    2,
                    clickedPosition,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(
                    3,
                    clickedPosition,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(
                    4,
                    clickedPosition,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown
     * while track info is being read (3).
     *
     * @param id      Identifier for the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs: showDialog creates an id once through this method and calls
        // onPrepareDialog on every show, until removeDialog discards it so the next show builds it
        // anew.
        switch (id) {
            case 2:
                // Stored in the field so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing the dialog clear the flag, so a later save
                                // does not record the dialog as open and onPrepareDialog stops
                                // filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards both the task and
                // the dialog; with no task running the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the track info dialog (2) with the current track info, or
     * starts reading the track info for the progress dialog (3).
     *
     * @param id      Identifier for the dialog
     * @param dialog  Reference to the dialog
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is flagged as shown.
                if (!showingTrackInfo) {
                    return;
                }

                final View trackInfoView = this.trackInfoView;

                if (trackInfoView == null) {
                    break;
                }

                // Ties one dialog row's text to the ids of its heading, divider line and text
                // view, so every optional row is shown or hidden by one loop.
                class InfoRow {
                    public String value;
                    public int heading;
                    public int line;
                    public int text;
                    public String displayText;

                    public InfoRow(String value, int heading, int line, int text, String displayText) {
                        this.value = value;
                        this.heading = heading;
                        this.line = line;
                        this.text = text;
                        this.displayText = displayText;
                    }
                }

                // title:
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                }

                InfoRow[] properties = {
                        new InfoRow(trackInfoArtist,
                                R.id.artist_heading,
                                R.id.artist_line,
                                R.id.artist_text,
                                trackInfoArtist),
                        new InfoRow(trackInfoAlbum,
                                R.id.album_heading,
                                R.id.album_line,
                                R.id.album_text,
                                trackInfoAlbum),
                        new InfoRow(trackInfoYear,
                                R.id.year_heading,
                                R.id.year_line,
                                R.id.year_text,
                                trackInfoYear),
                        new InfoRow(trackInfoShoutcast,
                                R.id.shoutcast_heading,
                                R.id.shoutcast_line,
                                R.id.shoutcast_text,
                                trackInfoShoutcast),
                        new InfoRow(trackInfoDescription,
                                R.id.description_heading,
                                R.id.description_line,
                                R.id.description_text,
                                trackInfoDescription),
                };

                // A row whose text is null or empty has its heading, line and text set to GONE, so
                // missing fields leave no gap. For a live stream fillTrackInfo sets artist, album
                // and year to "", so only the status and description rows can appear.
                for (InfoRow property : properties) {
                    View heading = trackInfoView.findViewById(property.heading);
                    View line = trackInfoView.findViewById(property.line);
                    TextView textView = trackInfoView.findViewById(property.text);
                    String value = property.displayText;

                    if (value != null && value.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(value);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                // restore the scroll position once a description is shown
                if (trackInfoDescription != null && trackInfoDescription.length() > 0
                        && trackInfoView.findViewById(R.id.description_text) != null) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

                break;
            case 3: {
                final AudioItem item = pendingTrackInfoItem;

                // With no item there is nothing to fetch; removal is posted rather than done here
                // because this code runs while showDialog is still preparing the dialog.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams get their server status instead of file tags; a location that
                // failed last time skips the network and shows title and description at once.
                if (item.trackType.isLiveStream()) {
                    // read the server status of this live stream
                    if (isNewUrl(item.location)) {
                        pendingTrackInfoItem = item;

                        RemoteInfoTask.Listener statusListener = new RemoteInfoTask.Listener() {
                            @Override
                            public void onStatusReceived(ShoutcastStatus status) {
                                // A null status records the location as failed, and the info is
                                // still shown, since fillTrackInfo treats null like an empty
                                // status.
                                if (status == null) {
                                    lastFailedUrl = item.location;
                                }
                                showTrackInfo(item, status);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(statusListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.location});
                        return;
                    }

                    // Example: a stream whose last status read returned null has its location in
                    // lastFailedUrl, so isNewUrl is false and the dialog opens with
                    // ShoutcastStatus.empty(), which leaves the status row hidden.
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }

                // Asset and other non-stream tracks share one listener; the two tasks below only
                // differ in where they read the tags from.
                pendingTrackInfoItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoFailed() {
                        // Failure clears the fetch state before removing the progress dialog, so a
                        // later cancel of that dialog finds no task.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        Toast.makeText(Audio365866.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        // An empty tag title falls back to the playlist title; the shoutcast text
                        // is set to "" so that row stays hidden for files.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        // The flag must be set before showDialog(2), or onPrepareDialog returns
                        // without filling the rows.
                        removeDialog(3);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset()) {
                    // read the information from the asset file
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String filepath = item.location;
                        String folder = playlist.assetFolder;
                        // Example: folder "audio" and location "a.mp3" open "audio/a.mp3"; a null
                        // or empty folder opens the location as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filepath : filepath;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which includes assets stored compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        // The fetch state is cleared here, but removing the dialog and showing the
                        // toast are posted, as this still runs inside onPrepareDialog.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio365866.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // read the information from the remote file
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                // Any other track is read from its location by UrlTrackInfoTask, with the same
                // listener.
                trackInfoTask = task;
                task.execute(new String[]{item.location});
                return;
            }
        } // switch
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                          Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsThenSet. The
        // result code is not checked; the permission is tested again, and when granted the pending
        // action moves on to the storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        checkPermissionThenSet(
                                pendingRequestCode,
                                pendingTrackPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the transport buttons (play, pause, stop,
     * previous, next) and on the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service every time and starts at the
                // playlist's current index, 0 when there is no playlist; whatever the service was
                // playing is replaced.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // The action string comes from the service instance and the intent is addressed to
                // its class, so startService delivers it to that service.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio365866.this, audioService.getClass());

                int selectedTrack = 0;
                if (playlist != null) {
                    selectedTrack = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.telnono.free.muslimdailypro.extra.TRACK_INDEX", selectedTrack);
                playIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio365866.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio365866.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this list, previous and next go to the service; otherwise
            // only the selected track of the activity's list moves and the rows are redrawn, and
            // nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio365866.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio365866.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // toggle shuffle
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Anything but SEQUENTIAL counts as on, so the toggle always lands in one of the two
            // modes.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // repeat mode OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the track context menu; the menu group identifies the
     * action and the item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        // Item ids carry the track position; -1 marks an entry that is not a track action and goes
        // to the base class.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // The menu group identifies the action and the item id carries the track position, as set
        // up in onBuildContextMenu. Group 6 is track info, 1 to 3 set a ringtone, notification or
        // alarm sound, 4 shares, and 11 to 19 act on the track or its cached file.
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    item.trackType.isLiveStream();
                    // The progress dialog's prepare step reads this item and starts the matching
                    // fetch.
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Without permission to write system settings the user is first sent to the
                // settings screen; onActivityResult then continues with checkPermissionThenSet
                // using the stored action and position.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // The share text is built from the track's title, tags and, for remote
                            // items, its location; a missing playlist or item shows a toast and
                            // still consumes the selection.
                            String currentTrack = describeTrack(item);
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(
                                        R.string.listening_to,
                                        ColorResolver.getName(this, defaultAccentColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                        // Only remote, non-live tracks are downloaded for play; the PendingIntent
                        // built below starts AudioService on this track with the playlist id,
                        // manager prefix, title and a nested PendingIntent that reloads the saved
                        // playlist file.
                        int startupRequestCode = RequestCodes.next();
                        Playlist autoplayPlaylist = playlist;
                        String title = item.title;

                        Intent autoplayIntent = new Intent("com.telnono.free.muslimdailypro.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.telnono.free.muslimdailypro.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);
                        if (autoplayPlaylist != null) {
                            autoplayIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio365866_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.telnono.free.muslimdailypro.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio365866_PlaylistManager.createLoadIntent(this,
                                "Audio365866_playlist.json");
                        autoplayIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // PendingIntent matching ignores extras, so the request codes from
                        // RequestCodes.next() are what tell this PendingIntent and the nested load
                        // one apart from earlier ones with the same action.
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                startupRequestCode,
                                autoplayIntent,
                                0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.location,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                // Without a connected cache service the same request goes out as a
                                // DOWNLOAD intent carrying the location, the autoplay flag and the
                                // play PendingIntent as extras.
                                Intent intent = new Intent("com.telnono.free.muslimdailypro.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", item.location);
                                intent.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", true);
                                intent.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null; the selection
                        // is still consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }
                }
                break;
            case 12:
                // download the track
                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null
                                   && item.isRemote()
                                   && !item.trackType.isLiveStream())
                    {
                        // A plain download, without autoplay, either through the connected service
                        // or the DOWNLOAD intent; live streams and non-remote tracks fall through
                        // and do nothing.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.location);
                            return true;
                        }

                        Intent intent = new Intent("com.telnono.free.muslimdailypro.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", item.location);
                        intent.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the connected cache service; without it the selection is
                    // consumed with no action.
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.location);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the track through playTrack, which resets the resume
                // position to 0.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                {
                    // Pause applies only when the position is the current track of a service
                    // playlist equal to this one; for any other row nothing happens.
                    boolean focused = audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    if (focused) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio365866.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                {
                    boolean focused = audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    if (focused) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio365866.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                // play from the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Example: for the track now playing from this list, the service seeks to 0
                    // and the cached progress is reset; for another row only the cached progress
                    // is reset, and only when the cache service is connected.
                    boolean focused = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                    if (focused) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getLocation(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getLocation(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        // The rows are redrawn so they show the reset progress; without an adapter
                        // the method falls to the final return true anyway.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.location);
                            return true;
                        }

                        // Fallback when the cache service is not connected: a DELETE intent with
                        // the track location as its extra.
                        Intent intent = new Intent("com.telnono.free.muslimdailypro.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", item.location);

                        startService(intent);
                        return true;
                    }
                }
                break;
            // Groups from 20 up go to the base class; all other unmatched groups, and handled
            // cases above that fell through to break, still return true.
            default:
                if (groupId >= 11) {
                    return super.onContextItemSelected(menuItem);
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio365866_activity_title);

        // inflate the music controls
        {
            // The stub only exists until it is inflated; NO_ID keeps the inflated layout's own
            // root id instead of giving it the stub's id.
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(ViewStub.NO_ID);
                View view = stub.inflate();
                if (view == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // get play button
        if (playButton == null) {
            // Buttons are looked up only when the field is still empty, the same lazy pattern
            // updatePlayPauseButtons uses.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
                playButton.setOnClickListener(this);
        }

        // get pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // get prev button
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // get next button
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // get shuffle indicator button
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        // get repeat indicator button
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that changes in the list's contents do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = ColorResolver.resolve(this);
        }

        // True when the info dialog was open or a fetch was in flight at save time; it forces the
        // saved playlist to be reloaded with a max age of 0.
        boolean restoringTrackInfo;

        // restore state
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title, which may be an error message, is shown again at once.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so a recreated activity does not play track 0 by itself.
        pendingInitialPlay = false;

        // While the manager is idle the playlist source is chosen now; while it is loading or
        // expanding, its broadcast will bring the playlist instead.
        if (! Audio365866_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio365866_track_types,
                R.array.Audio365866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // reload the saved playlist if it is older than a day, or always
                // when track info is being restored
                loadPlaylist(
                    !showingTrackInfo && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                // A non-expandable list is built straight from the four resource arrays with the
                // saved shuffle and repeat modes and shown at once; if the service is not
                // connected yet, auto play waits for onServiceConnected.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio365866/playlist_822588_732347_365866";

                Playlist.PlaylistBuilder resourceBuilder = builder
                    .loadTracks(
                        this,
                        R.array.Audio365866_track_files,
                        R.array.Audio365866_track_titles,
                        R.array.Audio365866_track_descriptions,
                        R.array.Audio365866_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.managerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        }
        else {
            // Restored state already holds both flags, so they are worked out only on a fresh
            // start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio365866_track_types,
                    R.array.Audio365866_track_files);
            }

            // An expansion still running from before gets its progress indicator back; the
            // indicator is deferred when the menu does not exist yet.
            if (Audio365866_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same load.
        AdBanner.load(this, adLayout);

        // store the last rotation, if any
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies an accent
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Inflates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is honoured now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        final boolean shouldBeVisible = false;
        return super.onCreateOptionsMenu(inflater, menu, shouldBeVisible);
    }

    /**
     * Called for delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the pending item dropped so neither outlives the activity;
        // the service binding itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when a user taps an item in the options menu.
     *
     * @param item        Selected action in the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;  // our return value

        switch (item.getItemId()) {

            // Shuffle items report false so the base class also handles them, while repeat items
            // report true only when there is a playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            // No jump to the current track is made; this option always shows the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio365866.this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.share:
                String currentTrack = "";

                // Example: the service plays a remote item at location L with now-playing text
                // "Song", giving listening_to("Song") + " " + L; when the text is no_track, the
                // share text is just L.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                                       title.length() > 0 &&
                                     ! title.equals(getString(R.string.no_track)))
                    {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }

                        currentTrack += currentItem.location;
                    }

                } else if (playlist != null &&
                                  playlist.getCurrentIndex() != -1)
                {
                    // Without a service track the playlist's current item is described instead.
                    currentTrack = describeTrack(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with ColorResolver.getName for
                // defaultAccentColor as its argument.
                if (currentTrack.length() == 0) {
                    currentTrack = getString(
                            R.string.listening_to,
                            ColorResolver.getName(this, defaultAccentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, currentTrack);

                startActivity(share);

                processed = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            default:
                processed = false;
                break;

        } // switch

        if (processed) {
            return true;
        }

        // Items not handled above, or handled with processed false, go to the base class.
        processed = super.onOptionsItemSelected(item);
        if (processed) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves on every pause; refreshTrackList later scrolls back to the stored list index.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked entry mirrors the saved mode; repeat modes other than ONE_TRACK and
                // ALL_TRACKS check repeat_mode_off.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the action codes from checkPermissionThenSet. They map
                // to the ringtone, notification and alarm sound types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are cleared after any result, whether granted, denied or for another
        // request code.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the screen re-syncs with the manager: an EXPANDED status expands again, a
        // SAVED one reloads the file with a one-day max age, and other statuses leave the list as
        // it is.
        if (playlistExpandable) {
            AdBanner.reset();

            PlaylistStatus status =
                Audio365866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; onCreate treats its presence as a restore of
        // track info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog shows; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            // save current position of scroll view
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change; the next onPause
        // clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (! serviceBound && ! bindRequested) {
            // Binding uses the START intent with player type 0; BIND_AUTO_CREATE creates the
            // service if needed, and onServiceConnected arrives later.
            bindRequested = true;
            Intent startIntent = new Intent("com.telnono.free.muslimdailypro.audio.action.START", null, Audio365866.this, AudioService.class);
            startIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // create broadcast receivers for service messages
        if (audioServiceReceiver == null) {
            // Receivers are created only when missing, so repeated starts do not register twice;
            // onStop unregisters and clears each one.
            IntentFilter filter = new IntentFilter("com.telnono.free.muslimdailypro.broadcast.STATE_CHANGED");
            filter.addAction("com.telnono.free.muslimdailypro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telnono.free.muslimdailypro.broadcast.POSITION_CHANGED");
            filter.addAction("com.telnono.free.muslimdailypro.broadcast.TRACK_CHANGED");
            filter.addAction("com.telnono.free.muslimdailypro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnono.free.muslimdailypro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telnono.free.muslimdailypro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives, using whatever service reference is held;
        // onServiceConnected redraws again once connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless the playlist manager is busy with it
        if (playlistExpandable) {
            if (!Audio365866_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blinking starts again when the service reconnects after the next start.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Unbinding, also while the bind is pending or after a disconnect, clears both flags so
        // the next onStart binds again.
        if (bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered here, matching their registration in onStart, so none
            // receive broadcasts while the screen is stopped.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;          // do not retain references to the Views, they are
        seekBar = null;                 // no longer valid.
        // Collapses the refresh progress and clears the deferred flag.
        stopRefreshIndicator();
    }

    /**
     * Called when the toolbar swatch colors are ready to apply.
     *
     * @param toolbarColor         toolbar color of the swatch
     * @param accentColor          accent color of the swatch
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        // -1 means no toolbar color; the music controls keep their background then, while the
        // accent color is still applied.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // set the music controls background color to the toolbar color
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for a track: the title, followed by
     * artist, album and year in parentheses, and the url if it can be shared.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        // Worked examples with title T: artist A and year Y give "T (A, Y)"; album B and year Y
        // give "T (B, Y)"; only year Y gives "T (Y)"; no tags give "T".
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote tracks append a space and their location, so the shared text carries the
                // track's address.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.location : title;
            } else {
                // Without a title the location alone is used, or "" when it is empty too.
                String uri = item.location;
                if (uri != null && uri.length() > 0) {
                    text = item.location;
                }
            }
        }
        // The result is always the listening_to string formatted with the built text, even when
        // that text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the track at the given position as ringtone, notification or
     * alarm sound once the storage permission is granted.
     */
    private void checkPermissionThenSet(int requestCode, int position) {
        // Stored first so that a later permission callback or dialog button knows which action and
        // track to finish.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        // A result other than PERMISSION_GRANTED means storage access is still missing. The
        // pending request and position stay stored so onRequestPermissionsResult can finish the
        // action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal a rationale dialog comes first: OK requests the
                // permission under the pending action code, while Cancel or back clears the
                // pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio365866.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // The permission request code is the action code, which onRequestPermissionsResult
            // maps back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Action codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Permission was already granted: the sound is set now and nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Results come back as manager broadcasts handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.LOAD", null, this,
                Audio365866_PlaylistManager.class);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", "Audio365866_playlist.json");
        // maxAgeMillis is passed through as given; callers use one day or 0.
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields with the item and the stream's server status.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcastText;
        if (status != null && status != ShoutcastStatus.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: stream title "Radio" and song "S" give "Radio", two line separators, then
            // "S"; an empty song title leaves just "Radio".
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + separator + separator + status.getSongTitle() : item.title;
            // Five lines: online or offline (streamStatus nonzero reads as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(status.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    status.currentListeners, status.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    status.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    status.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are emptied so those rows stay hidden for streams.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Fetch state is cleared at once; the dialog swap is posted to the handler so it runs on
        // the main thread whatever thread called in.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.location);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL sets the plain shuffle icon in inactiveColor; SHUFFLE keeps the current
            // drawable and uses activeColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The activity's list is reshuffled on every switch to SHUFFLE; the service's list is
            // reshuffled too unless it shares its order with the activity's list, so one shared
            // order is not shuffled twice.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved with commit, which writes synchronously; getShuffleMode reads this value first, so
        // the preference decides the mode shown on the next start.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF draws the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both in activeColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode first, then the activity's playlist, and the choice is saved
        // under "REPEAT_MODE" for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant; back or
        // a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button while playing this playlist, else the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this playlist; exactly one of the two buttons ends up
        // visible when both exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a connected cache service, a non-empty file name and an existing file at
        // the service's path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Returns false for the url whose server status could not be read last time.
     */
    private boolean isNewUrl(String url) {
        // A null url gives false, so a live stream without a location never starts a remote status
        // read.
        return url != null && !url.equals(lastFailedUrl);
    }

    private void requestWriteSettingsThenSet(int requestCode, int position) {
        // Stored before the dialog so onActivityResult can resume the action after the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen where the user allows this package to modify
                            // system settings; its result arrives with request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.telnono.free.muslimdailypro"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Hands the new playlist to the audio service, keeping the current
     * track selected when the service was playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service plays an equal list whose current index no longer points at the
        // playing item; the item is looked up in the new list, by item and then by location, say
        // at 5, and the new list's current index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist list = audioService.getPlaylist();
            if (list != null) {
                Playlist.logState();
                // A service list that already matches goes straight to the state copy and
                // setPlaylist below; one that is not the same playlist at all makes the method
                // return, and the service keeps it.
                if (!list.matches(playlist)) {
                    if (!list.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = list.getCurrentIndex();
                    // The old list's index is kept when it still holds the playing item; only
                    // otherwise is the item searched in the new list.
                    if (currentTrack == -1 || !AudioItem.areSame(list.getItem(currentTrack), audioService.getCurrentItem())) {
                        // get the current item's position in the new list
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfLocation(item.location);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return fired, the service ends up with the new list and its resume
            // position restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // makeText creates the Toast once; later messages are set on the same instance.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the music controls; -1 takes the active color from the toolbar theme.
     */
    private void applyToolbarTheme(int accentColor) {
        // -1 asks for the toolbar theme's primary color; when no theme resource is found (0),
        // activeColor keeps its earlier value.
        if (accentColor == -1) {
            int themeRes = ThemeAttrs.getStyleResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainStyle(this, themeRes));
            }

        } else {
            this.activeColor = accentColor;
        }

        // use a more subdued version of the active color for inactive icons
        this.inactiveColor = this.activeColor;
        {
            // The secondary color of the same theme, derived with activeColor as its second
            // argument, becomes the inactive color.
            int themeRes = ThemeAttrs.getStyleResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, themeRes), this.activeColor);
            }
        }

        // Transport buttons, title and times take activeColor; shuffle and repeat take
        // inactiveColor until updateShuffleIcon or updateRepeatIcon recolors them for their mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Starts the service that sets the track at the given position as a
     * ringtone, notification sound or alarm sound.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        // Without mounted storage no sound is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Each failed check below shows a toast naming the reason and returns; only a valid,
            // non-live track reaches SetRingtoneService.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as a sound. A ringtone is also refused
                    // on devices without a phone radio.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the asset folder and the sound type; its
                    // RINGTONE_SET and ERROR broadcasts are what SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telnono.free.muslimdailypro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telnono.free.muslimdailypro.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.telnono.free.muslimdailypro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The message names the sound type through getRingtoneTypeName.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // The view is looked up lazily and cached; setCurrentTimeText and setTrackTitleText do the
        // same.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves even when playback cannot start, so the list selection
            // follows the tap.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs a row at that position in the adapter and a service reference; otherwise
        // only the index changed.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telnono.free.muslimdailypro.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi look it up again and rewrite the
            // title with the service's now-playing text.
            trackTitleView = null;
            // After an unbind the play intent itself is used to bind again, and the controls are
            // redrawn from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Any type but ringtone, notification or alarm throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    private void setTrackTitleText(String text) {
        // statusText is kept even when the view cannot be found, so saved state and the no_track
        // checks still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365866_PlaylistManager.class);
        // The manager is handed a playlist built here with the id, modes and class name; the
        // resource array ids of files, titles, descriptions and types travel in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio365866/playlist_822588_732347_365866";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.managerClassName = getClass().getName();
        Audio365866_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio365866_track_files);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio365866_track_titles);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio365866_track_descriptions);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio365866_track_types);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", "Audio365866_playlist.json");
        // Requests a save after expanding; unlike the LOADED handler, the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it, or onStop collapses it.
        startRefreshIndicator();
    }

    /**
     * Shows the playlist in the track list, restores the scroll position and
     * starts a pending auto play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as row click and context menu
        // listener; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365866));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState; 0 scrolls to the top when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto play happens only when the service is stopped, or paused on a different
                // list; a track paused on this same list is left as it is.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Without auto play, track 0 is considered only when pendingInitialPlay is set;
                // otherwise the method returns here.
                if (!pendingInitialPlay) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            pendingInitialPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while the list position uses the
        // activity's own getPreferences file.
        return getSharedPreferences("com.telnono.free.muslimdailypro.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode saved in preferences, else the playlist's or
     * the service's, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPref = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPref != null) {
            // valueOf gets a default name, so the result is not null when preferences exist; the
            // playlist and service fallbacks apply only when getPrefs gives null. An unknown
            // stored name makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode saved in preferences, else the playlist's or
     * the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPref = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPref != null) {
            // Same lookup order as getRepeatMode, with SEQUENTIAL as the default name.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the list position, the player state and the current track.
     */
    private void savePlaybackState() {
        // Records the first fully visible row, or 0 when no row is fully visible.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are written only when a playlist exists; the
                    // list position is written in every case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list equal to this one, whether it is playing, paused
        // or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level M writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu exists.
     */
    private void startRefreshIndicator() {
        boolean pending;
        // The refresh item's action view is expanded to show progress; without the item the
        // request is deferred to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears seekBar.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise the bar is
            // disabled, times read 0:00 and the title shows no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress and seek values use the
                    // same unit as getCurrentPosition.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was dropped, nothing was shown yet or
                    // it shows no_track, so an error message already on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; changes from
                        // setProgress have fromUser false and do not loop back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so they match the idle controls.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.SAVE", null, this,
                Audio365866_PlaylistManager.class);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", "Audio365866_playlist.json");
        // The manager reads the playlist set through setLastPlaylist, so it is set before the SAVE
        // intent goes out.
        Audio365866_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The time is forced visible so a stop during a hidden blink phase does not leave it
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telnono.free.muslimdailypro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telnono.free.muslimdailypro.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: loaded or expanded lists are adopted, a list that
     * failed to load is expanded from resources, and an expansion error stops the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;

            if (loaded) {
                // The service is given the new list again below only when it is connected and
                // either has no list or holds one equal to the activity's current list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // preserve settings from current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result from getLastPlaylist leaves everything as it was.
                Playlist newPlaylist = Audio365866_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Modes read from preferences before the swap are reapplied, then the service
                    // list is reconciled, the rows redrawn and the new list saved back to file.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The controls are redrawn, and blinking resumes when the adopted list is
                    // paused in the service.
                    refreshPlaybackUi();
                    if (audioService != null &&
                                    isPlayingThisPlaylist() &&
                                    audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            // With no saved playlist to load, it is rebuilt from the resource arrays.
            if ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as for a loaded list, without the savePlaylist call, and the refresh
            // progress ends here.
            if ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio365866_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshIndicator();
                return;
            }

            // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED needs no work.
            if (!"com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error changes the screen, by stopping the refresh
                        // progress.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into updates of the seek bar, times, title, buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so the controls only follow this
            // screen's list.
            boolean isThisPlaylist = isPlayingThisPlaylist();

            if (!isThisPlaylist) {
                return;
            }

            if ("com.telnono.free.muslimdailypro.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                String stateString = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.STATE");
                intent.getIntExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);

                // handle state change
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets bar and time, shows play, stops blinking and clears the title
                    // unless it shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // not displaying a file load/download error
                            setTrackTitleText("");
                        }
                        break;

                    // Playing redraws the whole player, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // blink the current time while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.telnono.free.muslimdailypro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and the time to the position carried by the broadcast, 0 when
                    // the extra is absent.
                    int seekPosition = intent.getIntExtra("com.telnono.free.muslimdailypro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("com.telnono.free.muslimdailypro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.NOW_PLAYING_TEXT");

                // Example: with the service stopped and the title showing "Song", new text "Other"
                // becomes ""; an empty or missing text becomes the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                               audioService.getState() == AudioService.PlaybackState.Stopped &&
                               statusText != null &&
                               ! statusText.equals(getString(R.string.no_track))) {
                    // not displaying a file load/download error
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs no action; an ERROR message replaces the title when present.
            if (!"com.telnono.free.muslimdailypro.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telnono.free.muslimdailypro.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio365866 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist and a connected cache service nothing is done and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                // storageAvailable, from ConnectionState.isAutoCacheAllowed, must hold for a
                // cached file to count as usable; networkAvailable gates queued downloads.
                boolean storageAvailable = ConnectionState.isAutoCacheAllowed();
                boolean networkAvailable = ConnectionState.isConnected();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist an empty item is used as the current one, so no row
                    // matches it.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    changed = false;
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.location;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Cache flags are reconciled with the files: a cached flag without
                                // a usable file is cleared, and a DOWNLOADED item gets the flag
                                // when its file exists or is reset to NONE when not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued remote, non-live items are downloaded when online; a
                                // PLAYING or STREAMING mark on a row that is not the current track
                                // becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.location);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service state: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped service leaves it unchanged.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cache flags are reconciled, by the same
                    // rules as the branch above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.location;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any state or flag was changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for an uncancelled run that changed something, and only
            // while the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
