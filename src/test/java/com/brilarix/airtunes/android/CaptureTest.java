/*
 * Exercises audio capture from the main screen. Activation outcomes arrive as toasts, and the rsc
 * standin's capture is streamed to the Kitchen speaker with and without Android's own resampling.
 * streamFromRsc sets the capture type and resampling option, ticks Kitchen and waits for rsc to
 * write. The tests then measure the PCM that Kitchen received, using medianHalfPeriod to tell a
 * converted tone from an unconverted one.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.brilarix.airtunes.android.capture.CaptureManager;
import com.brilarix.airtunes.android.capture.CaptureType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Tone;

/**
 * Capture as the main screen and streaming use it.
 */
public class CaptureTest extends AppTestBase {
    @Test
    public void activationWithoutRootReportsNotRooted() throws Exception {
        launch();
        final String expected = app.getString(R.string.activation_outcome, CaptureManager.Outcome.NOT_ROOTED);
        // The latest toast must equal the exact formatted outcome, so this passes only once
        // activation has ended with NOT_ROOTED.
        assertTrue(waitFor(20000, () -> expected.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(CaptureManager.Phase.COMPLETE, CaptureManager.INSTANCE.phase);
        assertNull(CaptureManager.getConfiguredType());
    }

    @Test
    public void remoteExclusionListMakesActivationFail() throws Exception {
        devices.web.exclusions = "{\"robolectric\":{}}";
        launch();
        final String expected = app.getString(R.string.activation_outcome, CaptureManager.Outcome.FAILED);
        assertTrue(waitFor(30000, () -> expected.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void storedCaptorConvertsTheRscServicesCaptureWhileStreaming() throws Exception {
        streamFromRsc(false);
        // 4 * 44100 bytes is 44100 four-byte frames, one second at 44100 Hz, which gives enough
        // crossings for a steady median.
        assertTrue(waitFor(20000, () -> devices.kitchen.pcm().length > 4 * 44100));
        // The delta of 1 accepts 49 to 51, which excludes the 54 or 55 of an unconverted capture.
        assertEquals(50, medianHalfPeriod(devices.kitchen.pcm()), 1);
        assertTrue(devices.rsc.boundPort > 0);
        assertFalse(devices.rsc.try441KhzFirst);

        // Ticking the active row again unticks it, after which the rsc writer must stop.
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(10000, () -> !devices.rsc.isWriting()));
    }

    @Test
    public void androidResamplingOptionGetsTheToneUnconverted() throws Exception {
        streamFromRsc(true);
        assertTrue(waitFor(20000, () -> Tone.contains(devices.kitchen.pcm())));
        assertTrue(devices.rsc.try441KhzFirst);
    }

    private void streamFromRsc(boolean useAndroidResampling) throws Exception {
        devices.hal.close();
        AppPreferences.INSTANCE.setType(CaptureType.RS);
        AppPreferences.INSTANCE.put(app.getString(R.string.pref_use_android_resampling_key), useAndroidResampling);
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(10000, () -> devices.rsc.isWriting()));
    }

    /**
     * The median number of frames between sign changes of the left channel: 50 for the 441 Hz
     * tone played at 44100 Hz, 54 or 55 for a 48000 Hz capture played unconverted.
     */
    private static int medianHalfPeriod(byte[] pcm) {
        List<Integer> halfPeriods = new ArrayList<>();
        int last = -1;
        // Each frame is four bytes. Byte frame*4-3 is byte 1 of the previous frame and frame*4+1
        // is byte 1 of this frame, so differing signs mark a left-channel crossing between the two
        // frames.
        for (int frame = 1; frame < pcm.length / 4; frame++) {
            if ((pcm[frame * 4 - 3] < 0) != (pcm[frame * 4 + 1] < 0)) {
                // The first crossing only sets last; crossings at frames 10, 60 and 110 give half
                // periods 50 and 50.
                if (last >= 0) {
                    halfPeriods.add(frame - last);
                }
                last = frame;
            }
        }
        Collections.sort(halfPeriods);
        // This takes the upper middle of the sorted list; fewer than two crossings leave the list
        // empty, and get then throws.
        return halfPeriods.get(halfPeriods.size() / 2);
    }
}
