package com.gallevel.hinawi.androapp2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background read of a track's metadata; hands the result or the cancellation to its listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ItemResult>
{
    /**
     * Called on the main thread, from onPostExecute or onCancelled.
     */
    private final RequestListener listener;

    protected TrackInfoTask(RequestListener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads title and bitrate (in kbps, as a stream page gives it) from an asset's descriptor, or
     * else a file path. An unreadable file, or one with neither, gives ItemResult.empty(), so the
     * track info dialog shows only the item's own title and description; otherwise the result
     * fills its stream block like a stream page would.
     */
    static ItemResult read(AssetFileDescriptor afd, String path)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A descriptor takes precedence. Offset and length limit reading to the asset's range
            // within a shared file.
            if (afd != null)
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            else
                retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A bitrate alone is enough for a result, whose title may then be null or empty.
            if ((title == null || title.length() == 0) && bitrate == null)
                return ItemResult.empty();

            ItemResult result = new ItemResult(title);
            if (bitrate != null)
                result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            return result;
        }
        catch (RuntimeException ex)
        {
            return ItemResult.empty();
        }
        finally
        {
            try
            {
                // release is declared to throw IOException on newer API levels, and that must not
                // replace the result.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(ItemResult result)
    {
        // Runs only when the task was not cancelled.
        listener.onResult(result);
    }

    @Override
    protected void onCancelled()
    {
        listener.onCancel();
    }
}
