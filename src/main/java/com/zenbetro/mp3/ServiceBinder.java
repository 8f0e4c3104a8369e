package com.zenbetro.mp3;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that AudioService and AudioCacheService return from onBind; the screens' service
 * connections cast it and take the service from it.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		// Callers cast this to the service class they bound to.
		return service;
	}
}
