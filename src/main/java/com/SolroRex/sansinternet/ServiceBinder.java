package com.SolroRex.sansinternet;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients read the service through {@link #service}. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
