package com.gallevel.hinawi.androapp2020;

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
        // Only the first path is read; any further paths are ignored.
        return read(null, paths[0]);
    }
}
