package com.gallevel.hinawi.androapp2020;

/**
 * One entry of the audio cache: the download state of a remote track and its local file.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every caller, so writing to it changes what all of them see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The fields are volatile so that a change made on another thread is seen without locking.
     */
    public volatile Status state = Status.NONE;

    /** True once the file is downloaded and present. */
    public volatile boolean cached;

    /** Name of the local file inside the cache folder. */
    public volatile String fileName = "";

    /** Full path of the local file. */
    volatile String localPath = "";

    /** Playback progress of the track. */
    volatile int progress;

    /** The shared item returned for keys that are not in a cache. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
