/*
 * Runs each request on the IntentService worker thread, one at a time. It fills a fresh
 * AudioCacheMap from the app's private file and hands the map to AudioCacheService only after the
 * whole read has succeeded. Each handled request then ends in one local broadcast whose action
 * suffix tells the outcome.
 */
package com.gallevel.hinawi.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named FILENAME into a new cache map registered under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
        // Starts as ERROR, so a null or empty file name and any IOException other than a missing
        // file are all reported as ERROR.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0)
        {
            // No delete listener is given. The map is registered only after readFrom returns, so a
            // file that fails partway never replaces the cache already registered under that name.
            AudioCacheMap cache = new AudioCacheMap(null);
            try
            {
                cache.readFrom(getFileStreamPath(fileName));
                AudioCacheService.putCache(fileName, cache);
                result = "LOADED";
            }
            catch (FileNotFoundException e)
            {
                // A missing file is its own outcome. This catch must stay before the IOException
                // one, because FileNotFoundException is an IOException.
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // MERGE_AND_DELETE is copied from the request, or false when absent, for the receiver to
        // act on. FILENAME may be null here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.androapp2020.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.androapp2020.extra.FILENAME", fileName)
                        .putExtra("com.example.androapp2020.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false)));
    }
}
