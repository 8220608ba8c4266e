package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * What the device lets the app do.
 */
public final class DeviceCheck {

    private DeviceCheck() {
    }

    /**
     * True when the device does not let this user change the wallpaper, so the app offers no
     * "set as wallpaper".
     */
    public static boolean isRestricted() {
        Context context = AndromoApplication.getInstance();
        if (context == null || Build.VERSION.SDK_INT < 18)
            return false;
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }
}
