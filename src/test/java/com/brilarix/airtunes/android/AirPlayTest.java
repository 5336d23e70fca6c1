/*
 * Drives the real main screen under Robolectric against the receivers that AppTestBase starts,
 * ticking rows as a user would and checking what each receiver recorded. Every wait turns the main
 * looper, so posted UI work runs between checks. Kitchen has no password and Study announces one.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AirPlayReceiver;
import standin.Tone;

/**
 * AirPlay speakers from the main screen: found by mDNS, ticked to stream the captured sound,
 * unticked to end the session.
 */
public class AirPlayTest extends AppTestBase {
    @Test
    public void tickedSpeakerGetsTheToneVolumeAndTrackUntilUnticked() throws Exception {
        launchAndFind("Kitchen");
        final AirPlayReceiver kitchen = devices.kitchen;
        AppLauncher.tick(activity, "Kitchen");
        // The captured test tone has to show up in the PCM the receiver decoded, which proves the
        // whole path from capture to RTP ran.
        assertTrue(waitFor(15000, () -> Tone.contains(kitchen.pcm())));
        assertTrue(row("Kitchen").active);
        // Kitchen's stream arrives unencrypted, unlike Study's below.
        assertFalse(kitchen.encrypted);
        // -18 dB is 0.4 on the linear -30 to 0 dB scale that AirPlaySpeakerTest checks.
        assertEquals(-18.0, kitchen.volume, 0.001);
        assertTrue(waitFor(5000, () -> "Your Music".equals(kitchen.track)));
        assertTrue(waitFor(5000, this::streaming));

        // A second tick on the same row unticks it. That must tear the session down and clear the
        // streaming status line.
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(5000, () -> kitchen.tornDown));
        assertTrue(waitFor(5000, () -> !streaming()));
    }

    @Test
    public void passwordSpeakerAsksAndConnectsWithTheRightPassword() throws Exception {
        launchAndFind("Study");
        AppLauncher.tick(activity, "Study");
        // The wait only counts a dialog that holds the password message, so another dialog does
        // not end it.
        assertTrue(waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.password_msg) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.password_msg)).getText().toString().contains("Study"));
        assertTrue(AppLauncher.answerPassword(AppLauncher.PASSWORD));
        assertTrue(waitFor(15000, () -> devices.study.recording && row("Study").active));
        assertTrue(devices.study.encrypted);
        // The password is kept in the activity preferences under the row's speaker key.
        String key = row("Study").key.toString();
        assertEquals(AppLauncher.PASSWORD, ActivityPreferences.getPreferences(app).getString(key, ""));
        // The preferences file on disk must not contain the password as plain text.
        File stored = new File(app.getApplicationInfo().dataDir, "shared_prefs/MainActivity.xml");
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains(AppLauncher.PASSWORD));
    }

    @Test
    public void cancellingThePasswordUnticksTheRow() throws Exception {
        launchAndFind("Study");
        AppLauncher.tick(activity, "Study");
        assertTrue(waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.password_msg) != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(5000, () -> !row("Study").active));
        assertFalse(devices.study.recording);
    }

    @Test
    public void speakerGivenByHostAndPortConnectsWithoutDiscovery() throws Exception {
        launch();
        try (AirPlayReceiver hidden = new AirPlayReceiver("Hidden", null, false)) {
            AllStreamClient.SyncResultCallback<AuthResult> result = new AllStreamClient.SyncResultCallback<AuthResult>();
            // AIRPLAY_IP_PORT with the receiver's hostPort reaches a speaker that was never
            // announced by mDNS.
            activity.client.connectAsync(new SpeakerKey(StreamType.AIRPLAY_IP_PORT, hidden.hostPort()), "", result);
            assertTrue(waitFor(15000, () -> hidden.recording));
            assertEquals(AuthResult.OK, result.awaitResult());
        }
    }

    @Test
    public void speakerThatLeavesIsDroppedFromTheList() throws Exception {
        launchAndFind("Kitchen");
        // Closing the receiver is the only trigger. The list has to notice the speaker is gone
        // without any user action.
        devices.kitchen.close();
        assertTrue(waitFor(15000, () -> row("Kitchen") == null));
        assertNull(row("Kitchen"));
    }
}
