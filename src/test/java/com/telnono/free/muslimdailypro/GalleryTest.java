/*
 * Tests the gallery screen under Robolectric: the thumbnail grid, the image loader's handoff of
 * decoded bitmaps, tapping into the full-size view, sharing through the asset content provider,
 * and the set-as-wallpaper flow with its permission step and fallback. Each screen test builds the
 * activity through openGallery, which runs setup and then idles the main looper so queued image
 * results land. After that, cell reaches a bound row of the RecyclerView and contextItem builds
 * that row's long-press menu. The @Before hook makes background image tasks run on the calling
 * thread. The last tests check the detaching grid, the tintable icon and the sliding panel on
 * their own.
 */
package com.telnono.free.muslimdailypro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Authority the share URIs are built under; the share test compares the whole URI string, so
     * this must match the authority the app uses and the one the provider is registered with
     * below.
     */
    private static final String AUTHORITY = "com.telnono.free.muslimdailypro.provider.FileAssetProvider";
    /**
     * Asset folder of the photos; joined to a file name it is both the asset path and the path
     * part of a provider URI, e.g. PHOTOS + "photo_2_square.jpg".
     */
    private static final String PHOTOS = "Gallery162145/gallery_822588_732347_162145/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void loadImagesInPlace() {
        // The image tasks decode on the calling thread; their results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Running the command inline means the background half of each task finishes
                // before execute returns, so settle only has to drain the looper.
                command.run();
            }
        });
    }

    /**
     * Advances the paused main looper by one second of fake time, running posted results and any
     * delayed messages due within it; tests call it after each step that posts image or broadcast
     * results.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Gallery162145 openGallery() {
        // setup drives create, start, resume and visible, so the RecyclerView has laid out its
        // first cells before settle delivers their thumbnails.
        Gallery162145 activity = Robolectric.buildActivity(Gallery162145.class).setup().get();
        settle();
        return activity;
    }

    private static View cell(Gallery162145 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Yields no holder for a position that is not bound, so this only works for cells on
        // screen; the tests use positions 0 to 3 of the four-cell grid.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long press on a cell: its context menu's item of the given group. */
    private static MenuItem contextItem(Gallery162145 activity, int position, int group) {
        // createContextMenu lets the view and the listener registered on it fill this menu, so the
        // items match what a real long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        cell(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are picked by group id, not item id: the tests use group 1 for the wallpaper
            // entry and group 3 for share.
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        throw new AssertionError("no item of group " + group);
    }

    /**
     * Reads the stream to its end in 4 KB chunks and closes it; used to compare asset bytes with
     * provider, file and MediaStore output byte for byte.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void galleryShowsEveryThumbnailInAGrid() {
        Gallery162145 activity = openGallery();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Four children means all four photos are laid out at once, so every position below has a
        // bound cell.
        assertEquals(4, recycler.getChildCount());
        for (int i = 0; i < 4; i++) {
            ImageView thumbnail = (ImageView) cell(activity, i).findViewById(R.id.thumbnail);
            // The 160 px thumbnails, not the 640 px photos; the view no longer waits for one.
            assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void loadedImageGoesOnlyToTheViewStillWaitingForIt() {
        Gallery162145 activity = openGallery();
        ImageView view = new ImageView(activity);
        // The tag names a different photo, as for a cell recycled to show another item, so the
        // triangle's result must not be drawn into this view.
        view.setTag(PHOTOS + "photo_4_diamond.jpg");
        ImageLoader loader = ImageLoader.getInstance(activity);
        // A null return means the image was not yet cached and the task was started instead.
        assertNull(loader.loadImage(PHOTOS + "photo_3_triangle.jpg", new ImageLoadTask(view, PHOTOS + "photo_3_triangle.jpg")));
        settle();
        // The result was delivered, but the tag mismatch kept it out of the view.
        assertNull(view.getDrawable());
        // Once loaded, the image is handed back at once.
        assertNotNull(loader.loadImage(PHOTOS + "photo_3_triangle.jpg", new ImageLoadTask(view, PHOTOS + "photo_3_triangle.jpg")));
    }

    @Test
    public void tapOpensThePhotoFullSizeAtItsAspectRatio() {
        Gallery162145 activity = openGallery();
        // Position 2 is the third cell; the intent carries that index under "index_position" for
        // the detail screen to pick its photo.
        cell(activity, 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery162145_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("index_position", -1));

        // The detail activity is built from the same intent, so it reads the index the gallery put
        // in.
        Gallery162145_Content content = Robolectric.buildActivity(Gallery162145_Content.class, intent).setup().get();
        settle();
        AspectRatioImageView photo = (AspectRatioImageView) content.findViewById(R.id.photo);
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // Fitted into its frame's width with the photo's 4:3.
        assertEquals(content.findViewById(R.id.photo_frame).getWidth(), photo.getWidth());
        // Integer arithmetic: a width of 480 gives 480 * 3 / 4 = 360.
        assertEquals(photo.getWidth() * 3 / 4, photo.getHeight());
    }

    @Test
    public void shareStreamsThePhotoThroughTheProvider() throws IOException {
        Gallery162145 activity = openGallery();
        // Group 3 on cell 1 is the share entry; true shows the activity handled the item.
        assertTrue(activity.onContextItemSelected(contextItem(activity, 1, 3)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser wrapping the real ACTION_SEND under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Cell 1 maps to photo_2_square.jpg, and the URI path is the asset path itself.
        assertEquals("content://" + AUTHORITY + "/" + PHOTOS + "photo_2_square.jpg", uri.toString());

        // Registers the app's provider under the authority so the resolver calls below reach it.
        Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
        ContentResolver resolver = activity.getContentResolver();
        byte[] photo = read(activity.getAssets().open(PHOTOS + "photo_2_square.jpg"));
        assertEquals("image/jpeg", resolver.getType(uri));
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("photo_2_square.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        // SIZE must equal the asset's byte count read directly from the assets.
        assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        assertArrayEquals(photo, read(resolver.openInputStream(uri)));

        Uri missing = Uri.parse("content://" + AUTHORITY + "/" + PHOTOS + "none.jpg");
        cursor = resolver.query(missing, null, null, null, null);
        // For a missing asset the query still returns a cursor, but one without the SIZE column.
        assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open " + missing, e.getMessage());
        }
    }

    @Test
    public void setAsWallpaperAsksForStorageThenOffersTheExportedPhoto() throws IOException {
        Gallery162145 activity = openGallery();
        // Group 1 on cell 0 is set-as-wallpaper; without WRITE granted it only requests the
        // permission, with request code 2.
        assertTrue(activity.onContextItemSelected(contextItem(activity, 0, 1)));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        // Only the permission step so far: no photo is offered yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // Replaying the result with 0 (PERMISSION_GRANTED) resumes the flow: the asset is copied
        // to the public Pictures folder and a chooser is started.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
        byte[] photo = read(activity.getAssets().open(PHOTOS + "photo_1_circle.jpg"));
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Muslim Daily Pro/wallpaper.jpg");
        assertArrayEquals(photo, read(new FileInputStream(exported)));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The read grant lets the receiving app open the MediaStore URI in the data field.
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The MediaStore entry it offers holds the photo.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(photo, read(activity.getContentResolver().openInputStream(attach.getData())));

        // A photo that the MediaStore already holds is offered under its row, and the lookup's
        // cursor is closed.
        final MatrixCursor row = new MatrixCursor(new String[] {"_id"});
        // Id 7 is the row the lookup finds, so the offered URI must end in /7.
        row.addRow(new Object[] {7});
        // Replaces the MediaStore provider: every query answers with this one row, and the other
        // operations do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return row;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        assertTrue(activity.onContextItemSelected(contextItem(activity, 0, 1)));
        attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7", attach.getData().toString());
        // The activity must close the lookup cursor once it has read the id.
        assertTrue(row.isClosed());
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class that SDK 35 lacks, so this
     * one takes its place: it keeps the stream it is given.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static, so the test can read what the last setStream call received without reaching the
         * shadow instance.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            wallpaper = read(data);
            // Returns 1 as the wallpaper id to the caller.
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void withNoAppForAttachDataTheWallpaperIsSetDirectly() throws IOException {
        Gallery162145 activity = openGallery();
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent, which sends the screen down its direct WallpaperManager path.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(activity.onContextItemSelected(contextItem(activity, 3, 1)));
        assertArrayEquals(read(activity.getAssets().open(PHOTOS + "photo_4_diamond.jpg")), WallpaperShadow.wallpaper);

        // The success toast appears only after the wallpaper-changed broadcast reaches the
        // activity and the looper is drained.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        settle();
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridLetsGoOfItsAdapterWhenDetached() {
        Gallery162145 activity = openGallery();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void tintFollowsTheViewState() {
        Context context = RuntimeEnvironment.getApplication();
        // The tintColor attribute alone, red here, must give a SRC_IN colour filter from the
        // constructor.
        TintableImageView icon = new TintableImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff0000").build());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        // A state list picks the first set that matches: activated gives green, and the empty set
        // matches any state, so an idle icon is grey.
        icon.setTint(new ColorStateList(new int[][] {{android.R.attr.state_activated}, {}}, new int[] {Color.GREEN, Color.GRAY}), PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        // Activating changes the drawable state, and the filter must follow it to green.
        icon.setActivated(true);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void panelSlidesInPinnedToTheBottomAndHides() {
        Context context = RuntimeEnvironment.getApplication();
        RelativeLayout parent = new RelativeLayout(context);
        // The animationDuration attribute of 120 becomes the slide animation's duration.
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "120").build());
        parent.addView(panel);
        // Showing the panel pins it to the parent's bottom through its RelativeLayout params and
        // starts an animation.
        panel.setExpandedAnimated(true, true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // RelativeLayout stores a set rule as TRUE in the rules array at the verb's index.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(120, panel.getAnimation().getDuration());
        // Hiding must leave the panel GONE, so it takes no layout space.
        panel.setExpandedAnimated(false, false);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
