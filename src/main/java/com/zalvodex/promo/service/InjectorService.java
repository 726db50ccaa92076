/*
 * Keeps a set of callbacks for bound clients and notifies each one when the service is destroyed.
 * A client binds, gets the instance through LocalBinder.getService and registers a callback.
 * onDestroy walks the set before the superclass teardown.
 */
package com.zalvodex.promo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Bound service that keeps its callbacks and tells each one when it stops. */
public class InjectorService extends Service
{
	public interface Callback
	{
		void onServiceStopped();
	}

	public class LocalBinder extends Binder
	{
		public InjectorService getService()
		{
			return InjectorService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * A copy-on-write set adds a duplicate callback only once, and the loop in onDestroy iterates
	 * over a snapshot.
	 */
	private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();

	public void registerCallback(Callback callback)
	{
		callbacks.add(callback);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		for (Callback callback : callbacks)
			callback.onServiceStopped();
		super.onDestroy();
	}
}
