package com.zenbetro.saadalghamdi;

import android.os.Binder;

/**
 * Binder that hands a bound client of the app the service itself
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
