package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * The theme's accent colour, and a name for a colour.
 */
final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * The accent colour of the context's theme (colorAccent), or black when the theme has none.
     */
    static int resolve(Context context) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }

        return Color.BLACK;
    }

    /**
     * The name of the listed colour nearest to the given one, for example "Amber" for #FFB300.
     */
    static String getName(Context context, int color) {
        String[] names = context.getResources().getStringArray(R.array.color_names);
        TypedArray values = context.getResources().obtainTypedArray(R.array.color_values);
        String name = names[0];
        int nearest = Integer.MAX_VALUE;

        for (int i = 0; i < names.length; i++) {
            int listed = values.getColor(i, 0);
            int red = Color.red(listed) - Color.red(color);
            int green = Color.green(listed) - Color.green(color);
            int blue = Color.blue(listed) - Color.blue(color);
            int distance = red * red + green * green + blue * blue;

            if (distance < nearest) {
                nearest = distance;
                name = names[i];
            }
        }

        values.recycle();
        return name;
    }
}
