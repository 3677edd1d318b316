package com.gallevel.hinawi.androapp2020;

/**
 * Status of the playlist managers' last operation, stored in their preferences and broadcast.
 */
public enum PlaylistStatus
{
    /**
     * Loading, expanding and saving each have a pending state followed by its outcome states.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
