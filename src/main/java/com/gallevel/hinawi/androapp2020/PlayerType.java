package com.gallevel.hinawi.androapp2020;

/**
 * How remote tracks are played; stored by name under the "player_type" preference.
 */
public enum PlayerType
{
    /** Play while receiving. */
    STREAM
}
