/*
 * Static helpers that read resource ids and colours from Android themes. getInactiveColor takes
 * the result of getActiveColor and fades it, and resolveForeground builds the theme both can read
 * from.
 */
package com.teldeto.momolandbaam;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours and themes read from the current theme's attributes.
 */
public class ThemeUtils {

    // The resource an attribute of the context's theme points to, e.g. the toolbar theme; 0 when unset.
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource and
        // not another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The theme with the given style applied over the context's theme.
    public static Resources.Theme resolveForeground(Context context, int themeId) {
        // A new theme copied from the context's, so forcing the style over it leaves the context's
        // own theme unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    // The theme's primary text colour: the colour of active controls on its background.
    public static int getActiveColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0);
        // The TypedArray goes back to the pool and must not be read after recycle.
        a.recycle();
        return color;
    }

    // The active colour faded by the theme's disabled alpha.
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Uses 0.5 when the theme defines no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte changes. With alpha 0.5, 0xFF000000 gives round(255 * 0.5) = 128,
        // which yields 0x80000000.
        int faded = Math.round(((activeColor >>> 24) & 0xff) * alpha);
        return (faded << 24) | (activeColor & 0x00ffffff);
    }

    // The colour a colour attribute of the context's theme resolves to.
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // An attribute the theme doesn't set gives 0, which is transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
