/*
 * Wraps a service in a Binder so that in-process clients can reach it through reference.get().
 * That call returns null once the service has been collected.
 */
package com.mivorio.dev733682.app835404;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final Reference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<T>(service);
	}
}
