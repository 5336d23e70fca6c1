package com.brilarix.airtunes.android;

public interface Callback<T> {
    void accept(final T p0);

    abstract class CallbackBase<T> implements Callback<T> {
        private final org.c.b_2 log = com.brilarix.airtunes.Loggers.getLogger(this.getClass());
    }
}
