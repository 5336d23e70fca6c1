/*
 * Drives a Chromecast standin from the main screen. Ticking Bedroom must launch a session that
 * loads the app's WAV URL at the row's volume, and unticking must stop it. A failed launch or a
 * failed load must leave the row inactive with no session and nothing streaming.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Chromecast;

/**
 * Chromecasts from the main screen: the device loads the app's WAV stream.
 */
public class CastTest extends AppTestBase {
    @Test
    public void tickedChromecastLoadsTheWavStreamAtItsVolumeUntilUnticked() throws Exception {
        launchAndFind("Bedroom");
        final Chromecast bedroom = devices.bedroom;
        AppLauncher.tick(activity, "Bedroom");
        // More than 44 bytes means the receiver has read past a standard 44-byte WAV header into
        // audio.
        assertTrue(waitFor(15000, () -> bedroom.bytesReceived() > 44 && streaming()));
        assertEquals("RIFF", new String(bedroom.header(), 0, 4, "US-ASCII"));
        assertEquals("audio/wav", bedroom.contentType());
        assertTrue(bedroom.loadedUrl.endsWith("/audio.wav?device=CAST-standin-cast-1"));
        // 0.4 is the volume the row starts at, and it is sent to the device with the load.
        assertEquals(0.4, bedroom.volume, 0.0001);
        assertTrue(row("Bedroom").active);

        // Setting the speaker volume through the client must reach the running session; the wait
        // checks 0.7 on the device.
        activity.client.setSpeakerVolumeAsync(row("Bedroom").key, 0.7, new AllStreamClient.LoggingCallback<Void>());
        assertTrue(waitFor(5000, () -> bedroom.volume == 0.7));

        AppLauncher.tick(activity, "Bedroom");
        assertTrue(waitFor(5000, () -> bedroom.stopped));
        assertTrue(waitFor(5000, () -> !streaming()));
    }

    @Test
    public void failedLaunchOrLoadLeavesNoSession() throws Exception {
        launchAndFind("Bedroom");
        final Chromecast bedroom = devices.bedroom;
        // With the launch failing, the tick must undo itself and no sessionId may be recorded.
        bedroom.failLaunch = true;
        AppLauncher.tick(activity, "Bedroom");
        assertTrue(waitFor(15000, () -> !row("Bedroom").active));
        assertNull(bedroom.sessionId);

        bedroom.failLaunch = false;
        // The launch now succeeds and the media load fails, so a session exists and must be
        // stopped, not just abandoned.
        bedroom.failLoad = true;
        AppLauncher.tick(activity, "Bedroom");
        // The failed load is reported at once, not after the controller's 30 s wait
        assertTrue(waitFor(10000, () -> !row("Bedroom").active));
        assertTrue(bedroom.stopped);
        assertFalse(streaming());
    }
}
