/*
 * Holds one 1411-byte frame; only code in this package can create one.
 */
package com.brilarix.airtunes;

public final class AudioFrame
{
    byte[] buffer = new byte[1411];

    AudioFrame()
    {
    }
}
