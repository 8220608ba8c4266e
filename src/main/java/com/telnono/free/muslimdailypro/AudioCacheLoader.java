/*
 * Each request is handled on the IntentService worker thread. The file name is checked first, then
 * the file is parsed into an AudioCacheMap. The cancel flag is read only after parsing, so a
 * destroyed service never registers a map. Each path that returns sends one local broadcast
 * echoing the file name and merge flag.
 */
package com.telnono.free.muslimdailypro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers its map with
 * AudioCacheService under that name and replies LOADED, or FILE_NOT_FOUND, ERROR, or CANCELLED
 * when the service is destroyed before the map is registered. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent i = new Intent();
        // The outcome becomes the action's suffix, e.g. "ERROR" gives
        // "...AudioCacheLoader.broadcast.ERROR".
        i.setAction("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
        i.putExtra("com.telnono.free.muslimdailypro.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.MERGE_AND_DELETE", false);
        // A missing or empty name counts as ERROR, not FILE_NOT_FOUND, and the reply then carries
        // that null or empty name.
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", fileName, mergeAndDelete);
            return;
        }

        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }

        AudioCacheMap map;
        try {
            map = AudioCacheMap.read(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName, mergeAndDelete);
            return;
        }

        // Checked after the read, the slow step, and before registering.
        if (cancelled) {
            broadcast("CANCELLED", fileName, mergeAndDelete);
            return;
        }
        AudioCacheService.registerMap(fileName, map);
        broadcast("LOADED", fileName, mergeAndDelete);
    }
}
