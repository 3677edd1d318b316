package com.gallevel.hinawi.androapp2020;

/**
 * Marks a listener of the audio cache (the cache service).
 */
public interface AudioCacheListener
{
}
