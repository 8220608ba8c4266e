package com.telnono.free.muslimdailypro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that the URI KEY is downloaded
 * at PATH. The map registered with AudioCacheService under that name is updated when there is
 * one, else the file's own. Replies SAVED, ERROR or CANCELLED with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service, so it goes into the
 * foreground on each start.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcast(String action, Intent request) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.workNotification(this, R.string.status_updating_audio_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.telnono.free.muslimdailypro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.KEY");
        String path = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.PATH");
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null) {
            broadcast("ERROR", intent);
            return;
        }

        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }
}
