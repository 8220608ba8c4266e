/*
 * Exercises the app's playlist code under Robolectric: the track list screens and their menus, the
 * PlaylistManager intent services that save, load and expand playlists, and Playlist navigation
 * and M3U expansion. Activity tests start a screen, pull the service intents it started with
 * nextStarted, and run each one synchronously through handle365866 or onHandleIntent. They drain
 * the main looper with idle so the screen can react before the next check. Services are bound
 * through AppHost before each test, and manager status is read back after every handled intent.
 */
package com.telnono.free.muslimdailypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix for PlaylistManager extra keys, so PM + "FILENAME" forms the full extra name the
     * manager reads.
     */
    private static final String PM = "com.telnono.free.muslimdailypro.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each test starts with AppHost.bindServices applied to the
     * application.
     */
    @Before
    public void bindServices() {
        AppHost.bindServices(RuntimeEnvironment.getApplication());
    }

    // The screen lists the shipped arrays; a long press builds the row's context menu.
    // (A tap on a row is PlaybackTest's.)
    @Test
    public void screenListsTheTrackArraysAndLongPressBuildsTheMenu() {
        // setup() takes the activity through create, start and resume; idle then runs anything it
        // posted so the list is filled before it is checked.
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = context.getResources().getStringArray(R.array.Audio363869_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Audio363869_track_descriptions);
        // One adapter item per entry of the titles array, so the screen neither drops nor adds
        // tracks.
        assertEquals(titles.length, list.getAdapter().getItemCount());

        // Without a layout pass the RecyclerView has no child views; child 1 is the second row and
        // must show titles[1] and descriptions[1].
        AppHost.layOut(list);
        View row = list.getChildAt(1);
        assertEquals(titles[1], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(descriptions[1], ((TextView) row.findViewById(R.id.row_description)).getText().toString());

        // a long press shows the context menu that the activity builds for the row's track
        assertTrue(row.performLongClick());
        // The context menu appears as an AlertDialog whose list holds the menu items: five
        // entries, the first being track info with item id 1.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(5, menu.getAdapter().getCount());
        MenuItem info = (MenuItem) menu.getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        assertEquals(1, info.getItemId());
    }

    // Jobs 8 and 10: LOAD finds no file, the screen asks for EXPAND, which saves; refresh expands again.
    @Test
    public void expandingScreenLoadsExpandsSavesAndRefreshes() {
        Audio365866 activity = Robolectric.buildActivity(Audio365866.class).setup().get();
        // The first service intent must be LOAD; with no saved file yet the manager reports
        // NOT_FOUND, and idling lets the screen answer by starting EXPAND.
        handle365866(nextStarted(Audio365866_PlaylistManager.class), "action.LOAD");
        assertEquals(PlaylistStatus.NOT_FOUND, Audio365866_PlaylistManager.readStatus(activity));
        idle();
        handle365866(nextStarted(Audio365866_PlaylistManager.class), "action.EXPAND");
        idle();
        assertEquals(PlaylistStatus.SAVED, Audio365866_PlaylistManager.readStatus(activity));
        // EXPAND both expands and writes the playlist file into the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "Audio365866_playlist.json").exists());

        // the M3U asset's two chimes come in place of the list, then the plain track
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Chime one", adapter.getItem(0).title);
        assertEquals("chime_two.wav", adapter.getItem(1).location);
        assertEquals("Evening bell", adapter.getItem(2).title);

        // Choosing refresh expands its action view until the EXPAND it starts has been handled and
        // the looper drained; the count stays 3, so refreshing replaces the items rather than
        // appending to them.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        handle365866(nextStarted(Audio365866_PlaylistManager.class), "action.EXPAND");
        idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, adapter.getItemCount());
    }

    // A saved playlist loads back while young enough; stale, broken, missing and cancelled loads don't.
    @Test
    public void managerLoadsSavedPlaylistsByAgeAndReportsFailures() throws Exception {
        // Builds a playlist from the shipped array resources and makes it the manager's current
        // one, with index 2 and repeat ALL_TRACKS so the round trip can check that these survive.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio363869/list";
        Playlist saved = builder.loadTracks(context, R.array.Audio363869_track_files, R.array.Audio363869_track_titles,
                R.array.Audio363869_track_descriptions, R.array.Audio363869_track_types).build();
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio363869_PlaylistManager.setCurrentPlaylist(saved);
        // onHandleIntent is called directly, so each intent runs synchronously and its status can
        // be read on the next line.
        Audio363869_PlaylistManager manager = Robolectric.buildIntentService(Audio363869_PlaylistManager.class).create().get();
        manager.onHandleIntent(manager363869("SAVE").putExtra(PM + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.SAVED, Audio363869_PlaylistManager.getStatus(manager));

        // Clearing the current playlist makes the following LOAD prove that its result came from
        // the file.
        Audio363869_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(manager363869("LOAD").putExtra(PM + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.FRESH, Audio363869_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio363869_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio363869", loaded.assetFolder);

        // saved two days ago: the default one-day age limit rejects it; a limit of 0 takes any age
        File file = new File(context.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp back 2 * 86400000 ms, that is 48 hours.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        manager.onHandleIntent(manager363869("LOAD").putExtra(PM + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.STALE, Audio363869_PlaylistManager.getStatus(manager));
        // createLoadIntent on the same two-day-old file gives FRESH where the raw LOAD intent gave
        // STALE.
        manager.onHandleIntent(Audio363869_PlaylistManager.createLoadIntent(context, "list.json"));
        assertEquals(PlaylistStatus.FRESH, Audio363869_PlaylistManager.getStatus(manager));

        // a file that is no playlist fails the loader: the status stays LOADING
        write(file, "not json");
        manager.onHandleIntent(Audio363869_PlaylistManager.createLoadIntent(context, "list.json"));
        assertEquals(PlaylistStatus.LOADING, Audio363869_PlaylistManager.getStatus(manager));
        // A file name with no file behind it yields NOT_FOUND rather than the LOADING left by a
        // broken file.
        manager.onHandleIntent(Audio363869_PlaylistManager.createLoadIntent(context, "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio363869_PlaylistManager.getStatus(manager));

        Intent cancel = manager363869("CANCEL");
        // CANCEL goes through onStartCommand, not onHandleIntent, so the following load reports
        // CANCELLED_LOADING instead of NOT_FOUND.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(Audio363869_PlaylistManager.createLoadIntent(context, "none.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio363869_PlaylistManager.getStatus(manager));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        // A new list has no current track (-1). From the last index, a COMPLETED advance with the
        // default repeat mode returns false and stays at 2, while a MANUAL advance wraps to 0 and
        // previous from 0 wraps back to 2.
        Playlist list = plainList(3);
        assertEquals(-1, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK keeps index 2 on completion, and ALL_TRACKS wraps from 2 to 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        // the shuffle order starts at the current track and visits each track once
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(1);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(1);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        int second = list.getCurrentIndex();
        played.add(second);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        played.add(list.getCurrentIndex());
        assertEquals(3, played.size());
        // After all three tracks have played, a further completion returns false; previous then
        // goes back to the second shuffled track.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.previous());
        assertEquals(second, list.getCurrentIndex());
        assertFalse(list.sharesOrderWith(plainList(3)));

        // Empty lists refuse both directions instead of moving the index.
        assertFalse(plainList(0).next(Playlist.AdvanceReason.MANUAL));
        assertFalse(plainList(0).previous());
    }

    @Test
    public void expansionReadsListsFromUrlsAndFailsOnAMissingList() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back from the server
        // address when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/day.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body has a titled relative entry, a blank line and an untitled absolute URL,
                // so one list covers both kinds of entry.
                byte[] body = "#EXTM3U\n#EXTINF:-1,Dawn\ndawn.mp3\n\nhttps://example.org/x.mp3\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/day.m3u";
            // The first source entry is a URL of type playlist and the second a plain file.
            // Expansion puts the M3U's two entries in place of the URL, then the bell, giving 3
            // tracks.
            Playlist list = new Playlist.PlaylistBuilder("Audio365866/day", "Day").addTracks(new String[]{url, "bell.wav"},
                    new String[]{"Day", "Bell"}, new String[]{"of the day", "a bell"}, new String[]{"playlist", "file"}).build();
            assertEquals(3, list.size());
            assertEquals("Dawn", list.getItem(0).title);
            // The relative dawn.mp3 is resolved against the list's URL, and its description comes
            // from the source entry. The untitled entry takes its file name as title.
            assertEquals(url.replace("day.m3u", "dawn.mp3"), list.getLocation(0));
            assertEquals("of the day", list.getItem(0).description);
            assertEquals("x.mp3", list.getItem(1).title);
            assertTrue(list.getItem(1).isDownloadable());
            assertTrue(list.getItem(2).isAsset());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
        // A playlist entry that cannot be read makes build return null instead of a partial list.
        assertNull(new Playlist.PlaylistBuilder("Audio365866/day", "Day").addTracks(new String[]{"missing.m3u"},
                new String[]{"Missing"}, new String[]{""}, new String[]{"playlist"}).build());
    }

    private static Playlist plainList(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
        }
        // File names double as titles and descriptions, and the types array is left empty.
        Playlist list = new Playlist.PlaylistBuilder("Test/list", null).addTracks(files, files, files, new String[0]).build();
        return list;
    }

    private static Intent manager363869(String action) {
        // The intent carries only the full action name and no component, which is enough for
        // direct onHandleIntent calls.
        return new Intent("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.action." + action);
    }

    /** The next intent the app started for the given service. */
    private static Intent nextStarted(Class<?> service) {
        // Pops started-service intents until one targets the given class. Intents for other
        // services are consumed along the way, and null is returned once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static void handle365866(Intent intent, String action) {
        assertTrue(intent.getAction().endsWith(action));
        // The service is built with the same intent and run on the calling thread, so its status
        // is set when this returns.
        Robolectric.buildIntentService(Audio365866_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    private static void write(File file, String text) throws IOException {
        // Overwrites the whole file with the UTF-8 bytes of the text.
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
