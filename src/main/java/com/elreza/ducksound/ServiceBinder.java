package com.elreza.ducksound;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the service and its clients share one process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
