package com.telnono.free.muslimdailypro;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The cache items of one cache file, keyed by source URI. The cached files live in one directory.
 * A cache file is a Properties file: "count", then "N.uri", "N.path", "N.cached", "N.state" and
 * "N.progress" for each item N.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean isSuccessful);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheSession.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private String directory;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's files dir/audio unless a directory was set.
     */
    public final synchronized String getDirectory() {
        if (directory == null) {
            directory = new File(AndromoApplication.getInstance().getFilesDir(), "audio").getAbsolutePath();
        }
        return directory;
    }

    /**
     * A path in the directory that is the same for the same URI: a hash of the URI and the file
     * name the URL gives.
     */
    public final String makePath(String uri) {
        String name = String.format(Locale.US, "%08x-%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the item, or an empty item for an unknown URI.
     */
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The cached file's path, "" for an unknown URI.
     */
    public final synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public final synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public final synchronized void setPath(String uri, String path) {
        obtain(uri).fileName = path;
    }

    public final synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public final synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Every status set is told to the status listener.
     */
    public final void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Takes over the other map's items: an item of the other map replaces this map's item unless
     * only this map's item is cached. A cached file that no item refers to any more is deleted and
     * told to the delete listener.
     */
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                final String uri = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(uri);
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                items.put(uri, theirs);
                if (mine != null && mine.cached && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
                    final String path = mine.fileName;
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onFinished(boolean isSucceeded) {
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleted(uri, path, isSucceeded);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Reads a cache file written by write().
     */
    static AudioCacheMap read(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            int count = Integer.parseInt(properties.getProperty("count", "0"));
            for (int i = 0; i < count; i++) {
                String uri = properties.getProperty(i + ".uri");
                if (uri == null) {
                    throw new IOException("No uri for item " + i + " in " + file);
                }
                CacheItem item = map.obtain(uri);
                item.fileName = properties.getProperty(i + ".path", "");
                item.cached = Boolean.parseBoolean(properties.getProperty(i + ".cached"));
                item.state = CacheItem.CacheState.valueOf(properties.getProperty(i + ".state", "NONE"));
                item.progress = Integer.parseInt(properties.getProperty(i + ".progress", "0"));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }

    /**
     * Writes the items to a temporary file that then replaces the cache file.
     */
    final synchronized void write(File file) throws IOException {
        Properties properties = new Properties();
        int i = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            properties.setProperty(i + ".uri", entry.getKey());
            properties.setProperty(i + ".path", item.fileName);
            properties.setProperty(i + ".cached", String.valueOf(item.cached));
            properties.setProperty(i + ".state", item.state.name());
            properties.setProperty(i + ".progress", String.valueOf(item.progress));
            i++;
        }
        properties.setProperty("count", String.valueOf(i));

        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            properties.store(out, "AudioCacheMap");
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
