package com.brilarix.airtunes.android;

import android.content.Context;

import com.brilarix.airtunes.AudioSource;
import com.brilarix.airtunes.android.capture.Producer;

import java.util.concurrent.TimeoutException;

/**
 * Says whether captured sound reaches the source within five seconds.
 */
public final class CaptureInstallTester implements Producer<Boolean> {
    private static final long WAIT_MILLIS = 5000;
    private final AudioSource source;

    public CaptureInstallTester(Context context, AudioSource source) {
        this.source = source;
    }

    @Override
    public Boolean produce() {
        byte[] frame = new byte[1408];
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            try {
                int read = source.read(frame, 1000);
                if (read > 0) {
                    return true;
                }
                if (read < 0) {
                    return false;
                }
            } catch (TimeoutException e) {
                // Nothing yet; wait again until the time is up
            }
        }
        return false;
    }
}
