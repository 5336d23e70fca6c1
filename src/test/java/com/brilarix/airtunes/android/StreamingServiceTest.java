/*
 * Tests the streaming service as the main screen and notification drive it. Streaming runs while
 * any speaker is active. The notification's stop and play end streaming and reconnect the last
 * speakers. Volumes persist across a restart, and the remote master volume scales each speaker's
 * level. Option changes reach the running service, and losing the local address stops streaming.
 */
package com.brilarix.airtunes.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The streaming service as the main screen and the notification drive it.
 */
public class StreamingServiceTest extends AppTestBase {
    private double call(java.util.concurrent.Callable<?> call) throws Exception {
        AllStreamClient.SyncResultCallback<Object> result = new AllStreamClient.SyncResultCallback<Object>();
        // The unchecked cast lets any call run, but the result must be a Double or the cast on
        // return throws.
        activity.client.runCall((java.util.concurrent.Callable<Object>) call, result);
        return (Double) result.awaitResult();
    }

    @Test
    public void streamingStartsWithTheFirstSpeakerAndStopsWithTheLast() throws Exception {
        launchAndFind("Kitchen", "Living Room");
        assertFalse(streaming());
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(15000, () -> streaming() && devices.kitchen.packetCount > 0));
        AppLauncher.tick(activity, "Living Room");
        assertTrue(waitFor(15000, () -> devices.livingRoom.playing() && row("Living Room").active));
        // The HTTP stream counts as a destination once it has been pulled for 1.5 s
        waitFor(2000, () -> false);
        AppLauncher.tick(activity, "Kitchen");
        // Removing Kitchen tears down its session, yet Living Room keeps streaming alive, which is
        // checked after a further second.
        assertTrue(waitFor(5000, () -> devices.kitchen.tornDown));
        waitFor(1000, () -> false);
        assertTrue(streaming());
        AppLauncher.tick(activity, "Living Room");
        // Unticking the last speaker must stop streaming.
        assertTrue(waitFor(10000, () -> !streaming()));
    }

    @Test
    public void notificationStopEndsStreamingAndPlayReconnectsTheLastSpeakers() throws Exception {
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(15000, () -> streaming() && row("Kitchen").active));

        app.sendBroadcast(new Intent(ForegroundNotifier.NotificationAction.STOP.name()));
        assertTrue(waitFor(10000, () -> !streaming()));

        // The packet count is recorded at the moment of stopping.
        final int packets = devices.kitchen.packetCount;
        app.sendBroadcast(new Intent(ForegroundNotifier.NotificationAction.PLAY.name()));
        // Requiring more than 100 packets beyond that count shows Kitchen was reconnected after
        // the stop, not counting packets left over from earlier.
        assertTrue(waitFor(15000, () -> streaming() && devices.kitchen.packetCount > packets + 100));
        assertTrue(row("Kitchen").active);
    }

    @Test
    public void volumesSurviveAServiceRestart() throws Exception {
        launchAndFind("Kitchen");
        SpeakerKey kitchen = row("Kitchen").key;
        activity.client.setSpeakerVolumeAsync(kitchen, 0.65, new AllStreamClient.LoggingCallback<Void>());
        activity.client.setVolumeAsync(0.3, new AllStreamClient.LoggingCallback<Void>());
        // Reading the value back waits until the asynchronous set has been applied before the
        // service is shut down.
        assertEquals(0.65, call(activity.client.new GetSpeakerVolumeCall(kitchen)), 0.0001);
        exitAndWait();

        launch();
        assertEquals(0.65, call(activity.client.new GetSpeakerVolumeCall(kitchen)), 0.0001);
        assertEquals(0.3, call(activity.client.new GetVolumeCall()), 0.0001);

        // A volumes file that can't be written still lets the rest of the service shut down
        File volumes = app.getFileStreamPath("volumes.json");
        // volumes.json is replaced by a directory, so saving the volumes on exit fails.
        assertTrue(volumes.delete() && volumes.mkdir());
        assertTrue(exitAndWait());
    }

    @Test
    public void remoteMasterVolumeScalesTheSpeakerVolume() throws Exception {
        AppPreferences.INSTANCE.put(app.getString(R.string.pref_remote_master_vol), Boolean.TRUE);
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        // speaker 0.4 times master 0.8 is 0.32, which is -30 + 30 * 0.32 dB
        assertTrue(waitFor(15000, () -> devices.kitchen.volume != null && Math.abs(devices.kitchen.volume + 20.4) < 0.001));
        assertTrue(waitFor(5000, this::streaming));
        activity.client.setVolumeAsync(0.5, new AllStreamClient.LoggingCallback<Void>());
        // Master 0.5 times speaker 0.4 is 0.2, and -30 + 30 * 0.2 gives -24 dB.
        assertTrue(waitFor(5000, () -> Math.abs(devices.kitchen.volume + 24.0) < 0.001));
    }

    @Test
    public void optionChangedOnTheOptionsScreenReachesTheRunningService() throws Exception {
        launchAndFind("Living Room");
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference(app.getString(R.string.pref_dlna_format_key))).setValue("WAV");
        // The condition is never true, so this waits 500 ms for the change to be saved.
        waitFor(500, () -> false);
        assertEquals("WAV", AppPreferences.INSTANCE.getPrefs().getString(app.getString(R.string.pref_dlna_format_key), null));

        AppLauncher.tick(activity, "Living Room");
        assertTrue(waitFor(15000, () -> devices.livingRoom.playing()));
        // After the change, the renderer is handed a WAV URL and a WAV content type instead of
        // LPCM.
        assertTrue(devices.livingRoom.uri, devices.livingRoom.uri.contains("/audio.wav?"));
        assertEquals("audio/wav", devices.livingRoom.contentType());
    }

    @Test
    public void losingTheNetworkStopsStreaming() throws Exception {
        launchAndFind("Kitchen");
        AppLauncher.tick(activity, "Kitchen");
        assertTrue(waitFor(15000, this::streaming));
        // With the local address property set blank, the service loses its network address.
        System.setProperty(NetworkUtils.LOCAL_ADDRESS_PROPERTY, "");
        try {
            assertTrue(waitFor(10000, () -> !streaming()));
        } finally {
            // The finally block restores the loopback address so that later tests find the network
            // again.
            System.setProperty(NetworkUtils.LOCAL_ADDRESS_PROPERTY, "127.0.0.1");
        }
    }
}
