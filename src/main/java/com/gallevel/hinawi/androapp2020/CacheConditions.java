package com.gallevel.hinawi.androapp2020;

import android.os.Environment;

/**
 * Whether the cache folder can be used and downloads may start.
 */
public class CacheConditions
{
    public static boolean isStorageAvailable()
    {
        // Read-only or unmounted storage counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed()
    {
        // This is always false until NetworkUtils.init has run.
        return NetworkUtils.isOnline();
    }
}
