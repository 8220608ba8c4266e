/*
 * Robolectric tests for the audio screens' controls, toolbar menu and shuffle and repeat
 * indicators, for the bound AudioService's own intent handling, and for SoundboardService's
 * actions. Before each test, every asset in two folders and the stream are registered with
 * ShadowMediaPlayer as 3000 ms media. A local receiver records each app broadcast in order as the
 * last segment of its action plus any state or error text. Clicks only queue service intents on
 * the shadow application; deliver feeds them to the bound service and idles the main looper.
 * Assertions therefore follow deliver or idle, and track ends and blinking are reached by
 * advancing the looper clock with idleFor.
 */
package com.telnono.free.muslimdailypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The tests build full action and extra keys from these prefixes, for example EXTRA +
     * "TRACK_INDEX" for the index passed to onStartCommand.
     */
    private static final String APP = "com.telnono.free.muslimdailypro.";
    private static final String EXTRA = APP + "extra.";
    private static final String SOUNDBOARD = APP + "soundboard.action.";
    /**
     * Registered in setup as a 3000 ms source, so the shadow player can prepare it like an asset.
     */
    private static final String STREAM_URL = "http://127.0.0.1:9/stream.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both screens' lists and soundList load from the same track arrays, so titles[i] is the title
     * of track i throughout.
     */
    private final String[] titles = app.getResources().getStringArray(R.array.Audio363869_track_titles);
    /**
     * JUnit creates a fresh instance for each test, so this record starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void registerMediaAndBroadcasts() throws IOException {
        // each track of the screens' folders, and the stream, plays for 3 s
        for (String folder : new String[]{"Audio363869", "Audio365866"}) {
            // Each file is opened as a descriptor only to build the DataSource key, and is closed
            // once its media info is registered.
            for (String file : app.getAssets().list(folder)) {
                AssetFileDescriptor descriptor = app.getAssets().openFd(folder + "/" + file);
                // The MediaInfo arguments are a duration of 3000 ms and a preparation delay of 0,
                // so each track prepares at once and completes after 3 s of looper time.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(3000, 0));
                descriptor.close();
            }
        }
        // The same 3 s duration applies to the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        // The five names become full actions such as APP + "broadcast.STATE_CHANGED".
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        // An IntentFilter matches only when it lists every category the intent carries, so
        // broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A STATE extra takes precedence over ERROR_MESSAGE, and with neither the detail
                // is empty; a STATE_CHANGED broadcast with state Paused records "STATE_CHANGED
                // Paused".
                String detail = intent.hasExtra(EXTRA + "STATE") ? " " + intent.getStringExtra(EXTRA + "STATE")
                        : intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : "";
                // The action is cut after its last dot, so only the broadcast name is kept.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + detail);
            }
        }, filter);
    }

    // Jobs 2 and 7: a tapped row plays; the title, times, seek bar, play/pause and the row follow.
    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        AudioService service = bindService();
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        // Runs work that setup posted before the list is inspected.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Laying out the RecyclerView creates its row views, so getChildAt(1) is the second row.
        AppHost.layOut(list);
        list.getChildAt(1).performClick();
        deliver(service);

        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(activity, R.id.track_title));
        // The total time comes from the 3000 ms duration registered in setup, shown as "0:03".
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Laid out again so the rows are rebound after playback began, before row 1's activated
        // state is read.
        AppHost.layOut(list);
        assertTrue(list.getChildAt(1).isActivated());
        // The share item must start an activity whose EXTRA_TEXT is listening_to formatted with
        // the playing title.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, titles[1]),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Jobs 3 and 11: pause, play, next, previous, seek and stop go through the service while it
    // plays this list; otherwise previous and next only move the list's selection.
    @Test
    public void transportActsOnTheServiceAndOtherwiseOnTheSelection() {
        AudioService service = bindService();
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        idle();
        // With no row tapped, play starts the first track.
        click(activity, R.id.play, service);
        assertEquals(titles[0], text(activity, R.id.track_title));
        // The whole record is compared, so no broadcast may come before these four, and they must
        // arrive in this order.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, TRACK_CHANGED, STATE_CHANGED Playing]",
                broadcasts.toString());

        click(activity, R.id.pause, service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play, service);
        assertTrue(service.isPlaying());

        click(activity, R.id.next, service);
        assertEquals(titles[1], text(activity, R.id.track_title));
        click(activity, R.id.prev, service);
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly as a user change to 2000; no deliver follows, and idle
        // alone must bring the service there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        // A 100 ms tolerance absorbs any playback time the shadow player counts after the seek.
        assertEquals(2000, service.getCurrentPosition(), 100);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertTrue(broadcasts.contains("POSITION_CHANGED"));

        click(activity, R.id.stop, service);
        assertTrue(service.isStopped());
        // After a stop the title view is emptied.
        assertEquals("", text(activity, R.id.track_title));

        // with another list in the service, next moves only this screen's selection
        service.setPlaylist(soundList());
        activity.findViewById(R.id.next).performClick();
        // deliver drained the queue earlier, so any service start here would have been caught;
        // next must only move the selection to row 1.
        assertNull(shadowOf(app).getNextStartedService());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AppHost.layOut(list);
        assertTrue(list.getChildAt(1).isActivated());
    }

    // The options menu's stop ends playback; "go to current track" answers with its toast.
    @Test
    public void optionsMenuStopsPlaybackAndGoesToTheCurrentTrack() {
        AudioService service = bindService();
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        idle();
        click(activity, R.id.play, service);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu's stop also reaches the service through a queued intent, hence the deliver that
        // follows.
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        deliver(service);
        assertTrue(service.isStopped());
        // With playback stopped there is no current track, so the screen answers with the
        // no_current_track toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // The playing track stays on the controls through rotation and a stop and start.
    @Test
    public void playbackStaysOnTheControlsThroughRotationAndStopStart() {
        AudioService service = bindService();
        ActivityController<Audio363869> controller = Robolectric.buildActivity(Audio363869.class).setup();
        idle();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        AppHost.layOut(list);
        list.getChildAt(1).performClick();
        deliver(service);
        // Recreating the activity, as on rotation, must leave the service playing and rebind the
        // title and pause button to it.
        controller.recreate();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());

        // A full stop and restart must bring back the same track on the controls.
        controller.pause().stop();
        controller.restart().start().resume();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(controller.get(), R.id.track_title));

        click(controller.get(), R.id.pause, service);
        assertStopEndsBlinking(controller);
    }

    // Leaving and coming back on the expanding screen: its blinking ends with a stop too.
    @Test
    public void expandingScreenStopsBlinkingOnStop() throws Exception {
        AudioService service = bindService();
        ActivityController<Audio365866> controller = Robolectric.buildActivity(Audio365866.class).setup();
        // Services the screen started during setup are run through AppHost before the list is laid
        // out, instead of being left queued as in the other tests.
        AppHost.runStartedServices(app);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        AppHost.layOut(list);
        // Tapping row 0 queues a start that deliver hands to the service.
        list.getChildAt(0).performClick();
        deliver(service);
        assertTrue(service.isPlaying());
        click(controller.get(), R.id.pause, service);
        assertStopEndsBlinking(controller);
    }

    /** Paused, the time blinks until the screen stops, and again once it is back. */
    private void assertStopEndsBlinking(ActivityController<?> controller) {
        // Once stopped, the current time view must keep its visibility across 500 ms.
        controller.pause().stop();
        View time = controller.get().findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Advancing the main looper clock by 500 ms runs any blink callback due in that window,
        // which would flip the visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
        controller.restart().start().resume();
        idle();
        shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A changed visibility after 500 ms means an odd number of flips ran, so blinking resumed
        // after the restart.
        assertTrue(shown != time.getVisibility());
    }

    // Shuffle and repeat: the indicators cycle the modes with a toast, a theme-tinted icon and the saved
    // preference; the options menu sets and checks the same modes.
    @Test
    public void shuffleAndRepeatCycleIntoPreferencesAndTheMenu() {
        AudioService service = bindService();
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        idle();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Three clicks run through every mode in this order and end on OFF, and each click shows
        // the matching toast from the parallel array.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            // The repeat mode is saved as the enum name under REPEAT_MODE, and the service must
            // switch in step without a deliver.
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode().name());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // OFF takes the toolbar theme's subdued colour; an active mode the accent colour
        assertEquals(tint("#A5D6A7"), repeat.getColorFilter());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // One shuffle click selects SHUFFLE, so the shuffle indicator takes the accent tint.
        assertEquals(tint("#FFB300"), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu items set ALL_TRACKS and sequential order, and onPrepareOptionsMenu must then
        // mark both items checked.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    // AudioService: a PLAY for a list the service lacks loads it first; at a track's end the service
    // follows the repeat mode; a source it can't open is reported after the stop.
    @Test
    public void serviceLoadsNamedListsFollowsRepeatModesAndReportsErrors() {
        // Created without binding, so the test drives onStartCommand itself.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = soundList();
        // The load intent travels as a PendingIntent extra, and since the service lacks this list
        // id it must start that intent.
        Intent load = Audio363869_PlaylistManager.createLoadIntent(app, "sounds.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", list.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Handing over the loaded list lets the queued PLAY continue at index 2.
        AudioService.onPlaylistLoaded(list);
        idle();
        assertSame(list, service.getPlaylist());
        assertEquals(titles[2], service.getCurrentItem().title);

        // From index 2, ALL_TRACKS wraps to 0; these assertions rely on index 2 being the list's
        // last.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK replays the same track, so the title stays titles[0].
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(titles[0], service.getCurrentItem().title);
        // OFF advances from 0 to 1; next then moves to 2, and a track end there stops the service
        // with the index left at 2.
        list.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals(titles[1], service.getCurrentItem().title);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        idle();
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());

        String missing = "http://127.0.0.1:9/missing.mp3";
        // The shadow player throws this IOException when the source is set, so handleUrl fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("unreachable"));
        service.handleUrl(new Intent().setData(Uri.parse(missing)));
        idle();
        // Only the last two broadcasts are compared: the Stopped state must come before the error
        // message.
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play " + missing + "]",
                broadcasts.subList(broadcasts.size() - 2, broadcasts.size()).toString());

        // a named list that the manager has to expand plays as soon as it is expanded
        Audio363869_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio363869/day", "Day").build());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio363869/day"), 0, 3);
        Robolectric.buildIntentService(Audio363869_PlaylistManager.class).create().get().onHandleIntent(
                new Intent(Audio363869_PlaylistManager.ACTION_EXPAND)
                        .putExtra(Audio363869_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio363869_track_files)
                        .putExtra(Audio363869_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio363869_track_titles)
                        .putExtra(Audio363869_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio363869_track_descriptions)
                        .putExtra(Audio363869_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio363869_track_types));
        idle();
        // After expansion the service must hold the manager's own list object and play index 1.
        assertSame(Audio363869_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(titles[1], service.getCurrentItem().title);
    }

    // The soundboard's actions, with audio focus taken on play and given back on stop.
    @Test
    public void soundboardActionsTakeAndGiveBackAudioFocus() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(soundList());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        soundboard(service, "PLAY");
        // The focus request's listener must be the service's focus_manager.
        assertSame(service.focus_manager, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest
                .getOnAudioFocusChangeListener());
        // The foreground notification title is the track title followed by " (playing)".
        assertEquals(titles[0] + " (playing)",
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // playing it again rewinds it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        soundboard(service, "PLAY");
        assertEquals(0, service.getCurrentPosition(), 100);

        // A second PAUSE_IF_PLAYING on a paused track changes nothing.
        soundboard(service, "PAUSE_IF_PLAYING");
        soundboard(service, "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        soundboard(service, "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        soundboard(service, "PAUSE");
        assertTrue(service.isPaused());
        // PAUSE toggles, so calling it on a paused track resumes playback.
        soundboard(service, "PAUSE");
        assertTrue(service.isPlaying());

        soundboard(service, "SKIP");
        assertEquals(titles[1], service.getCurrentItem().title);
        // After 1 s into the skipped-to track, REWIND must bring it back to about 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        soundboard(service, "REWIND");
        assertEquals(0, service.getCurrentPosition(), 100);
        // The URL action takes the stream from the intent data, and the now-playing text is the
        // URL itself.
        service.onStartCommand(new Intent(SOUNDBOARD + "URL").setData(Uri.parse(STREAM_URL)), 0, 1);
        idle();
        assertTrue(service.isStreaming());
        assertEquals(STREAM_URL, service.getNowPlayingText());

        soundboard(service, "STOP");
        assertTrue(service.isStopped());
        // Stopping must abandon the same focus request that play made, and the service must stop
        // itself.
        assertSame(shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private AudioService bindService() {
        return AppHost.bindServices(app);
    }

    /**
     * Each poll removes one queued intent; intents for other components are dropped, and every
     * AudioService intent is passed with startId 1.
     */
    private void deliver(AudioService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private void click(android.app.Activity activity, int id, AudioService service) {
        activity.findViewById(id).performClick();
        deliver(service);
    }

    /**
     * Prefixes the action with the soundboard namespace, then idles so the service's posted work
     * completes.
     */
    private static void soundboard(SoundboardService service, String action) {
        service.onStartCommand(new Intent(SOUNDBOARD + action), 0, 1);
        idle();
    }

    /**
     * A list with id "Audio363869/sounds" built from the same arrays as titles, so it differs from
     * the screen's list only by id.
     */
    private Playlist soundList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio363869/sounds";
        return builder.loadTracks(app, R.array.Audio363869_track_files, R.array.Audio363869_track_titles,
                R.array.Audio363869_track_descriptions, R.array.Audio363869_track_types).build();
    }

    private android.content.SharedPreferences prefs() {
        // The preferences file named APP + "AudioActivity", from which the shuffle and repeat
        // modes are read.
        return app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
    }

    private static String text(Audio363869 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PorterDuffColorFilter tint(String color) {
        // SRC_IN with the parsed colour, to compare with the filter set on an indicator.
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);
    }

    private static void finishTrack() {
        // 3100 ms passes the 3000 ms duration by 100 ms, so the completion callback is due and
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    private static void idle() {
        // Runs the tasks that are already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
