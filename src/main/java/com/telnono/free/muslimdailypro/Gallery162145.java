/*
 * Shows the photo assets of one gallery as a grid of square thumbnails, opens a detail screen when
 * one is tapped, and offers set-as-wallpaper and share from a long-press menu. GalleryAdapter
 * reads the thumbnail list, and each PhotoViewHolder forwards taps to onItemClick and builds the
 * context menu, whose item ids carry the adapter position. For wallpaper, onContextItemSelected
 * first secures the storage write permission, storing the position in selectedItemId across the
 * request. setAsWallpaper then copies the asset into the Pictures folder, finds or creates its
 * MediaStore row and offers an ATTACH_DATA chooser, falling back to WallpaperManager.setStream.
 * The wallpaperPending flag links that direct route to WallpaperChangeReceiver, which is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.telnono.free.muslimdailypro;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery162145 extends AndromoActivity implements ItemClickListener {
    /**
     * Static so that the static nested PhotoViewHolder can read it when deciding which menu
     * entries to add.
     */
    private static boolean shareEnabled = true;
    /**
     * Computed once, when the class is first initialised; while it is false the wallpaper menu
     * entry is never added and setAsWallpaper returns at once.
     */
    private static boolean wallpaperEnabled = !DeviceCheck.isRestricted();
    /**
     * One checker is shared by every instance of this activity; isParentReachable hands it this
     * activity and "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    GalleryAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Read by the rationale dialog's listener when it requests the permission;
     * onContextItemSelected sets it to 2 first, the only request code onRequestPermissionsResult
     * handles itself.
     */
    int pendingRequestCode;
    /**
     * -1 marks the scheme as not resolved yet; onCreate fills it in through ColorResolver.
     */
    int colorScheme;
    /**
     * Final and built in the constructor, so the same receiver object is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver;
    /**
     * Side length in pixels of each square grid cell, computed in onCreate from the display size.
     */
    private int itemSize;
    /**
     * 1 gives a grid with spacing decoration; 0 and any other value give a plain vertical list.
     */
    private int layoutMode;
    private int selectedIndex;
    /**
     * Adapter position of the photo waiting for the write permission, read again in
     * onRequestPermissionsResult.
     */
    private int selectedItemId;
    private int spanCount;
    /**
     * True from a direct WallpaperManager.setStream call until the next WALLPAPER_CHANGED
     * broadcast, so only wallpaper changes made here raise the success toast.
     */
    private boolean wallpaperPending;

    public Gallery162145() {
        this.colorScheme = -1;
        this.selectedIndex = -1;
        this.wallpaperPending = false;
        this.wallpaperReceiver = new WallpaperChangeReceiver();
        this.itemSize = 0;
        this.spanCount = 0;
        this.layoutMode = 1;
    }

    // Copies the photo asset into the public pictures folder and returns its file Uri.
    private Uri exportPhotoToStorage(int position, boolean forWallpaper) {
        // An empty entry in the photo array yields "", and no file is written.
        String assetPath = getPhotoAssetPath(position);
        File file = null;
        if (assetPath == "")
            return null;
        Uri uri = Uri.parse(assetPath);
        if (uri == null)
            return null;
        String name = uri.getLastPathSegment();
        // The extension keeps its dot: "sunset.png" gives ".png".
        String extension = name.substring(name.lastIndexOf("."));
        // A wallpaper export is renamed but keeps the source extension, so "sunset.png" becomes
        // "wallpaper.png", or "wallpaper1.png" when that name is taken; other exports keep their
        // own name.
        if (forWallpaper) {
            if (name != null && !"".equals(name)) {
                extension = name.substring(name.lastIndexOf("."));
                name = "wallpaper";
            } else {
                name = "wallpaper";
                extension = ".jpg";
            }
        } else if (name == null || "".equals(name)) {
            name = "image";
            extension = ".jpg";
        }
        File directory;
        // getExternalStoragePublicDirectory exists from API 8; older systems get the same
        // Pictures/Muslim Daily Pro folder built by hand from the storage root.
        if (Build.VERSION.SDK_INT >= 8)
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Muslim Daily Pro");
        else
            directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Muslim Daily Pro");
        // mkdirs also creates any missing parent folders.
        if (!directory.exists())
            directory.mkdirs();
        String path = directory.getAbsolutePath();
        if (path != null)
            path = uniqueFileName(path, name, extension);
        Uri fileUri;
        if (path != null) {
            // Parsing the string back into a Uri lets getPath strip the scheme and leave the plain
            // filesystem path for File.
            fileUri = Uri.parse(path);
            if (fileUri != null)
                file = new File(fileUri.getPath());
        } else {
            fileUri = null;
        }
        if (file != null) {
            try {
                // openFd and the copy can both throw IOException, which lands in the catch below.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                // Asks the media scanner to index the new file so it shows up in gallery apps. The
                // Uri is returned even when the copy throws; the partial file is deleted then, and
                // setAsWallpaper checks file.exists() before inserting a MediaStore row.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                return fileUri;
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return fileUri;
            }
        }
        return fileUri;
    }

    // Appends a counter to the name until no file with that name exists.
    private static String uniqueFileName(String directory, String name, String extension) {
        String fileName = name + extension;
        File file = new File(directory, fileName);
        // The counter starts at 1 and is put between name and extension: with "wallpaper.jpg" and
        // "wallpaper1.jpg" present the loop stops at "wallpaper2.jpg".
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = name + i + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8 KB chunks; an IOException is logged and rethrown so
     * that exportPhotoToStorage can delete the partial file and report the failure.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte buffer[] = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int count;
            // read returns -1 at the end of the asset; only the count bytes just read are written,
            // because the last chunk is usually shorter than the buffer.
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output flushes its remaining bytes to the file, so the copy is
            // complete only after this block runs.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Same chunked copy, but the caller opens both streams; they are closed in the finally block
     * even when the copy throws, and the exception still reaches the caller.
     */
    private static void copyAssetToStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte buffer[] = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        } finally {
            input.close();
            output.close();
        }
    }

    private String getPhotoAssetPath(int position) {
        // This array is indexed by the same position as the adapter's
        // Gallery162145_photo_index_files array, so the two arrays must list the photos in the
        // same order; a position past the end throws ArrayIndexOutOfBoundsException.
        String photoFiles[] = getResources().getStringArray(R.array.Gallery162145_photo_files);
        if (photoFiles[position] != "") return "Gallery162145/gallery_822588_732347_162145/" + photoFiles[position];
        else return "";
    }

    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled)
            return;
        // On systems below API 9, when WallpaperHelper.isStreamSupported() is false, the asset is
        // streamed straight into WallpaperManager with no file, MediaStore row or chooser.
        if (Build.VERSION.SDK_INT < 9 && !WallpaperHelper.isStreamSupported()) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                try {
                    // Set before setStream so that WallpaperChangeReceiver sees it when the change
                    // broadcast arrives; it is reset on failure so a later, unrelated change
                    // raises no success toast.
                    wallpaperPending = true;
                    InputStream input = getResources().getAssets().open(assetPath);
                    WallpaperManager.getInstance(this).setStream(input);
                    input.close();
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Otherwise the photo goes through a file and a MediaStore row so that another app can be
        // asked to apply it.
        if (wallpaperEnabled) {
            String assetPath = getPhotoAssetPath(position);
            if (assetPath != "") {
                // wallpaperEnabled is true on this path, so the exported file is named "wallpaper"
                // plus a counter when needed.
                Uri uri = exportPhotoToStorage(position, wallpaperEnabled);
                File file = new File(uri.getPath());
                String filePath = file.getAbsolutePath();
                // Looks for an existing MediaStore row whose _data column equals the exported file
                // path; a hit with _id 42 gives the content Uri EXTERNAL_CONTENT_URI followed by
                // "/42".
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                    "_id"
                }, "_data=? ", new String[] {
                    filePath
                }, null);
                Uri contentUri;
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (file.exists() && Build.VERSION.SDK_INT < 29) {
                    ContentValues values = new ContentValues();
                    values.put("_data", filePath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else if (file.exists()) {
                    // From Android 10 a row can't name its file (_data): the MediaStore makes the
                    // row's file in the same folder, and the photo is copied into it.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Muslim Daily Pro");
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try {
                        if (contentUri != null)
                            copyAssetToStream(getResources().getAssets().open(assetPath), getContentResolver().openOutputStream(contentUri));
                    } catch (IOException e) {
                        contentUri = null;
                    }
                } else {
                    contentUri = null;
                }
                // Closed only here, after every branch has finished with it.
                if (cursor != null)
                    cursor.close();
                if (contentUri != null) {
                    // ATTACH_DATA with an image type lists the apps that can use the picture, for
                    // example as wallpaper; the type is also passed in a "mimeType" extra.
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The receiving app may open the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK starts the chooser in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException notFound) {
                        // When no app handles the chooser, WallpaperHelper.canFallBack decides
                        // whether WallpaperHelper.fallBack takes over; otherwise the asset is
                        // streamed into WallpaperManager as on the old-API path.
                        if (WallpaperHelper.canFallBack()) {
                            WallpaperHelper.fallBack(this);
                            return;
                        }
                        try {
                            if (assetPath != "") {
                                try {
                                    wallpaperPending = true;
                                    InputStream input = getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(input);
                                    input.close();
                                    getActivityTitleForAnalytics();
                                } catch (IOException e) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        try {
            Class contentClass = Class.forName("com.telnono.free.muslimdailypro.Gallery162145_Content");
            Intent intent = new Intent(this, contentClass);
            // An existing Gallery162145_Content instance above this one is reused rather than
            // stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from the "index_position" extra.
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
            return;
        }
        catch (ClassNotFoundException e) {
            return;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery162145_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // The item id carries the adapter position (see onCreateContextMenu). NO_POSITION goes to
        // the superclass.
        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        // Group ids match those added in PhotoViewHolder.onCreateContextMenu: 1 sets the
        // wallpaper, 3 shares, and 2 is accepted and does nothing.
        switch (item.getGroupId()) {
        case 1:
            if (wallpaperEnabled) {
                // Both fields are stored before asking, because the rationale dialog reads
                // pendingRequestCode and onRequestPermissionsResult reads selectedItemId once the
                // user answers.
                pendingRequestCode = 2;
                selectedItemId = position;
                // Wallpaper export writes to shared storage, so the write permission is needed
                // first.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    // When the system reports that a rationale should be shown, the user sees an
                    // explanation dialog first; cancel leaves the permission unrequested and the
                    // photo untouched.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        String message = getString(R.string.file_save_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button requests the permission
                                if (which != DialogInterface.BUTTON_POSITIVE)
                                    return;
                                ActivityCompat.requestPermissions(Gallery162145.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                        return true;
                    }
                    // No rationale needed: the permission is requested at once with code 2, and
                    // the wallpaper is set later in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, 2);
                    return true;
                }
                // The permission is already held, so the wallpaper is set straight away.
                setAsWallpaper(selectedItemId);
            }
            break;

        case 2:
            break;

        case 3:
            if (shareEnabled) {
                Intent chooser;
                if (shareEnabled) {
                    Intent intent = new Intent("android.intent.action.SEND");
                    // The image/jpeg type is set regardless of the asset's own extension.
                    intent.setType("image/jpeg");
                    String assetPath = getPhotoAssetPath(position);
                    if (assetPath != "") {
                        // The stream Uri is the app's FileAssetProvider authority followed by the
                        // asset path, so the receiving app reads the asset without any copy to
                        // storage; an empty array entry leaves no chooser to start.
                        intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.telnono.free.muslimdailypro.provider.FileAssetProvider/" + assetPath));
                        chooser = Intent.createChooser(intent, getString(R.string.share_using));
                    } else {
                        chooser = null;
                    }
                } else {
                    chooser = null;
                }
                if (chooser != null) {
                    startActivity(chooser);
                    return true;
                }
            }
            // Reaching break, whether or not a chooser was started, still reports the item as
            // handled.
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered before any wallpaper can be set from this screen, so the broadcast is not
        // missed.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, filter);
        if (colorScheme == -1)
            colorScheme = ColorResolver.resolve(this);
        setToolbarTitle(R.string.Gallery162145_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // On a 1080x1920 display: min(360, 640) = 360 px and 1080 / 360 = 3 columns, with no
            // remainder, so the cells stay 360 px. On 1920x1080: 1920 / 360 = 5.33, truncated to 5
            // and rounded up to 6, and cells shrink to 1920 / 6 = 320 px to fill the width.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            if ((double)spanCount < (double)display.getWidth() / (double)itemSize)
                spanCount++;
            itemSize = display.getWidth() / spanCount;
            // Fixed size is declared because the item count comes from a resource array that does
            // not change while the screen is shown.
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
            default:
                layoutManager = new LinearLayoutManager(this);
                break;

            case 0:
                layoutManager = new LinearLayoutManager(this);
                break;

            case 1:
                layoutManager = new GridLayoutManager(this, spanCount);
                break;
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new GalleryAdapter(this, itemSize, this);
            if (layoutMode == 1)
                recyclerView.addItemDecoration(new SpacingDecoration(this, 4F));
            recyclerView.setAdapter(adapter);
        }
        // The banner goes into the contentAdLayout view; onDelayedAdLoad repeats the same call.
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; a receiver still registered when the activity
        // is destroyed is leaked.
        unregisterReceiver(wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // Only request code 2 is handled here; any other code goes to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The grant array is empty when the request was cancelled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsWallpaper(selectedItemId);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * A non-static inner class, so it can read and clear the activity's wallpaperPending flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
            // Shows the success toast once per pending set and then clears the flag, so wallpaper
            // changes made by other apps raise no toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

        private WallpaperChangeReceiver() {
        }

    }

    /**
     * Static nested adapter; its item count is the length of the Gallery162145_photo_index_files
     * array, read once in the constructor.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {

        public final int getItemCount() {
            return photoFiles.length;
        }

        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder)holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                String assetPath = "Gallery162145/gallery_822588_732347_162145/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, assetPath);
                // The tag records the path this view should show; when loadImage hands back a
                // drawable it is shown at once and the tag cleared, and when it returns null the
                // tag stays and the task built with the same view and path has been passed to the
                // loader.
                photoHolder.thumbnail.setTag(assetPath);
                BitmapDrawable drawable = imageLoader.loadImage(assetPath, task);
                if (drawable != null) {
                    photoHolder.thumbnail.setImageDrawable(drawable);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, as RecyclerView adds the view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, itemSize, itemClickListener);
        }

        private ImageLoader imageLoader;
        private final LayoutInflater inflater;
        private ItemClickListener itemClickListener;
        private int itemSize;
        int photoArrayId;
        String photoFiles[];
        Resources resources;

        public GalleryAdapter(Context context, int size, ItemClickListener listener) {
            imageLoader = null;
            photoArrayId = R.array.Gallery162145_photo_index_files;
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayId);
            itemSize = size;
            itemClickListener = listener;
        }

        /**
         * Static, so it reaches the activity only through the ItemClickListener given to it and
         * through the static enable flags.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            public final void onClick(View view) {
                if (clickListener != null) {
                    // Can be NO_POSITION if the holder is no longer bound. It is passed on
                    // unchanged.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position travels as the menu item id, and onContextItemSelected recovers it
                // from there; group 1 is wallpaper and group 3 is share.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }

            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View view, int size, ItemClickListener listener) {
                super(view);
                clickListener = listener;
                view.setOnClickListener(this);
                // With both actions off no context-menu listener is attached, so a long press
                // shows no menu.
                if (wallpaperEnabled || shareEnabled)
                    view.setOnCreateContextMenuListener(this);
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            }
        }
    }

}
