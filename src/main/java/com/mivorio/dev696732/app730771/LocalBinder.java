/*
 * Lets a client in the same process reach the service object directly through serviceRef.get(),
 * which returns null once the service has been collected.
 */
package com.mivorio.dev696732.app730771;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service used in the same process: it hands the bound client a reference to the
 * service itself. The reference is weak, so a client holding the binder does not keep a destroyed
 * service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(final S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
