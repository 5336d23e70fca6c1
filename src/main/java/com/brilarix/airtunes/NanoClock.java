/*
 * Reports wall-clock nanoseconds anchored at construction and advanced by System.nanoTime, so
 * later system clock changes do not affect it.
 */
package com.brilarix.airtunes;

import java.util.concurrent.TimeUnit;

public final class NanoClock {
	private final long	wallClockStartNanos	= TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
	private final long	monotonicStartNanos	= System.nanoTime();

	final public long currentNanos() {
		return this.wallClockStartNanos + (System.nanoTime() - this.monotonicStartNanos);
	}
}
