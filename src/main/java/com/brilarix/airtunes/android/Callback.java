/*
 * Declares a generic single-value consumer, plus an abstract base class that gives each concrete
 * subclass its own logger.
 */
package com.brilarix.airtunes.android;

public interface Callback<T> {
    void accept(final T value);

    abstract class CallbackBase<T> implements Callback<T> {
        private final org.slf4j.Logger log = com.brilarix.airtunes.Loggers.getLogger(this.getClass());
    }
}
