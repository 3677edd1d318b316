package com.gallevel.hinawi.androapp2020;

/**
 * Metadata read for a track: a stream's status page numbers, or a file's title and bitrate.
 * The shared empty() instance is compared by reference and means "nothing found".
 */
public class ItemResult
{
    /**
     * Callers test for this instance with ==, so another result with an empty title still counts
     * as found.
     */
    private static final ItemResult EMPTY = new ItemResult("");

    private final String title;

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    ItemResult(String title)
    {
        // A null title becomes "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    public static ItemResult empty()
    {
        return EMPTY;
    }

    public String getTitle()
    {
        return title;
    }
}
