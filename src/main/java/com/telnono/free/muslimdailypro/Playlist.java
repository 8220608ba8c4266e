package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and a shuffle order.
 * Asset tracks live in the asset folder, the part of the playlist id before its last '/'.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * MANUAL is the user's previous/next, COMPLETED the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";
    private static final AtomicInteger builtCount = new AtomicInteger();
    private static final AtomicInteger readCount = new AtomicInteger();

    public String id;
    public String title;
    public String description;
    public String author;
    public String date;
    public String location;
    public String assetFolder;
    public String managerClassName;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The track indexes in shuffled order; made on the first need. */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public static void logState() {
        Log.d(TAG, "playlists built: " + builtCount.get() + ", read from files: " + readCount.get());
    }

    /**
     * A playlist expands when one of its tracks is a list of tracks with a file named.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]).isPlaylist() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public final int size() {
        return items.size();
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public final String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public final void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public final boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public final int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public final int indexOfLocation(String trackLocation) {
        for (int i = 0; i < items.size(); i++) {
            if (trackLocation != null && trackLocation.equals(items.get(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same playlist id. */
    public final boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same order, so indexes mean the same tracks. */
    public final boolean matches(Playlist other) {
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public final boolean sharesOrderWith(Playlist other) {
        return other != null && (other == this
                || (shuffleOrder != null && Arrays.equals(shuffleOrder, other.shuffleOrder)));
    }

    /**
     * Makes a new shuffle order. The current track comes first in it, so shuffling doesn't
     * change what plays now and the tracks that follow are the others.
     */
    public final void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. COMPLETED keeps the track under ONE_TRACK and
     * stops at the last one under OFF; otherwise the end wraps to the start. Returns false, with
     * the index kept, when there is no track to move to.
     */
    public final boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping from the first to the last. With no
     * current track it moves to the first. Returns false only for an empty list.
     */
    public final boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else {
            position = position == 0 ? count - 1 : position - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** The place of a track in the play order, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] order = playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int[] playOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static String folderOf(String playlistId) {
        int slash = playlistId != null ? playlistId.lastIndexOf('/') : -1;
        return slash > 0 ? playlistId.substring(0, slash) : "";
    }

    /**
     * Builds a playlist from the track arrays: loadTracks takes them as they are, addTracks
     * expands each playlist track (an M3U file, an asset of the asset folder or a URL) into the
     * tracks it lists. Expanding runs on the caller's thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {

        private enum Stage { IDLE, STARTED, RUNNING, FINISHED }

        public String playlistId;
        public String description;
        public String author;
        public String date;
        public String location;
        public String managerClassName;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Stage stage = Stage.IDLE;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        /**
         * For code without a Context of its own: assets are read through the application.
         */
        public PlaylistBuilder(String id, String title) {
            this(AndromoApplication.getInstance());
            this.playlistId = id;
            this.title = title;
        }

        public final PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        public final PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = Stage.STARTED;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.fromName(entry(types, i));
                    if (!type.isPlaylist()) {
                        tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                        continue;
                    }
                    stage = Stage.RUNNING;
                    try {
                        expand(files[i], entry(descriptions, i));
                    } catch (IOException e) {
                        Log.w(TAG, "can't expand " + files[i], e);
                        failed = true;
                    }
                }
            } finally {
                stage = Stage.FINISHED;
            }
            return this;
        }

        /**
         * Adds the tracks an M3U list names: "#EXTINF:seconds,title" gives the next track's
         * title, other '#' lines are skipped, and relative names are taken from the list's own
         * folder or URL.
         */
        private void expand(String file, String description) throws IOException {
            boolean remote = new AudioItem(null, null, file, TrackType.PLAYLIST).isRemote();
            String folder = folderOf(playlistId);
            String path = folder.length() > 0 ? folder + "/" + file : file;
            int slash = file.lastIndexOf('/');
            String listFolder = slash > 0 ? file.substring(0, slash + 1) : "";
            InputStream in;
            HttpURLConnection connection = null;
            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int response = connection.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + response + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                if (context == null) {
                    throw new IOException("no context to read the asset " + path);
                }
                in = context.getAssets().open(path);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String trackTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackLocation;
                        if (remote) {
                            trackLocation = new URL(new URL(file), line).toString();
                        } else if (new AudioItem(null, null, line, TrackType.FILE).isAsset()) {
                            trackLocation = listFolder + line;
                        } else {
                            trackLocation = line;
                        }
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(trackTitle, description, trackLocation, TrackType.FILE));
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** Null when a playlist track could not be expanded. */
        public final Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.date = date;
            playlist.location = location;
            playlist.assetFolder = folderOf(playlistId);
            playlist.managerClassName = managerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            builtCount.incrementAndGet();
            return playlist;
        }

        public final boolean isStarted() {
            return stage == Stage.STARTED;
        }

        public final boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public final void cancel() {
            cancelled = true;
        }

        public final boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist to a JSON file of the app's files, stamped with the time of saving, and
     * reads one back: open reads the file and its timestamp, readPlaylist gives the playlist.
     * Another thread may set state to CANCELLED while a file is read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** Milliseconds since the epoch when the playlist was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is no playlist
         * leaves the loader failed.
         */
        public final void open(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                int count;
                while (state != LoaderState.CANCELLED && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "not a playlist: " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that open read, null if none. */
        public final Playlist readPlaylist(Context context) {
            if (state != LoaderState.LOADED) {
                return null;
            }
            readCount.incrementAndGet();
            return playlist;
        }

        public final void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            timestamp = System.currentTimeMillis();
            OutputStream out = null;
            try {
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(data);
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        public final boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public final boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public final boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public final boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("date", playlist.date);
            json.put("location", playlist.location);
            json.put("assetFolder", playlist.assetFolder);
            json.put("managerClassName", playlist.managerClassName);
            json.put("loadMode", playlist.loadMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("location", item.location);
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
                        track.getString("location"), TrackType.valueOf(track.getString("trackType")));
                item.album = text(track, "album");
                item.artist = text(track, "artist");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.date = text(json, "date");
            playlist.location = text(json, "location");
            playlist.assetFolder = text(json, "assetFolder");
            playlist.managerClassName = text(json, "managerClassName");
            playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /** A value that was null when saved is absent from the file and reads back as null. */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
