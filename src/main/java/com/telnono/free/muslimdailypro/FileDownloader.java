/*
 * Downloads a URI to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * HttpFetcher.download with a ProgressReporter, which turns its callbacks into PROGRESS
 * broadcasts. A CANCEL intent is handled in onStartCommand on the main thread: it sets the
 * volatile cancelled flags on the service and on the current reporter. onHandleIntent then sends
 * CANCELLED instead of DOWNLOADED.
 */
package com.telnono.free.muslimdailypro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Defines a progress reporter for the downloading
    private final class ProgressReporter implements HttpFetcher.DownloadListener {

        /**
         * Volatile because onStartCommand or onDestroy set it on the main thread while the worker
         * thread reads it in onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;

        private String fromUri;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total but at least 2 MiB: a 100 MB file gives 5 MB, and a 10
            // MB file gives 0.5 MB, so 2097152 bytes are used; before setTotalBytes runs,
            // totalBytes is 0 and 2 MiB applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);

            // The cancel flag goes back to the fetcher as the return value, and no progress is
            // broadcast once it is set.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Set by a matching CANCEL or by onDestroy, and read after the transfer to choose CANCELLED
     * over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that a cancel reaches the transfer currently running.
     */
    volatile ProgressReporter progressListener;

    /**
     * fromUri and timestamp identify the current download; onStartCommand compares a cancel
     * request against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptedMimeTypes, Collection<String> forbiddenMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null)
            return null;

        File to = new File(toPath);

        // Determine path
        if (to.isDirectory()) {
            // When the target is a directory, the file name is guessed from the URI, e.g.
            // ".../files/doc.pdf" into directory d gives d/doc.pdf.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                to = new File(to, filename);
            }
        }

        // With overwrite off, an existing file is returned without any transfer, and
        // onHandleIntent reports it as DOWNLOADED unless a cancel was seen.
        if (!overwrite) {
            if (to.exists())
                return to;
        }

        // HTTP transfer
        // keep the Wi-Fi awake until the transfer is complete
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // the transfer ends.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            // announce that the download has started
            broadcastDownloading(fromUri, to.getAbsolutePath(), intent);
            // The reporter gets its own copy of the request intent for its PROGRESS broadcasts.
            progressListener = new ProgressReporter(fromUri, new Intent(intent));

            HttpFetcher.download(fromUri, to, acceptedMimeTypes, forbiddenMimeTypes, progressListener);

        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure sends ERROR with the exception message and returns null, so
            // onHandleIntent sends no DOWNLOADED.
            broadcastError(fromUri, e.getMessage(), intent);
            return null;

        } finally {
            // release the Wi-Fi lock again
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return to;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.CANCELLED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // All extras of the given intent are copied first, so the FROM_URI put next overrides
            // any FROM_URI it carried.
            downloadedIntent.putExtras(intent);
        }
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.DOWNLOADING");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.ERROR");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent);
        }
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.telnono.free.muslimdailypro.FileDownloader.broadcast.PROGRESS");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.PROGRESS_BYTES", progressBytes);
        downloadedIntent.putExtra("com.telnono.free.muslimdailypro.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before onStartCommand and
        // onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks the running transfer cancelled, so its reporter stops
        // sending progress.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.telnono.free.muslimdailypro.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.telnono.free.muslimdailypro.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.TO_PATH");
        String acceptedMimeTypes = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.ACCEPT_HEADER");
        Collection<String> forbiddenMimeTypes = intent.getStringArrayListExtra("com.telnono.free.muslimdailypro.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, and a missing timestamp reads as 0, which onStartCommand
        // treats as unknown.
        boolean overwrite = intent.getBooleanExtra("com.telnono.free.muslimdailypro.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptedMimeTypes, forbiddenMimeTypes, overwrite, intent);

        // Cancellation wins even if a file came back; a null file without a cancel means an error
        // was already broadcast or the input was incomplete.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.telnono.free.muslimdailypro.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.telnono.free.muslimdailypro.extra.TIMESTAMP", 0);

                boolean compareTimestamps;
                // If either timestamp is missing, the check passes; otherwise the cancel applies
                // only if it is not older than the download, e.g. a cancel stamped 1000 stops a
                // download stamped 900 but not one stamped 1100.
                if (timestamp == 0 || this.timestamp == 0)
                    compareTimestamps = true;
                else
                    compareTimestamps = (timestamp >= this.timestamp);

                // A cancel without FROM_URI cancels whatever is running; otherwise its URI must be
                // non-empty and equal the current download's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && compareTimestamps)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    // stopSelf ends the service, which also runs onDestroy and sets the same
                    // flags.
                    stopSelf();
                }
            }
        }

        // Every intent, including CANCEL, still goes to the IntentService queue, which is why
        // onHandleIntent skips CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }
}
