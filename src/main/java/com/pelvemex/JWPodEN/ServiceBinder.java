/*
 * Holds the service only weakly, so the binder does not keep it alive; serviceRef.get() can return
 * null.
 */
package com.pelvemex.JWPodEN;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; clients reach the service through serviceRef. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
