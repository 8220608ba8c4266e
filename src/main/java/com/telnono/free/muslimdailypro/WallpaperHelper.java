package com.telnono.free.muslimdailypro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

/**
 * The routes to a new wallpaper besides setting it from the app.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * True when a photo can be exported to shared storage and streamed from there to the app that
     * sets it (ATTACH_DATA): external storage must be mounted and writable.
     */
    public static boolean isStreamSupported() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the system's wallpaper picker is there to turn to.
     */
    public static boolean canFallBack() {
        Context context = AndromoApplication.getInstance();
        return context != null
                && new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void fallBack(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), activity.getString(R.string.set_as_chooser_title)));
    }
}
