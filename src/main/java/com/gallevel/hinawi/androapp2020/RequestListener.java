package com.gallevel.hinawi.androapp2020;

/**
 * Receives the outcome of a {@link TrackInfoTask} on the main thread.
 */
public interface RequestListener
{
    void onResult(ItemResult result);

    /**
     * Called instead of onResult when the task was cancelled; a task calls only one of the two.
     */
    void onCancel();
}
