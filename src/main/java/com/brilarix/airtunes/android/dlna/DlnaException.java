/*
 * Checked exception for failed DLNA operations, with a message and an optional cause.
 */
package com.brilarix.airtunes.android.dlna;

/**
 * Wraps failures of DLNA operations.
 */
public final class DlnaException extends Exception {
    public DlnaException(String msg) {
        super(msg);
    }

    public DlnaException(String msg, Exception cause) {
        super(msg, cause);
    }
}
