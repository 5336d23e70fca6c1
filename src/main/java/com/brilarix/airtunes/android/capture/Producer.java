/*
 * Declares a single method that returns a newly produced value.
 */
package com.brilarix.airtunes.android.capture;

public interface Producer<T> {
    T produce();
}
