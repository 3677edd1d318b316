package com.gallevel.hinawi.androapp2020;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset track's own metadata (title, bitrate); closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(RequestListener listener)
    {
        super(listener);
    }

    @Override
    protected ItemResult doInBackground(AssetFileDescriptor... files)
    {
        try
        {
            // Only the first descriptor is read and closed. Any others passed in are left open.
            return read(files[0], null);
        }
        finally
        {
            try
            {
                // Closed even when read throws. A failure to close is dropped so it cannot replace
                // the result.
                files[0].close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
