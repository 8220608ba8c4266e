package com.telnono.free.muslimdailypro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * dir and replies SAVED, ERROR, or CANCELLED when the service is destroyed before writing. It is
 * started as a foreground service, so it goes into the foreground on each start.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String action, String fileName) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, workNotification(this, R.string.status_saving_audio_cache));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of the cache's workers, in the "audio_cache" channel that
     * AudioCacheService has created.
     */
    static Notification workNotification(Context context, int titleRes) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleRes))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map == null) {
            broadcast("ERROR", fileName);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", fileName);
            return;
        }
        try {
            map.write(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", fileName);
            return;
        }
        broadcast("SAVED", fileName);
    }
}
