package com.gallevel.hinawi.androapp2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor afd = files[0];
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            catch (RuntimeException ex)
            {
                retriever.release();
                return ItemResult.empty();
            }
            return read(retriever);
        }
        catch (IOException ex)
        {
            return ItemResult.empty();
        }
        finally
        {
            try
            {
                afd.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
