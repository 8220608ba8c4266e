package com.telnono.free.muslimdailypro;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String P = "com.telnono.free.muslimdailypro.";
    private static final int BIG = 3 * 1024 * 1024;

    private final byte[] body = new byte[BIG];
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private HttpServer server;
    private Application app;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(body, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                boolean html = path.endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, BIG);
                OutputStream out = exchange.getResponseBody();
                // "slow" sends the first 2 MiB (one progress report), then waits for the test.
                out.write(body, 0, 2 * 1024 * 1024);
                out.flush();
                if (path.startsWith("/slow")) {
                    try {
                        resume.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(body, 2 * 1024 * 1024, BIG - 2 * 1024 * 1024);
                out.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        resume.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until a broadcast with this action has arrived. */
    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if ((P + action).equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + received);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            n += (P + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** The next intent that started the given service; the ones before it are dropped. */
    private Intent started(Class<? extends Service> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    /** Runs a started service as the system does: create, then onStartCommand with its intent. */
    private <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        controllers.add(controller);
        return controller.startCommand(0, 1);
    }

    /** Waits until the IntentService's worker has handled all its intents, then delivers broadcasts. */
    private static void finish(ServiceController<? extends IntentService> controller) {
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService cacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private static Intent action(String action, String fromUri) {
        Intent intent = new Intent(P + action);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        return intent;
    }

    @Test
    public void fileDownloaderFetchesIntoFolderAndRefusesHtml() throws Exception {
        File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url("/track.mp3"));
        intent.putExtra(P + "extra.TO_PATH", folder.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        run(FileDownloader.class, intent);

        Intent downloaded = await("FileDownloader.broadcast.DOWNLOADED");
        File file = new File(folder, "track.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(1, count("FileDownloader.broadcast.DOWNLOADING"));
        // 5% of 3 MiB is below 2 MiB: one report per 2 MiB buffer.
        assertEquals(2, count("FileDownloader.broadcast.PROGRESS"));
        Intent progress = await("FileDownloader.broadcast.PROGRESS");
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(BIG, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        intent.putExtra(P + "extra.FROM_URI", url("/page.html"));
        run(FileDownloader.class, intent);
        Intent error = await("FileDownloader.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(folder, "page.html").exists());

        // requests without extras: a download is reported as an error, a cancel as cancelled
        received.clear();
        ServiceController<FileDownloader> bare = run(FileDownloader.class, new Intent(app, FileDownloader.class));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        bare.withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, 2);
        await("FileDownloader.broadcast.CANCELLED");
    }

    @Test
    public void cacheServiceDownloadsAutoplaysAndDeletes() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheService service = cacheService();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("AudioCache.action.DOWNLOAD", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);

        run(FileDownloader.class, started(FileDownloader.class));
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, item.fileName);
        boolean autoplayed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            autoplayed |= "test.AUTOPLAY".equals(sent.getAction());
        }
        assertTrue(autoplayed);
        // Asked again, the cached file is taken as it is: no downloader, no foreground.
        assertTrue(service.requestDownload(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(action("AudioCache.action.DELETE", uri), 0, 2);
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = cacheService();
        service.requestDownload(uri);
        String path = service.getPath(uri);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class, started(FileDownloader.class));
        await("FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);

        service.cancelDownload(uri);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        resume.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        // The transfer stops at its next progress report and leaves no file; the worker then
        // takes the cancel request too.
        finish(downloader);
        assertFalse(new File(path).exists());
        assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED") + count("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
    }

    @Test
    public void saveCacheThenLoadCacheRoundTrip() throws Exception {
        String uri = "http://127.0.0.1/saved.mp3";
        AudioCacheService first = cacheService();
        first.setCurrentFile("roundtrip.dat");
        first.setFlag(uri, true);
        first.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertEquals("roundtrip.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("roundtrip.dat").exists());

        // A new process: nothing registered, a new service.
        AudioCacheService.registerMap("roundtrip.dat", null);
        AudioCacheService second = cacheService();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        load.putExtra(P + "extra.FILENAME", "roundtrip.dat");
        second.onStartCommand(load, 0, 1);
        finish(run(AudioCacheLoader.class, started(AudioCacheLoader.class)));
        // Selecting the loaded file takes the loaded map; no second load is started.
        second.setCurrentFile("roundtrip.dat");
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheService service = cacheService();
        service.setCurrentFile("other.dat");
        service.requestDownload(uri);
        Intent download = started(FileDownloader.class);
        // The screen switches to another cache file while the download waits.
        service.setCurrentFile("current.dat");
        run(FileDownloader.class, download);
        await("FileDownloader.broadcast.DOWNLOADED");
        assertFalse(service.isAvailable(uri));

        Intent update = started(AudioCacheUpdater.class);
        assertEquals("other.dat", update.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        run(AudioCacheUpdater.class, update);
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("other.dat"));
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
    }
}
