/*
 * Writes info-level messages to the shared log under this class's tag.
 */
package com.mirabex.tunekast3.utils.smartlog;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

@Singleton
public class SmartLog {

	public void i(String message) {
		LogFactory.get().i(SmartLog.class, message);
	}
}
