package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

import com.axhive.utils.RunnableWithParams;

import java.util.concurrent.Executor;

/**
 * Posts work to a handler on behalf of an owner. Work is dropped, both when posted and when it
 * would run, once dispoce() was called or the owner reports itself closed.
 */
public class HandlerWrapper implements Executor
{
	private final Handler handler;
	private final ClosableEntity entity;
	private volatile boolean disposed = false;

	public HandlerWrapper(Context context, Handler handler, ClosableEntity entity)
	{
		this.handler = handler;
		this.entity = entity;
	}

	private boolean isActive()
	{
		return !disposed && (entity == null || !entity.isClosed());
	}

	private Runnable guard(final Runnable runnable)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				if (isActive())
				{
					runnable.run();
				}
			}
		};
	}

	public boolean post(Runnable runnable)
	{
		return runnable != null && isActive() && handler.post(guard(runnable));
	}

	public boolean postDelayed(Runnable runnable, long delayMillis)
	{
		return runnable != null && isActive() && handler.postDelayed(guard(runnable), delayMillis);
	}

	public <T> void postWithParam(RunnableWithParams<T> runnable, T param)
	{
		runnable.setParam(param);
		post(runnable);
	}

	@Override
	public void execute(Runnable command)
	{
		post(command);
	}

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * Drops everything still queued on the handler and refuses later posts.
	 */
	public void dispoce()
	{
		disposed = true;
		handler.removeCallbacksAndMessages(null);
	}
}
