/*
 * Clients read the service through serviceRef.get() and must check it for null; T is the service
 * class, so no cast is needed.
 */
package com.galladex.umahkhoir;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service can get null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
