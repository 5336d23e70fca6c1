package com.brilarix.airtunes;

import org.c.b_2;
import org.c.c_2;

public final class Loggers {
	public static b_2 getLogger(Class<?> cls) {
		// Logger names are "AS-" plus the simple class name, for example "AS-RingBuffer".
		return c_2.a("AS" + '-' + cls.getSimpleName());
	}
}
