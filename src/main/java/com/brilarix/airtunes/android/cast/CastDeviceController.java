/*
 * Manages one connection to a Cast device and streams this app's audio to it. connect() starts the
 * GoogleApiClient and blocks up to 30 seconds on connectFuture, which the connection callbacks
 * complete. Once connected, the receiver application is launched on a single-thread executor, a
 * RemoteMediaPlayer is attached, the initial volume is applied, and a live WAV stream URL from the
 * media server is loaded. Each failure sets an exception on the future, and connect() then tears
 * the session down. disconnect() stops the application, disconnects the client and shuts down the
 * executor; connectFuture is created once and never replaced.
 */
package com.brilarix.airtunes.android.cast;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.common.util.concurrent.SettableFuture;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.android.StreamType;
import com.brilarix.airtunes.android.dlna.DlnaContentDirectory;
import com.brilarix.airtunes.android.dlna.HttpAudioServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class CastDeviceController {

    /**
     * Receives client lifecycle events and turns them into a result on connectFuture or into a
     * teardown.
     */
    private final class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        @Override
        public final void onConnected(Bundle connectionHint) {
            log.info("Cast connected. Launching application");
            try {
                // The launch work moves onto the executor because it blocks on await calls of up
                // to 10 seconds each.
                executor.submit(new Runnable() {

                    @Override
                    public final void run() {
                        Result launchResult = Cast.CastApi.launchApplication(apiClient, "CC1AD845", false)
                                .await(10, TimeUnit.SECONDS);
                        Cast.ApplicationConnectionResult result = (Cast.ApplicationConnectionResult) launchResult;
                        // Stored before the status check, because disconnect passes it to
                        // stopApplication.
                        sessionId = result.getSessionId();

                        if (result.getStatus().isSuccess()) {
                            mediaPlayer = new RemoteMediaPlayer();

                            // statusListener reads the mediaPlayer field, so the field is set
                            // before the listener is attached.
                            mediaPlayer.setOnStatusUpdatedListener(statusListener);

                            try {
                                // Registers the player for messages on its namespace; disconnect
                                // removes this registration while the client is still connected.
                                Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(),
                                        mediaPlayer);
                            } catch (Exception e) {
                                connectFuture.setException(new CastException("Unable to create media channel", e));
                                return;
                            }

                            // Applies the volume passed at construction before playback starts;
                            // the client is connected at this point, so setVolume does not skip
                            // it.
                            setVolume(volume);

                            // load media
                            MediaMetadata mediaMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                            mediaMetaData.putString(MediaMetadata.KEY_TITLE, "AllStream");
                            // Loads the server's WAV URL for this device as a live stream with
                            // autoplay on, waiting up to 10 seconds for the result.
                            RemoteMediaPlayer.MediaChannelResult mediaChannelResult = (RemoteMediaPlayer.MediaChannelResult)
                                    mediaPlayer.load(
                                            apiClient,
                                            new MediaInfo.Builder(mediaServer.buildUrl(HttpAudioServer.AudioFormat.WAV, StreamType.CAST, device.getDeviceId()))
                                                    .setContentType("audio/wav").setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                                                    .setMetadata(mediaMetaData)
                                                    .build(), true)
                                    .await(10, TimeUnit.SECONDS);
                            if (mediaChannelResult.getStatus().isSuccess()) {
                                // Only this path lets connect() return normally.
                                connectFuture.set((Void) null);
                            } else {
                                // On load failure, connect() is released first, because it holds
                                // the lock that disconnect takes. The session is then torn down on
                                // this executor thread, which also shuts the executor down.
                                connectFuture.setException(new CastException("RemoteMediaPlayer.load failed. MediaChannelResult.status=" +
                                        mediaChannelResult.getStatus()));
                                disconnect();
                            }
                        } else {
                            // A launch failure only fails the future; connect() catches the
                            // resulting exception and calls disconnect itself.
                            connectFuture.setException(new CastException(
                                    "Connect failed. result.status=" + result.getStatus()));
                        }
                    }
                });
            } catch (IllegalStateException ise) {
                log.warn("singleThreadExecutor shutdown at point Cast connected");
            }
        }


        @Override
        public final void onConnectionSuspended(final int cause) {
            // A suspended connection is treated as lost, and the teardown is queued on the
            // executor behind any launch work still running.
            log.warn("Cast connection was suspended. cause={}", cause);
            try {
                executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        disconnect();
                    }
                });
            } catch (IllegalStateException ise) {
                //ignore
            }
        }

        @Override
        public final void onConnectionFailed(ConnectionResult result) {
            // Makes connectFuture.get throw in connect(), which then disconnects and rethrows as
            // CastException.
            connectFuture.setException(new CastException("GoogleApiClient.connect failed. result=" + result));
        }
    }

    /**
     * Passed to Cast through the client options; only an application disconnection has an effect,
     * and it ends the whole session.
     */
    private final class CastListener extends Cast.Listener {

        @Override
        public void onApplicationDisconnected(final int statusCode) {
            log.warn("Cast application was disconnected. statusCode={}", statusCode);
            disconnect();
        }

        @Override
        public void onApplicationStatusChanged() {
            if (apiClient != null) {
                String statusText = Cast.CastApi.getApplicationStatus(CastDeviceController.this.apiClient);
            }
        }


        @Override
        public void onVolumeChanged() {
            if (apiClient != null) {
                double newVolume = Cast.CastApi.getVolume(CastDeviceController.this.apiClient);
            }
        }
    }

    final Logger log = Loggers.getLogger(getClass());
    /**
     * A single thread, so launch steps and queued teardowns run strictly in the order they were
     * submitted.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CastDeviceController", true));

    final GoogleApiClient apiClient;
    final CastDevice device;
    final DlnaContentDirectory mediaServer;
    final double volume;

    /**
     * Completed from the executor or callback threads and awaited by connect(), hence volatile.
     */
    volatile SettableFuture<Void> connectFuture = SettableFuture.create();

    private Cast.Listener lastListener;
    volatile RemoteMediaPlayer mediaPlayer;
    /**
     * Written on the executor during launch and read by disconnect on whichever thread calls it.
     */
    volatile String sessionId;

    public CastDeviceController(Context context, CastDevice device, DlnaContentDirectory mediaServer, double volume) {
        this.device = device;
        this.mediaServer = mediaServer;
        this.volume = volume;

        lastListener = new CastListener();

        Cast.CastOptions apiOptions = Cast.CastOptions.builder(device, lastListener).setVerboseLoggingEnabled(true).build();

        final ConnectionCallbacks cbk = new ConnectionCallbacks();
        // One callbacks object handles both success and failure of the client connection.
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptions)
                .addConnectionCallbacks(cbk)
                .addOnConnectionFailedListener(cbk)
                .build();
    }

    /**
     * Holds the monitor for the whole wait, so a disconnect from another thread blocks until this
     * returns.
     */
    public final synchronized void connect() throws CastException {
        device.getDeviceId();

        // Returns at once; the outcome arrives later through ConnectionCallbacks.
        apiClient.connect();
        try {
            // Waits up to 30 seconds; a timeout, an interrupt, or an exception set on the future
            // all end in disconnect and a CastException that wraps the cause.
            connectFuture.get(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            disconnect();
            throw new CastException(ex);
        }
    }

    /**
     * Does nothing while the client is not connected, so a volume set before connect or after
     * disconnect is dropped; an IOException is only logged.
     */
    public final void setVolume(double volume) {
        if (apiClient.isConnected()) {
            try {
                Cast.CastApi.setVolume(apiClient, volume);
            } catch (IOException ex) {
                log.warn("Failed to set volume on Chromecast device", ex);
            }
        }
    }

    /**
     * The application is stopped only while the client is connected, so repeated calls skip that.
     * The client is disconnected, which also ends a connection still in progress, and the executor
     * is shut down on every call.
     */
    public final synchronized void disconnect() {
        if (apiClient.isConnected()) {
            try {
                Cast.CastApi.stopApplication(apiClient, sessionId);
                if (mediaPlayer != null) {
                    Cast.CastApi.removeMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace());
                }
            } catch (IOException ex) {
                log.warn("Error calling Cast.CastApi.removeMessageReceivedCallbacks when disconnecting Chromecast", ex);
            }

            mediaPlayer = null;
        }

        apiClient.disconnect();
        // After shutdown the executor accepts no new tasks, while tasks already queued still run.
        executor.shutdown();
    }

    /**
     * Attached to each player created during launch; it reads the player's state and logs a
     * warning when no status is available.
     */
    final RemoteMediaPlayer.OnStatusUpdatedListener statusListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {

        @Override
        public final void onStatusUpdated() {
            MediaStatus mediaStatus = mediaPlayer.getMediaStatus();
            if (mediaStatus != null) {
                int status = mediaStatus.getPlayerState();
            } else {
                log.warn("RemoteMediaPlayer MediaStatus is null in OnStatusUpdatedListener");
            }
        }
    };


}
