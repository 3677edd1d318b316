package com.gallevel.hinawi.androapp2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a local file track's own metadata (title, bitrate) from its path.
 */
public class FileInfoTask extends TrackInfoTask<String>
{
    public FileInfoTask(RequestListener listener)
    {
        super(listener);
    }

    @Override
    protected ItemResult doInBackground(String... paths)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(paths[0]);
        }
        catch (RuntimeException ex)
        {
            try
            {
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
            return ItemResult.empty();
        }
        return read(retriever);
    }
}
