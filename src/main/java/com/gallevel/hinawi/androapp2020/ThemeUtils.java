package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colors and styles from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The color the theme attribute holds, or 0. */
    public static int getColor(Context context, int attr)
    {
        // TypedArray must be recycled after use, so the value is read out first.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // An unset attribute gives 0, which is the same as transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id the theme attribute holds, or 0. */
    public static int getResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The text colors of a style: index 0 android:textColorPrimary, 1 android:textColor (ids in
     * ascending order, as obtainStyledAttributes wants).
     */
    public static TypedArray getStyle(Context context, int resId)
    {
        // The caller owns the returned TypedArray and must recycle it.
        return context.obtainStyledAttributes(resId, new int[] { android.R.attr.textColorPrimary, android.R.attr.textColor });
    }

    /** The style's text color, white if it has none. */
    public static int getTextColor(TypedArray style)
    {
        // Index 1 is android:textColor, following the order in getStyle.
        return style.getColor(1, Color.WHITE);
    }

    /** The style's primary text color, or the fallback. */
    public static int getPrimaryColor(TypedArray style, int fallback)
    {
        return style.getColor(0, fallback);
    }
}
