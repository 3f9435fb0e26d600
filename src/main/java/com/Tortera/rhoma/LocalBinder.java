/*
 * Holds the service only through a WeakReference, so service.get() returns null once the service
 * has been collected and callers must check for that.
 */
package com.Tortera.rhoma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to the activity in the same process, without keeping it alive. */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
