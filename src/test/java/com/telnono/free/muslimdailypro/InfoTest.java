/*
 * Tests the audio screens' context and menu actions: track info for an asset, a URL and a live
 * stream, setting a tone as ringtone, and sharing. Before each test AppHost binds services and
 * background tasks run inline. A test triggers an action, idles the main looper once, then reads
 * the resulting dialog, toast, intent or broadcast. Robolectric's metadata retriever returns only
 * what a test registers for a data source, and a local HttpServer plays the stream server. Menu
 * items are RoboMenuItems carrying just a group and an item id, which is what the screens dispatch
 * on.
 */
package com.telnono.free.muslimdailypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Application context shared by the tests for assets, system services and the content
     * resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started only by the live stream test; stopServer stops it with no delay so its port is
     * released after each test.
     */
    private HttpServer server;

    @Before
    public void runReadsAtOnce() {
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        // the screens' background reads run on the test thread; their results still go through
        // the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The item id carries the list position and the group carries the action, e.g. group 6 with
     * position 1 asks for track info of the second row.
     */
    private static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a hidden row, so tests check that a row is absent with assertNull
        // rather than reading its text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog infoDialog() {
        // Valid only after the looper was idled; requiring title_text tells the info dialog apart
        // from the progress dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    // Track info of an asset: the tags read from the APK's asset; the rows without a value are hidden.
    @Test
    public void trackInfoOfAnAsset() throws IOException {
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        // an asset is a slice of the APK: tell the stand-in decoder its tags by its offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "apk@" + offset;
            }
        });
        AssetFileDescriptor file = context.getAssets().openFd("Audio363869/noon_tone.wav");
        // Built from the same descriptor, offset and length the screen will use when it opens this
        // asset.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        activity.onContextItemSelected(contextItem(6, 1));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = infoDialog();
        assertEquals("Noon tone", text(dialog, R.id.title_text));
        assertEquals("Muezzin", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // No album was registered, so its value row is hidden along with its heading.
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A one-second tone at 523 Hz", text(dialog, R.id.description_text));

        // a file the decoder can't read removes the progress dialog with a toast
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        activity.onContextItemSelected(contextItem(6, 1));
        // Dialog id 3 is the progress dialog; it is up before the looper runs the read's result.
        assertNotNull(shadowOf(activity).getDialogById(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failure path must remove it again, not just toast.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    // Track info of a URL (Audio365866). The shipped lists hold only assets, so the test does what the
    // track info entry does for a row: it sets the pending item and shows the progress dialog.
    @Test
    public void trackInfoOfAUrl() {
        Audio365866 activity = Robolectric.buildActivity(Audio365866.class).setup().get();
        String url = "http://127.0.0.1:9/adhan.mp3";
        // Robolectric's retriever decodes nothing and fetches nothing: it gives what the test tells it
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Adhan");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");

        // Sets the field directly, as the menu entry would, then shows progress dialog 3, which
        // starts the read.
        activity.pendingTrackInfoItem = new AudioItem("Remote adhan", "", url, TrackType.FILE);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = infoDialog();
        assertEquals("Adhan", text(dialog, R.id.title_text));
        assertEquals("Calls", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.description_text));
    }

    // Track info of a live stream, entered as in the URL test: the stream server's /7.html status line;
    // a server without one is remembered and not asked again.
    @Test
    public void trackInfoOfALiveStream() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array so the anonymous handlers can bump a counter shared with the test.
        final int[] requests = new int[1];
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests[0]++;
                // Only /7.html gets the comma-separated status line; any other path gets a body
                // without one.
                boolean status = "/7.html".equals(exchange.getRequestURI().getPath());
                byte[] body = (status ? "<html><body>12,1,40,500,9,128,Qari, Surah Yasin</body></html>"
                        : "not a status page").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();

        // The stream URL points at the local server, whose /7.html page the screen reads for the
        // status.
        activity.pendingTrackItem = new AudioItem("Mosque radio", "", base + "/;stream.mp3", TrackType.STREAM);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        // From "12,1,40,500,9,128,Qari, Surah Yasin": listeners 12, peak 40, maximum 500, unique
        // 9, bitrate 128, and the rest joined under the item's name after a blank line.
        assertEquals("Mosque radio" + nl + nl + "Qari, Surah Yasin", text(dialog, R.id.title_text));
        assertEquals("The stream is online." + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 500" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        // Robolectric prepares a managed dialog only when it makes it, Android each time it shows
        activity.removeDialog(2);

        server.removeContext("/");
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests[0]++;
                // Every request now gets 404 with no body, so no status line can be found.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        AudioItem silent = new AudioItem("Silent radio", "", base + "/silent", TrackType.STREAM);
        // Two rounds with the same item: each time the dialog shows just the name and hides the
        // status row.
        for (int i = 0; i < 2; i++) {
            activity.pendingTrackItem = silent;
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Silent radio", text(infoDialog(), R.id.title_text));
            assertNull(text(infoDialog(), R.id.shoutcast_text));
        }
        // Two requests in all across both rounds, and the failed stream URL is kept in lastBadUrl.
        assertEquals(2, requests[0]);
        assertEquals(base + "/silent", activity.lastBadUrl);
    }

    // Set as ringtone: write-settings step (request 50), storage permission, then SetRingtoneService copies
    // the asset out, registers it as a ringtone, makes it the default and broadcasts RINGTONE_SET.
    @Test
    public void setAsRingtone() throws Exception {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings op is errored, so the screen must first send the user to the settings
        // page before anything is written.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();

        activity.onContextItemSelected(contextItem(1, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // The op is now allowed and RESULT_OK is delivered for request 50, so the flow continues
        // to the service.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        final String[] told = new String[1];
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcast, so the receiver only hears what the app sends through
        // LocalBroadcastManager; it records the last action, success or ERROR.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = intent.getAction();
            }
        }, filter);
        // Runs the service the screen started on this thread, so its broadcast has arrived when
        // this returns.
        AppHost.runStartedServices(RuntimeEnvironment.getApplication());

        assertEquals(SetRingtoneService.RINGTONE_SET, told[0]);
        // Robolectric's stand-in MediaStore keeps what was written: the default ringtone is the asset
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(read(context.getAssets().open("Audio363869/morning_tone.wav")),
                read(context.getContentResolver().openInputStream(ringtone)));
        // The first insert is the ringtone row the service wrote for the copied asset.
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // RELATIVE_PATH places the file under the shared Ringtones folder.
        assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("morning_tone.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    // Share: a track's share entry and the options menu's share send text; with no track the
    // text names the accent colour.
    @Test
    public void shareATrackAndWhatIsPlaying() {
        Audio363869 activity = Robolectric.buildActivity(Audio363869.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        // Group 4 at position 2 is the share entry of the third row.
        activity.onContextItemSelected(contextItem(4, 2));
        Intent share = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Evening tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // nothing playing nor selected: the accent colour (#FFB300) by its nearest name
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Amber", screen.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Selecting the second row makes the menu's share name that track instead of the colour.
        activity.onItemClick(1);
        screen.clickMenuItem(R.id.share);
        assertEquals("Listening to Noon tone", screen.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it, so asset bytes can be compared
     * with what the MediaStore returns.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
