/*
 * Hands out SLF4J loggers named after a given class; the private constructor prevents instances.
 */
package com.alralor.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {

	private LogUtils() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}
}
