package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage checks for callers without a Context; they use the application's.
 */
public final class ConnectionState {

    private ConnectionState() {
    }

    public static boolean isConnected() {
        Context context = AndromoApplication.getInstance();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the storage that holds the cached files can be written.
     */
    public static boolean isAutoCacheAllowed() {
        Context context = AndromoApplication.getInstance();
        if (context == null) {
            return false;
        }
        File dir = context.getFilesDir();
        return dir != null && dir.canWrite();
    }
}
