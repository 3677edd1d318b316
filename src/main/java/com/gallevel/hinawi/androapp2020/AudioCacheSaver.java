package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, then broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Shared with AudioCacheUpdater, so both services show the same notification.
     */
    static final int NOTIFICATION_ID = 0xac5;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache file services show while in the foreground.
     */
    static Notification notification(Context context)
    {
        // On Android 8 and later, the audio_cache channel has to exist for this notification to
        // show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
        // Only a map that is already registered is saved. With none, the result is ERROR and no
        // file is touched.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null)
        {
            try
            {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Sent in every case and carries only the file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.androapp2020.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.androapp2020.extra.FILENAME", fileName));
    }
}
