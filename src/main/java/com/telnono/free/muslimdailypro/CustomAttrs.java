package com.telnono.free.muslimdailypro;

/**
 * The styleables of the app's custom widgets, as aapt generates them from
 * res/values/attrs_views.xml.
 */
public final class CustomAttrs {

    private CustomAttrs() {
    }

    public static final class Styleable {

        /** 0 tintColor. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        /** 0 animationDuration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
