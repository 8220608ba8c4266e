package com.telnono.free.muslimdailypro;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app's screens call it where a banner would be loaded, and it
 * leaves the banner's place empty. No ad network is contacted.
 */
public final class AdBanner {

    private AdBanner() {
    }

    /**
     * Where the ad service would load a banner into the container, the stand-in hides it.
     */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Where the ad service would drop its loaded banner, the stand-in has none to drop.
     */
    public static void reset() {
    }
}
