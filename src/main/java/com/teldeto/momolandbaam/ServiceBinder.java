/*
 * A Binder that holds only a weak reference, so it doesn't keep the service alive;
 * serviceReference.get() returns null once the service is collected.
 */
package com.teldeto.momolandbaam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
