/*
 * Immutable holder for the single int handed to Captor.startCapture.
 */
package com.brilarix.airtunes.android.capture;

public final class CaptureParams
{
    final int value;

    public CaptureParams(int value)
    {
        this.value = value;
    }
}
