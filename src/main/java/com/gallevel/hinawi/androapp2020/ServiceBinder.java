package com.gallevel.hinawi.androapp2020;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it gives them the service instance itself.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    /** Weak, so a client holding the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    /**
     * Clients read serviceRef.get(), which gives null once the service has been collected.
     */
    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
