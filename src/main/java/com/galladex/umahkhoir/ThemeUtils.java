/*
 * Resolves theme attributes to resource ids and colours. Callers wrap a context in a toolbar theme
 * with getSwatch and pass that wrapper to the icon-colour methods, so those methods read the
 * toolbar's attributes rather than the base theme's.
 */
package com.galladex.umahkhoir;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes. A swatch is a toolbar theme laid over the context's
 * own, from which the toolbar's icon colours are read.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Reads one attribute through a styled-attributes array and gives 0 when the theme sets no
     * colour. The array is recycled before returning because a TypedArray must be recycled after
     * use.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static Context getSwatch(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The colour of the toolbar's text and icons.
     */
    public static int getIconColor(Context swatch) {
        return resolveColor(swatch, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of an icon that is off: the toolbar's hint colour, or the active colour at 40%
     * opacity where the theme gives none.
     */
    public static int getInactiveIconColor(Context swatch, int activeColor) {
        int color = resolveColor(swatch, android.R.attr.textColorHint);
        // A zero hint colour counts as unset. For example, an active 0xFF202020 keeps its RGB and
        // gets the new alpha, giving 0x66202020.
        return color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x66000000;
    }
}
