/*
 * Resolves theme attributes of a context into colours and style ids, and mixes a colour with a
 * style's secondary text colour. Each lookup obtains a one-attribute TypedArray and recycles it
 * before returning.
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme gives (0 when it gives none). */
    public static int getAttrColor(Context context, int attr) {
        // The array holds only the one requested attribute, so index 0 is its value.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            // recycle runs in finally, so the array is given back even if getColor throws.
            a.recycle();
        }
    }

    /** The resource id (a style) an attribute of the context's theme gives, 0 when absent. */
    public static int getThemeAttrId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context themed with a style on top of its own theme. */
    public static Context getThemeStyle(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The style's primary text colour. */
    public static int getThemeColor(Context style) {
        return getAttrColor(style, android.R.attr.textColorPrimary);
    }

    /** Half the style's secondary text colour and half the given colour, channel by channel. */
    public static int blendColors(Context style, int color) {
        int other = getAttrColor(style, android.R.attr.textColorSecondary);
        int blend = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Each pass takes one byte of both colours, alpha included, averages the two and puts
            // the result back in place. The sum is at most 510, so half of it never spills into
            // the next byte. Example: 0xFF000000 with 0xFFFFFFFF gives 0xFF7F7F7F.
            blend |= (((color >>> shift & 0xFF) + (other >>> shift & 0xFF)) / 2) << shift;
        }
        return blend;
    }
}
