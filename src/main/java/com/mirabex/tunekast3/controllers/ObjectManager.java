package com.mirabex.tunekast3.controllers;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the long-lived controllers by the fixed id each reports from getName().
 */
public class ObjectManager
{
	/**
	 * A controller the object manager configures, initializes in steps and disposes.
	 */
	public interface ManagedObject
	{
		void configure(Context context, Object params);

		void initialize(Context context, int initContext);

		boolean isInitialized();

		void dispose();

		int getName();
	}

	private final Map<Integer, ManagedObject> objects = new LinkedHashMap<Integer, ManagedObject>();

	/**
	 * An object registered under an id already in use replaces the old one.
	 */
	public synchronized void register(ManagedObject object)
	{
		objects.put(object.getName(), object);
	}

	/**
	 * Returns null for an id nothing registered.
	 */
	public synchronized ManagedObject get(int name)
	{
		return objects.get(name);
	}

	/**
	 * Disposes every registered object. They stay registered, so a later prepareAll initializes
	 * the same instances again.
	 */
	public void finalization()
	{
		ArrayList<ManagedObject> list;
		synchronized (this)
		{
			list = new ArrayList<ManagedObject>(objects.values());
		}
		for (ManagedObject object : list)
		{
			object.dispose();
		}
	}
}
