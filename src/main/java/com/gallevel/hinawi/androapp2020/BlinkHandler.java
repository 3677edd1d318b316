package com.gallevel.hinawi.androapp2020;

import android.os.Handler;

/**
 * Runs a runnable every half second between start and stop, to blink a view.
 */
public class BlinkHandler extends Handler
{
    /**
     * The runnable runs every 500 ms, and the first run comes 500 ms after start.
     */
    private static final long INTERVAL_MILLIS = 500L;

    private final Runnable blink;

    private final Runnable tick = new Runnable()
    {
        @Override
        public final void run()
        {
            blink.run();
            // Reposting itself keeps the blink going until stop removes the callback.
            postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable blink)
    {
        this.blink = blink;
    }

    /** Starts blinking; a running blink starts over. */
    public void start()
    {
        // Removing first means a repeated start never leaves two ticks queued, which would blink
        // twice as fast.
        removeCallbacks(tick);
        postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        removeCallbacks(tick);
    }
}
