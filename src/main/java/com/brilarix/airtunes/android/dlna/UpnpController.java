/*
 * Controls playback on DLNA speakers through UpnpClient and keeps the set of connected speaker
 * udns. startPlayback stops the device and sets the transport URI with DIDL metadata from the
 * content directory. It sends Play only when the renderer is not already playing, then sets the
 * volume, and records the udn only after every step succeeds. A single-thread heartbeat checks
 * each connected speaker for our stream in an active transport state and drops those that fail.
 * Volume is scaled by the range stored for the speaker in SpeakerDiscovery. shutdown unbinds the
 * client and stops the heartbeat.
 */
package com.brilarix.airtunes.android.dlna;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.android.SpeakerDiscovery;
import com.brilarix.airtunes.android.SpeakerInfo;
import com.brilarix.airtunes.android.SpeakerKey;
import com.brilarix.airtunes.android.StreamType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

/**
 * Provides a simple interface for controlling upnp devices (via UpnpClient) without
 * needing to worry the way in which we use the upnpClient.
 */
public final class UpnpController {
    final Logger log = Loggers.getLogger(getClass());
    final UpnpClient upnpClient;
    private final DlnaContentDirectory mediaMetadata;

    private final ScheduledExecutorService heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("UpnpController - Heartbeat", true));

    private final SpeakerDiscovery speakerStore;

    /**
     * keyed by udn
     */
    public final Set<String> connectedSpeakers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Format used when building the stream url and metadata for a speaker.
     */
    public volatile HttpAudioServer.AudioFormat remoteDevice;

    public UpnpController(SpeakerDiscovery speakerStore, UpnpClient upnpClient, DlnaContentDirectory mediaMetadata) {
        this.speakerStore = speakerStore;
        this.upnpClient = upnpClient;
        this.mediaMetadata = mediaMetadata;
        // The first run is 1.5 s after construction. With a fixed delay, the next run starts 1.5 s
        // after the previous one ends, so slow blocking checks postpone runs rather than overlap
        // them.
        heartbeatExecutor.scheduleWithFixedDelay(heartbeatTask, 1500, 1500, TimeUnit.MILLISECONDS);
    }

    public final synchronized void disconnectAll() {
        // The concurrent set's iterator tolerates the removals made inside the loop.
        for (String udn : connectedSpeakers) {
            disconnectSpeaker(udn);
        }
    }

    public final synchronized void disconnectSpeaker(String udn) {
        removeSpeaker(udn, true);
    }

    /**
     * Stop errors are only logged, and the udn is removed either way; the heartbeat passes false
     * because the speaker no longer plays our stream.
     */
    final void removeSpeaker(String udn, boolean stopSpeaker) {
        if (stopSpeaker) {
            try {
                upnpClient.stop(udn);
            } catch (DlnaException e) {
                log.warn("Error stopping speaker " + udn, e);
            }
        }
        connectedSpeakers.remove(udn);
    }

    /**
     * Starts playback on a DLNA device. Throws an exception and does not add the speaker if
     * any step of the setup fails.
     *
     * @param udn - uuid identifying the device
     * @throws DlnaException if playback does not start on the specified device
     */
    public final synchronized void startPlayback(String udn, double volume) throws DlnaException {
        // Stop any current playback first; errors when stopping are only logged
        try {
            upnpClient.stop(udn);
        } catch (DlnaException e) {
            log.info(e.getMessage());
        }

        // Start playback on the target device
        UpnpClient upnp = upnpClient;
        // The URL is built with the udn, which the heartbeat later searches for in the renderer's
        // current URI.
        String url = mediaMetadata.buildUrl(remoteDevice, StreamType.DLNA, udn);
        DIDLContent didl = mediaMetadata.buildItemContent(remoteDevice, udn);

        String metadata;
        try {
            metadata = new DIDLParser().generate(didl);
        } catch (Exception e) {
            throw new DlnaException("Unable to generate didl content", e);
        }

        // Any failure throws from executeAndWait here, so the method aborts before the udn is
        // added.
        upnp.executeAndWait(new SetAVTransportURI(upnp.findService(udn, "AVTransport"), url, metadata) {
            public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });

        // check if we are already playing
        TransportInfo tInfo = upnpClient.getTransportInfo(udn);
        // A missing transport info counts as not playing, so Play is still sent.
        TransportState state = tInfo != null ? tInfo.getCurrentTransportState() : null;
        if (state != TransportState.PLAYING) {
            // not playing, lets kick of playback.
            upnp.executeAndWait(new Play(upnp.findService(udn, "AVTransport")) {
                public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                }
            });
        }

        // A volume failure also aborts setup; a speaker with no stored info or a zero rate only
        // logs and returns.
        setVolume(udn, volume);

        log.info("Speaker {} connected", udn);
        // Added last so only speakers whose whole setup succeeded are tracked.
        connectedSpeakers.add(udn);
    }

    public final synchronized void shutdown() {
        upnpClient.unbind();
        heartbeatExecutor.shutdown();
    }

    public final void setVolume(final String udn, double volume) throws DlnaException {
        SpeakerInfo speakerInfo = speakerStore.getSpeaker(new SpeakerKey(StreamType.DLNA, udn));
        if (speakerInfo == null || speakerInfo.rate == 0) {
            log.error("Attempt to set volume on speaker {} which is missing or doesn't have a max volume", udn);
            return;
        }

        // The span is rate minus port. For example, rate 100 and port 0 with volume 0.25 give
        // ceil(25.0) = 25, and volume 0.333 gives ceil(33.3) = 34.
        int maxVolume = speakerInfo.rate - speakerInfo.port;
        double scaledVolume = volume * maxVolume;
        // Rounding up makes any non-zero fraction send at least 1 when the span is positive.
        final int volume2set = (int) Math.ceil(scaledVolume);

        UpnpClient upnpClient = this.upnpClient;
        upnpClient.executeAndWait(new SetVolume(upnpClient.findService(udn, "RenderingControl"), volume2set) {
            @Override
            public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    public final synchronized Set<String> getConnectedSpeakers() {
        // Return a copy so the caller cannot change the connected speakers
        return new HashSet<>(connectedSpeakers);
    }

    private final Runnable heartbeatTask = new Runnable() {

        // Paused and transitioning renderers still count as connected, not only playing ones.
        final List<TransportState> activeStates =
                Arrays.asList(TransportState.PAUSED_PLAYBACK, TransportState.PLAYING, TransportState.TRANSITIONING);

        @Override
        public final void run() {
            if (connectedSpeakers.isEmpty()) {
                return;
            }

            List<String> toRemoveList = null;
            for (String udn : connectedSpeakers) {
                // Speakers are removed without a Stop, since the check found them no longer
                // playing our stream.
                if (!isSpeakerPlaying(udn)) {
                    removeSpeaker(udn, false);
                    if (toRemoveList == null) {
                        toRemoveList = new ArrayList<>();
                    }
                    toRemoveList.add(udn);
                }
            }

            if (toRemoveList != null) {
                for (String udn : toRemoveList) {
                    removeSpeaker(udn, false);
                }
            }
        }

        private boolean isSpeakerPlaying(String udn) {
            // Only a DlnaException leads to another attempt; a definite yes or no returns on the
            // first successful check.
            final int maxRetry = 3;
            for (int i = 1; i <= maxRetry; i++) {
                try {
                    UpnpClient client = upnpClient;
                    final AtomicReference<MediaInfo> mediaInfoRef = new AtomicReference<>();
                    Service<?, ?> avTransport = client.findService(udn, "AVTransport");
                    client.executeAndWait(new GetMediaInfo(avTransport) {
                        @Override
                        public final void received(ActionInvocation invocation, MediaInfo info) {
                            mediaInfoRef.set(info);
                        }

                        @Override
                        public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        }
                    });
                    // Check the current uri is ours (it contains the udn)
                    MediaInfo mediaInfo = mediaInfoRef.get();
                    // Matched case-insensitively against the udn, because the stream url is built
                    // with the udn. An empty current URI arrives as null and is not ours.
                    if (mediaInfo.getCurrentURI() != null && mediaInfo.getCurrentURI().toLowerCase().contains(udn.toLowerCase())) {
                        TransportInfo transportInfo = upnpClient.getTransportInfo(udn);
                        // Any state outside activeStates, such as STOPPED, makes the speaker count
                        // as disconnected.
                        if (activeStates.contains(transportInfo.getCurrentTransportState())) {
                            return true;
                        }
                    }
                    return false;
                } catch (DlnaException e) {
                    // Retry a few times before giving up
                    log.warn("Unexpected error when checking if speaker is connected (attempt {}). Msg: {}", i, e.getMessage());
                }
            }
            // After three failed attempts the speaker is treated as disconnected, and run removes
            // it.
            log.info("Unable to check if speaker {} is playing after {} attempts, assuming disconnected", udn, maxRetry);
            return false;
        }
    };
}
