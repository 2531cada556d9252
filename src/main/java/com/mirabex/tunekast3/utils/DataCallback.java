package com.mirabex.tunekast3.utils;

import java.net.SocketTimeoutException;

/**
 * Answer of a MirabexHttpUtils request, delivered through the request's HandlerWrapper.
 */
public interface DataCallback<T> {

	void onReady(T data);

	void onError(Exception e);

	void onTimeout(SocketTimeoutException e);
}
