/*
 * Wraps a service object in a Binder through a WeakReference, so serviceReference.get() returns
 * null once the service has been garbage collected.
 */
package com.music.sonukakkarsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every local service hands to its clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
