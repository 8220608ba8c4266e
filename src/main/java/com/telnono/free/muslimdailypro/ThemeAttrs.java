package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads values of the current theme, and the text colours of a style such as the toolbar theme.
 */
final class ThemeAttrs {

    /**
     * The attributes read from a style, in ascending id order as obtainStyledAttributes needs.
     */
    private static final int[] STYLE_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeAttrs() {
    }

    /**
     * The text colours read from a style. A colour the style does not set is null.
     */
    static final class StyleColors {
        final Integer primary;
        final Integer secondary;

        StyleColors(Integer primary, Integer secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    /**
     * The colour a theme attribute such as colorPrimary resolves to, 0 when the theme has none.
     */
    static int getColor(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrRes });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The style a theme attribute refers to, 0 when the theme sets none.
     */
    static int getStyleResource(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrRes });
        int resource = values.getResourceId(0, 0);
        values.recycle();
        return resource;
    }

    static StyleColors obtainStyle(Context context, int styleRes) {
        TypedArray values = context.obtainStyledAttributes(styleRes, STYLE_COLORS);
        StyleColors colors = new StyleColors(values.hasValue(0) ? values.getColor(0, 0) : null,
                values.hasValue(1) ? values.getColor(1, 0) : null);
        values.recycle();
        return colors;
    }

    /**
     * The style's primary text colour, white when it sets none.
     */
    static int getPrimaryColor(StyleColors colors) {
        return colors.primary != null ? colors.primary : Color.WHITE;
    }

    /**
     * The style's secondary text colour, the subdued one, or the fallback when it sets none.
     */
    static int getSecondaryColor(StyleColors colors, int fallback) {
        return colors.secondary != null ? colors.secondary : fallback;
    }
}
