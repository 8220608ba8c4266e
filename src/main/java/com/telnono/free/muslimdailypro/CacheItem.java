package com.telnono.free.muslimdailypro;

/**
 * The cache record of one source URI: whether its file is cached, its state, the cached file's
 * path and a saved position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
