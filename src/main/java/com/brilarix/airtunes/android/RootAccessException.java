/*
 * Unchecked exception thrown when a root shell cannot be obtained.
 */
package com.brilarix.airtunes.android;

public final class RootAccessException extends RuntimeException { }
