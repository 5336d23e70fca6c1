/*
 * Holds a name, an attempt counter starting at zero and a start time taken at construction in
 * whole seconds since the epoch, along with a logger.
 */
package com.brilarix.airtunes.android;

public final class RetryTracker {
    private final String name;
    private final org.slf4j.Logger log = com.brilarix.airtunes.Loggers.getLogger(this.getClass());
    private long startTime;
    private int attempts;

    public RetryTracker(final String name) {
        this.startTime = System.currentTimeMillis() / 1000L;
        this.attempts = 0;
        this.name = name;
    }
}
