package com.telnono.free.muslimdailypro;

/**
 * The styleables of the app's image views, as aapt generates them from res/values/attrs_views.xml.
 */
public final class ViewResources {

    private ViewResources() {
    }

    public static final class Styleable {

        /** 0 drivenBy, 1 heightRatio, 2 targetView, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
