package com.gallevel.hinawi.androapp2020;

/**
 * How remote tracks are played.
 */
public enum PlayerType
{
    /** Play while receiving. */
    STREAM,
    /** Download first, then play the local copy. */
    DOWNLOAD
}
