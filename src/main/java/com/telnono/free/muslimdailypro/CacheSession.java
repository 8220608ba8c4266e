package com.telnono.free.muslimdailypro;

/**
 * A session on the download cache: AudioCacheService. Its listener hears every status set on an
 * item.
 */
public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
