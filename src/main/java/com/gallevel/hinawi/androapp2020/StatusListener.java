package com.gallevel.hinawi.androapp2020;

/**
 * Told about every status change of a cache entry.
 */
public interface StatusListener
{
    /**
     * key names the cache entry and status is its new state.
     */
    void setStatus(String key, CacheItem.Status status);
}
