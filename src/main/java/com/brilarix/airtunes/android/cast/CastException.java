/*
 * Checked exception for Cast failures, created from a message, a cause, or both.
 */
package com.brilarix.airtunes.android.cast;

public final class CastException extends Exception {

    public CastException(Exception e) {
        super(e);
    }

    public CastException(String string) {
        super(string);
    }

    public CastException(String string, Exception e) {
        super(string, e);
    }

}
