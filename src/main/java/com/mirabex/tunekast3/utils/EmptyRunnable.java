package com.mirabex.tunekast3.utils;

public class EmptyRunnable implements Runnable {

	private static final Runnable INSTANCE = new EmptyRunnable();

	public static Runnable get() {
		return INSTANCE;
	}

	@Override
	public void run() {
	}
}
