/*
 * Runs as an Android service that tracks cached audio downloads in an AudioCacheMap per named
 * cache file and keeps those maps in a static registry keyed by file name. Downloads, map loading,
 * map saving and out-of-file updates go to separate services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) through intents. Four inner receivers take their local
 * broadcasts, update cacheMap, pendingDownloads and activeDownloads, and re-announce results as
 * AudioCache.* local broadcasts. activeDownloads holds the service in the foreground with a
 * progress notification until it drops to zero, and then any changed map is saved. onCreate must
 * run before anything that broadcasts, because it sets broadcastManager and registers the
 * receivers.
 */
package com.telnono.free.muslimdailypro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, so
     * listeners cannot tell which item failed. It is used for saver and loader errors and for
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action as broadcastError but fills in both the message and FILE. Every
     * caller in this class passes a source URI as FILE, not a cache file name.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.ERROR_MESSAGE", message);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Announces a finished download with the source URI and the local path. It is sent both for
     * downloader results on the current map and for updater results on other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
        i.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by the delete callback in deleteCached and by mapListener when the map reports a
     * successful delete.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
        i.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * FILENAME here is a cache map file name, not a download URI. It is sent when a matching save
     * or load is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent only after a LOADED result the loader receiver accepted. In merge mode FILENAME is the
     * merged source file, not currentFileName.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The registry is static, so maps outlive any one service instance and anyone can reach them
     * through getMap. A null or empty name is ignored, a null map removes the entry, and
     * registering again under the same name replaces the older map. The map is created lazily on
     * first use, so the second null check always passes.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                }
                else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name. selectFile and the merge path treat null as "not loaded yet".
     */
    public static AudioCacheMap getMap(String name) {
        if (name != null && name.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Both times start at zero, so a new instance reports no change until a status change or a
     * load stamps lastChangeTime. For example, a change at 5000 ms after a save at 4000 ms gives
     * true, and a SAVED result at 6000 ms makes it false again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Static so it can take any Context. It writes "notfound_" plus the file name into the private
     * "AudioCacheService" preferences, and requestLoad reads that same key to skip merge loads.
     * apply() writes asynchronously, but later reads in this process already see the value.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * loadingFileName blocks a second loader for the same file while one is running. It is cleared
     * by the loader receiver on a non-merge LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Clearing
     * nextFileName when it names this file stops the saver receiver from starting the same load
     * again.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so the saver can find it by
     * name through getMap. savingFileName both blocks duplicate saves and lets the saver receiver
     * ignore results for other files. On Android O and later, startForegroundService requires the
     * started service to call startForeground shortly after.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(fileName, map);
                    intent.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Saves whatever map is current under the given name, changed or not. The SAVE_CACHE action
     * and setCurrentFile use this to persist the outgoing map.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last confirmed save. The
     * receivers call it once activeDownloads reaches zero, and onDestroy calls it too.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * With no registered map, a fresh empty map is registered under the name and the loader is
     * started. The LOADED handler later calls this again with saveOldCache true and adopts
     * whatever map is registered then. With a registered map, both listeners are re-attached,
     * because that map may have been built or used by another instance. When saveOldCache is set
     * and it is a different object, map.merge(cacheMap) runs before the switch.
     */
    private void selectFile(String fileName, boolean saveOldCache) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = broadcastListener;
            registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = broadcastListener;
            if (saveOldCache && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Shorthand for download with overwrite and autoplay off and no autoplay intent.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Null-safe, because pendingDownloads is set back to null whenever its last entry is removed.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * ArraySet keeps each URI at most once, so adding it here and again when the DOWNLOADING
     * broadcast arrives still leaves one entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists on disk, or when
     * the downloader was started. Returns false with no map, an empty URI or no connection.
     * activeDownloads is raised and the service put in the foreground when the downloader is
     * started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplayOnSuccess, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for a URI in flight neither starts a second
        // downloader nor raises activeDownloads again.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Both the cached flag and a file on disk are required. If the flag is set but the
                // file is gone, execution falls through and the file is downloaded again.
                // overwrite skips this check entirely.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (new File(path).exists()) {
                        // already in cache
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                        // broadcast file is already in cache
                        Intent i = new Intent();
                        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
                        i.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);

                        return true;
                    }
                }

                // When offline, the method returns false without touching the item's status or the
                // notification.
                if (ConnectionState.isConnected()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // Makes sure the cache directory exists before the downloader writes into it.
                    // The mkdirs result is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The new path is stored in the map first, and TO_PATH is read back from the
                    // map, so the map and the downloader agree on the target file.
                    String path = cacheMap.makePath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
                    i.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", cacheMap.getPath(fromUri));
                    i.putExtra("com.telnono.free.muslimdailypro.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", autoplayOnSuccess);
                    // The downloader echoes this name back, which lets FileDownloaderReceiver
                    // decide whether the result belongs to the map that is current by then or must
                    // go to the updater.
                    i.putExtra("com.telnono.free.muslimdailypro.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.telnono.free.muslimdailypro.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        i.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always gets OVERWRITE false. The overwrite argument only
                    // decides whether the cache check above is skipped.
                    i.putExtra("com.telnono.free.muslimdailypro.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Lists text/html as an unacceptable response type for the downloader.
                    unacceptableMimeTypes.add("text/html");

                    i.putStringArrayListExtra("com.telnono.free.muslimdailypro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // The shared builder is reused. Clearing the content text removes the file
                    // name left over from an earlier download's progress updates.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Every started download adds one here. Each DOWNLOADED, CANCELLED or ERROR
                    // result counted for it subtracts one and clamps at zero. For example, two
                    // starts give 2, the first finish gives 1 and the notification stays, and the
                    // second gives 0, which saves the map and leaves the foreground.
                    activeDownloads++;
                    // The service enters the foreground before the downloader starts. Repeat calls
                    // reuse the same notification id, so there is only one notification however
                    // many downloads run.
                    startForeground(R.id.audio_download_notification, notification);

                    startService(i);
                    // Added only after the downloader has been started, so an early return above
                    // never leaves a pending entry behind.
                    addPending(fromUri);
                    return true;
                } // internet connected
            } // from uri is valid
        } // cache map is valid
        return false;
    }

    /**
     * Needs a map, a non-empty URI, a connection and the cached flag, and returns false otherwise.
     * A cached item returns true even when its path is empty, in which case nothing changes. An
     * existing file is deleted asynchronously. A missing file just has its flag and status reset,
     * with no broadcast.
     */
    public final boolean deleteCached(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectionState.isConnected()) {
                    if (cacheMap.isCached(fromUri)) {
                        String path = cacheMap.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback runs after the task finishes and reads the cacheMap
                                // field at that time. If the current file was switched in between,
                                // the update goes to the newly current map.
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onFinished(boolean isSucceeded) {
                                        if (isSucceeded) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                        else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                // This returns before the delete has happened. Callers learn the
                                // outcome from the DELETED or ERROR broadcast.
                                return true;
                            }
                            else {
                                // The file is already gone, so only the map is brought back in
                                // line. This path sends no broadcast.
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * In the code shown, cacheMap becomes null only in onDestroy. After that this returns
     * CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * "Available" means the current map has an entry for the URI. isCached instead checks the
     * cached flag.
     */
    public final boolean isAvailable(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns "" rather than null once cacheMap is gone.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * The builder is created once and reused. setContentText and setProgress change it for every
     * later build, so each notification carries the last values that were set. The ongoing flag
     * keeps the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Static and shared with every instance. It is filled by registerMap, and the merge path
     * removes entries directly.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * The number of downloads still holding the foreground notification. It is clamped to zero
     * whenever a decrement takes it to zero or below.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * URIs with a started or announced download. It is null rather than empty once the last entry
     * goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Set by every status change and by accepted loads, in milliseconds. It is compared with
     * lastSaveTime in hasChanged.
     */
    private long lastChangeTime;
    /**
     * The cache file with a save in progress, or "" when idle. It is compared with FILENAME in
     * saver broadcasts.
     */
    private String savingFileName;
    /**
     * The cache file with a non-merge load in progress, or "" when idle. Merge loads from
     * requestLoad do not set it.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver loads this file once the current save ends. startLoader
     * and a non-merge LOADED clear it.
     */
    private String nextFileName = "";
    private long lastSaveTime;
    /**
     * The name the current cacheMap belongs to. An empty value means nothing has been selected
     * yet, which setCurrentFile treats as the first selection.
     */
    private String currentFileName = "";

    /**
     * Receives each status change after the local broadcast has been sent, when it is not null.
     */
    private CacheSession.StatusListener statusListener;
    AudioCacheMap cacheMap;
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets or clears the cached flag, which isCached, download and deleteCached check.
     */
    public final void setFlag(String fromUri, boolean on) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, on);
        }
    }

    /**
     * Starts a loader in MERGE_AND_DELETE mode, which folds another cache file into the current
     * map. It is skipped when preferences mark the file as not found or when it is the current
     * file. Once the merge succeeds, the file is deleted and marked not found, so later calls for
     * the same name do nothing. For example, with "old" merged while current is "new", a second
     * requestLoad("old") reads notfound_old as true and returns.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean skipLoading = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    skipLoading = sharedPref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!skipLoading) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
                    intent.putExtra("com.telnono.free.muslimdailypro.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switching from a named file registers the outgoing map under its name and saves it, then
     * selects the new file without merging. On a first selection the new map absorbs the map in
     * use instead of replacing it. When cacheMap is null, the code goes straight to selectFile
     * with saveOldCache false. For example, going from "a" to "b" registers and saves "a"; if "b"
     * is not registered, an empty map is made and its loader started.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName) == true) {
                    // already selected
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(fileName, true);
                    return;
                }
                registerMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            selectFile(fileName, false);
        }
    }

    /**
     * current is true when the download was started while the same file was current. Otherwise a
     * result is applied only if the current map already has the URI. Results for other files are
     * also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            boolean counted = false;
            String cacheFilename = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFileName)) {
                current = true;
            }

            if ("com.telnono.free.muslimdailypro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads reported for URIs the current map does not know, started under
                    // another file, are ignored here.
                    if (current || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Records downloads that are known only through this broadcast too, so
                        // isPending and the counter bookkeeping see them.
                        addPending(fromUri);

                        Intent i = new Intent();
                        i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
                        i.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("com.telnono.free.muslimdailypro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The item is marked cached and DOWNLOADED before autoplay is sent, so a
                    // player started by the autoplay intent finds the item ready.
                    if (current || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // can't send the intent - ignored
                                }
                            }
                        }
                        // Downloads from other cache files hold a place in activeDownloads only
                        // while still pending.
                        if (current || isPending(fromUri)) {
                            counted = true;
                        }
                        // The URI is removed after counted has been decided, because that decision
                        // reads isPending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (counted == true) {
                            // Counted results release one foreground slot. At zero the changed map
                            // is saved and the notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the block above also handled the URI. The updater
                    // records the download in the file that started it.
                    if (!current) {
                        // non-current cache file: let the updater service record the download
                        String path = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && path != null && !path.isEmpty()) {
                            // Every downloader extra is copied first, including the autoplay flag
                            // and intent. The three extras written afterwards replace any copied
                            // values with the same keys.
                            Intent updaterIntent = new Intent("com.telnono.free.muslimdailypro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.telnono.free.muslimdailypro.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.telnono.free.muslimdailypro.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.telnono.free.muslimdailypro.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.telnono.free.muslimdailypro.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telnono.free.muslimdailypro.extra.TOTAL_BYTES", 0);

                        String fileName = "";
                        String path = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.TO_PATH");
                        if (path != null) {
                            fileName = path;
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = path.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                fileName = fileName.substring(lastSlash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        // The status is set for any known URI, but the counter and the pending set
                        // change only for current or pending downloads, the same rule as for
                        // DOWNLOADED.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is relayed with the track's URI as FILE.
                        // Otherwise broadcastError() sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        // The same release rule as for CANCELLED: remove the pending entry,
                        // subtract one, and save and leave the foreground at zero.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }        }
    }

    /**
     * Each result is accepted only when FILENAME matches savingFileName, so late results from an
     * earlier save are ignored. All three outcomes clear savingFileName and then start any queued
     * nextFileName load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // After this, hasChanged reports false until the next status change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.telnono.free.muslimdailypro.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);

                    savingFileName = "";

                    // load the next cache, if it is scheduled
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // load the next cache, if it is scheduled
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // load the next cache, if it is scheduled
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes. A merge load folds another file's map into the current one, and a
     * normal load adopts the map for the current file. Cancel, not-found and error results for
     * normal loads clear loadingFileName only when the name matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean loaded = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge that names the current file is ignored. A loaded map must be
                        // registered under fileName, or nothing happens and no LOADED is
                        // re-broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = broadcastListener;
                                    // map.merge(cacheMap) runs, then the loaded map becomes
                                    // current and is registered under currentFileName, so its data
                                    // now lives under the current name.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerMap(currentFileName, cacheMap);
                                }

                                // delete the file
                                final File mapFile = getFileStreamPath(fileName);
                                final String absolutePath = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onFinished(boolean isSucceeded) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // The flag is written at once, without waiting for the delete
                                // result, so requestLoad stops asking for this file immediately.
                                markNotFound(AudioCacheService.this, fileName); // it was deleted async, so update the "not found"
                                loaded = true;

                                // Removes the source name from the registry, because the map now
                                // lives under currentFileName.
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // not merge and delete
                        if (fileName.equals(currentFileName)) {

                            // If the user switched files before the load finished, this branch is
                            // skipped and the loaded map stays only in the registry.
                            selectFile(fileName, true);
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            loaded = true;
                        }
                    }

                    if (loaded) {
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // or loaded data. For example, a load at 5000 ms after a save at 4000 ms
                        // makes hasChanged true.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Merge loads never set loadingFileName, so a merge result must not clear
                        // a normal load's marker.
                        if (!mergeAndDelete) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                // In merge mode a missing file is remembered, so requestLoad will not ask for it
                // again. In normal mode an error is broadcast if the name matches the load in
                // progress.
                if (intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
                if (intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.MERGE_AND_DELETE", false)) {
                    // ignore - if the file was already deleted then we're fine
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished under a non-current cache file. A result
     * releases a foreground slot only if the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.PATH");

                    if (intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // can't send the intent - ignored
                            }
                        }
                    }

                    // isPending returning true guarantees pendingDownloads is non-null here.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A result that is not pending is still announced, so listeners learn the
                        // download is stored, but the counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results only release pending work. They send no broadcast of
                // their own.
                String key = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Field initializers such as mapListener run before this body, so the listener given to the
     * map is never null. The status listener is attached later in onCreate.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(mapListener);

    }

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts, with the URI and a message
     * naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean isSuccessful) {
            if (isSuccessful) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * is how status updates make hasChanged true. The broadcast carries the enum name as STATUS
     * and the URI as FILE.
     */
    private CacheSession.StatusListener broadcastListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.telnono.free.muslimdailypro.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.telnono.free.muslimdailypro.extra.STATUS", status.name());
            i.putExtra("com.telnono.free.muslimdailypro.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(i);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The counters and the pending set
     * change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(uri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    // cancel the queued or running download
                    Intent i = new Intent("com.telnono.free.muslimdailypro.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    i.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", uri);
                    i.putExtra("com.telnono.free.muslimdailypro.extra.TIMESTAMP", System.currentTimeMillis());
                    i.putExtra("com.telnono.free.muslimdailypro.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(i);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance, no lights, vibration or
        // badge, and hidden on the lock screen keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance with a fresh map, so status
        // listeners are never attached to the shared empty object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = broadcastListener;

        // Each receiver is created and registered only once, and its matching in-progress name is
        // reset along with it.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.telnono.free.muslimdailypro.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.telnono.free.muslimdailypro.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the map is released, so no late broadcast touches the
        // torn-down state.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap and currentFileName are still set, because startSaver registers
        // the map for the saver to read.
        saveIfChanged();

        // Maps stay in the static registry after the service is gone, so their listeners are
        // detached to stop callbacks into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only makes sure the service is running, and SET_ITEM does nothing here either.
        if ("com.telnono.free.muslimdailypro.AudioCache.action.START".equals(action)) {
            // nothing to do
        }
        else if ("com.telnono.free.muslimdailypro.AudioCache.action.SAVE_CACHE".equals(action)) {
            // save cached data
            String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
            // Without a FILENAME extra, the current file is used. If both are empty, startSaver
            // ignores the call.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean ifChanged = intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // confirmed save.
            if (!ifChanged || hasChanged()) {
                saveCache(fileName);
            }
        }
        else if ("com.telnono.free.muslimdailypro.AudioCache.action.LOAD_CACHE".equals(action)) {
            // load cached data
            String fileName = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FILENAME");
            // if no filename provided then use the current one
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(fileName);

        }
        else if ("com.telnono.free.muslimdailypro.AudioCache.action.SET_ITEM".equals(action)) {
            // nothing to do here
        }
        else if ("com.telnono.free.muslimdailypro.AudioCache.action.DOWNLOAD".equals(action)) {
            String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if ("com.telnono.free.muslimdailypro.AudioCache.action.DELETE".equals(action)) {
            String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are waiting.
        return START_NOT_STICKY;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance, which gives them the
        // public cache methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
