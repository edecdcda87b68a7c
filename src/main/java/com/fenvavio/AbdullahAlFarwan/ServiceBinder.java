/*
 * Wraps a service object in an Android Binder so that a client bound in the same process can call
 * that object directly.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.os.Binder;

/**
 * The binder that a service returns from onBind; a client in the same process gets the service
 * itself from it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
