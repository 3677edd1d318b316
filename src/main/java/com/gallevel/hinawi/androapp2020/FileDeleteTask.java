/*
 * Deletes one file on an AsyncTask background thread, then passes the outcome to an optional
 * callback on the main thread.
 */
package com.gallevel.hinawi.androapp2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file in the background and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... path)
    {
        // Only the first path is deleted; File.delete returns false when the file is missing or
        // cannot be removed.
        return new File(path[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Null callback drops the result.
        if (callback != null) callback.onResult(success);
    }
}
