/*
 * Replacement for the axhive utility library (not available): a Runnable that carries one
 * parameter, set before it runs and read by its run().
 */
package com.axhive.utils;

public abstract class RunnableWithParams<T> implements Runnable
{
	private volatile T param;

	public T getParam()
	{
		return param;
	}

	public void setParam(T param)
	{
		this.param = param;
	}
}
