package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks; the cache service hands on the application context when it starts.
 */
public class NetworkUtils
{
    private static Context appContext;

    static void init(Context context)
    {
        // Keeping the application context avoids holding on to a service or activity after it
        // ends.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false before init.
     */
    public static boolean isOnline()
    {
        if (appContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // With no active network, info is null, which counts as offline.
        return info != null && info.isConnected();
    }
}
