/*
 * Creates slf4j loggers named "AS-" followed by the class's simple name.
 */
package com.brilarix.airtunes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers {
	public static Logger getLogger(Class<?> cls) {
		return LoggerFactory.getLogger("AS" + '-' + cls.getSimpleName());
	}
}
