package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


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
        assertTrue(waitFor(20000, () -> expected.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(CaptureManager.Phase.COMPLETE, CaptureManager.INSTANCE.phase);
        assertNull(CaptureManager.getConfiguredType());
    }

    @Test
    public void storedCaptorCapturesThroughTheRscServiceWhileStreaming() throws Exception {
        devices.hal.close();
        AppPreferences.INSTANCE.setType(CaptureType.RS);
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(20000, () -> Tone.contains(devices.kitchen.pcm())));
        assertTrue(devices.rsc.boundPort > 0);
        assertTrue(devices.rsc.isWriting());
        assertFalse(devices.rsc.try441KhzFirst);

        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(10000, () -> !devices.rsc.isWriting()));
    }
}
