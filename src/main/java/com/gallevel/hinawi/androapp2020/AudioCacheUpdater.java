package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records one finished download (KEY, PATH) in the cache file named AUDIO_CACHE_FILENAME, using
 * the map registered under that name or else the file itself, then broadcasts SAVED or ERROR
 * carrying all of the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Goes foreground at once, like AudioCacheSaver, under the same notification id.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.androapp2020.extra.KEY");
        String path = intent.getStringExtra("com.example.androapp2020.extra.PATH");
        String result = "ERROR";
        // Any other action, an empty file name or key, or a null path gives ERROR without touching
        // the file.
        if ("com.example.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) &&
                fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null)
        {
            try
            {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                // With no registered map, a separate map is loaded from the file so its other
                // entries survive the rewrite. A missing file starts it empty.
                if (cache == null)
                {
                    cache = new AudioCacheMap(null);
                    if (file.exists()) cache.readFrom(file);
                }
                cache.setDownloaded(key, true);
                cache.setLocalPath(key, path);
                // Set directly: setStatus would call the service's listener from this thread.
                cache.getCacheItem(key).state = CacheItem.Status.DOWNLOADED;
                // With a registered map, the whole live map is written, including changes other
                // threads made to it.
                cache.writeTo(file);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // replaceExtras copies every extra of the request, so receivers get KEY and PATH back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.androapp2020.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .replaceExtras(intent));
    }
}
