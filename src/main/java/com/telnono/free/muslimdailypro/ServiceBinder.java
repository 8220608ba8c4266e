package com.telnono.free.muslimdailypro;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. Clients read the service back through
 * serviceReference; the reference is weak, so a binder held by the system does not keep a
 * destroyed service alive, and get() may then return null.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
