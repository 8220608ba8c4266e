/*
 * Serves files packed in the app's assets to other apps through the content provider interface,
 * taking the URI path without its leading slash as the asset name. openAssetFile and
 * openTypedAssetFile both open that asset through the AssetManager stored by onCreate, so onCreate
 * must run before any lookup. query opens the same asset only to learn its size and returns a
 * one-row cursor describing it. The write methods change nothing, and getType reports image/jpeg
 * for every URI.
 */
package com.telnono.free.muslimdailypro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Builds the localized error text that includes the URI; both open methods use it when an
     * asset cannot be opened.
     */
    private static String unableToOpenMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Set once in onCreate; every open and query call reads it.
     */
    private AssetManager assetManager;

    public FileAssetProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // obtain the AssetManager here
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Dropping the first character maps the URI path to an asset name, e.g. path
        // "/images/a.jpg" becomes asset "images/a.jpg" relative to the assets root.
        String fileLocation = uri.getPath().substring(1);

        if (fileLocation == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }

        AssetFileDescriptor assetFileDescriptor;
        try {
            // Any IOException from openFd, such as for a missing asset, is rethrown as
            // FileNotFoundException, the only checked exception this method declares.
            assetFileDescriptor = assetManager.openFd(fileLocation);
        } catch (IOException e) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }

        return assetFileDescriptor;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        // The MIME filter and options are not used; the lookup is the same as in openAssetFile.
        String fileLocation = uri.getPath().substring(1);

        if (fileLocation == null) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }

        AssetFileDescriptor assetFileDescriptor;
        try {
            assetFileDescriptor = assetManager.openFd(fileLocation);
        } catch (IOException e) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }

        return assetFileDescriptor;
    }

    // Implement query
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String fileLocation = uri.getPath().substring(1);

        // Size stays 0 when the asset cannot be opened, and that 0 selects the row layout without
        // a SIZE column.
        long size = 0;

        if (fileLocation != null) {
            try {
                AssetFileDescriptor fileDescriptor = assetManager.openFd(fileLocation);
                if (fileDescriptor != null) {
                    size = fileDescriptor.getLength();
                    try {
                        // The descriptor is opened only to read its length, so it is closed at
                        // once; a failed close is ignored because the length is already known.
                        fileDescriptor.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e) {
            }
        }

        String[] structure;
        // e.g. a 12345-byte asset yields four columns with SIZE 12345, while a missing or empty
        // asset yields three columns and no SIZE.
        if (size == 0)    // file not found
            structure = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        else
            structure = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        MatrixCursor cursor = new MatrixCursor(structure);

        Object[] data;
        if (size == 0)    // file not found
            data = new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()};
        else
            data = new Object[]{uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment()};

        cursor.addRow(data);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
