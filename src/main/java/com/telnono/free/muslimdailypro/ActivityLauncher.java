package com.telnono.free.muslimdailypro;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from another screen.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
