package com.gallevel.hinawi.androapp2020;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next; each test starts without the app's
 * static state (the broadcast manager with earlier tests' receivers, cache registry, service).
 * It is cleared in the constructor, before the test's own fields create services.
 */
abstract class CleanSandbox
{
    CleanSandbox()
    {
        // Nulling the singleton makes the next getInstance build a new manager, so receivers
        // registered by earlier tests no longer get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        // The playlist managers' static playlists are reset through their own setters.
        Audio590965_PlaylistManager.setSharedPlaylist(null);
        Audio591500_PlaylistManager.setLoadedPlaylist(null);
    }
}
