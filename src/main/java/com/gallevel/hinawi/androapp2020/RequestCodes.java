package com.gallevel.hinawi.androapp2020;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, for PendingIntents.
 */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        // Atomic, so calls from any thread get distinct codes; the first one is 1001.
        return last.incrementAndGet();
    }
}
