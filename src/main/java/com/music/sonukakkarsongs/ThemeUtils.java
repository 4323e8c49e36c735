/*
 * Static helpers that turn theme attributes into colour ints and style ids, and derive further
 * colours from them. resolveColor does the attribute lookup, and getThemePrimaryColor applies it
 * to colorPrimary under a theme overlay. getContrastColor and getInactiveColor work on plain ARGB
 * ints, so their inputs can come from these lookups or from anywhere else.
 */
package com.music.sonukakkarsongs;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {

    /**
     * Luminance at which black and white give the same contrast ratio: (L + 0.05) / 0.05 equals
     * 1.05 / (L + 0.05).
     */
    private static final double EQUAL_CONTRAST_LUMINANCE = Math.sqrt(1.05 * 0.05) - 0.05;

    /**
     * How far the inactive colour moves from the active colour toward the primary colour.
     */
    private static final float INACTIVE_RATIO = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The colour that attr holds in the context's theme. A colour state list gives its default
     * colour. 0 (transparent) when the theme does not set attr.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute and resource references until a final value is reached.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // The attribute held a colour literal, so the ARGB value is in data.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        // Otherwise it points to a colour resource, possibly a colour state list;
        // ContextCompat.getColor returns that list's default colour.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * The style resource that attr names in the context's theme, or 0 when the theme does not set
     * it.
     */
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // After references are followed this is the id of the final resource; an attribute
            // holding an inline value gives 0 here.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the theme themeResId, applied over the context's theme (so an overlay
     * that does not set it gives the context's own).
     */
    static int getThemePrimaryColor(Context context, int themeResId) {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on color (its alpha is ignored).
     */
    static int getContrastColor(int color) {
        // The threshold works out to about 0.179. Pure red has luminance about 0.213, above it, so
        // it gets black; pure blue, about 0.072, gets white.
        double luminance = ColorUtils.calculateLuminance(color | 0xFF000000);
        return (luminance > EQUAL_CONTRAST_LUMINANCE) ? Color.BLACK : Color.WHITE;
    }

    /**
     * The active colour dimmed halfway toward the primary colour behind it.
     */
    static int getInactiveColor(int primaryColor, int activeColor) {
        // With a ratio of 0.5 each channel, alpha included, ends up halfway between the two
        // colours; white over a black primary gives a mid grey.
        return ColorUtils.blendARGB(activeColor, primaryColor, INACTIVE_RATIO);
    }
}
