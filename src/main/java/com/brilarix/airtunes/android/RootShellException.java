/*
 * IOException raised when su cannot run or the shell lacks uid 0.
 */
package com.brilarix.airtunes.android;

import java.io.IOException;

public final class RootShellException extends IOException {
    public RootShellException(String message) {
        super(message);
    }
}
