package com.gallevel.hinawi.androapp2020;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The app's label. The app has one label for all theme colors, so the index picks nothing.
     */
    public static String getAppName(Context context, int themeColorIndex)
    {
        // The label is read from the manifest through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Index of the theme's color set; the app ships one, index 0. */
    public static int getThemeColorIndex(Context context)
    {
        return 0;
    }
}
