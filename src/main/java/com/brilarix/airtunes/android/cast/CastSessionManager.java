/*
 * Keeps one CastDeviceController for each connected Cast device id. connect looks the device up in
 * the speaker registry, builds a controller and connects it, and stores the controller only after
 * connect succeeds. disconnect and disconnectAll remove entries and tear them down. Every method
 * is synchronized on the manager, so a connect that is waiting on a device holds off all other
 * calls.
 */
package com.brilarix.airtunes.android.cast;

import android.content.Context;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.SpeakerDiscovery;
import com.brilarix.airtunes.android.SpeakerKey;
import com.brilarix.airtunes.android.StreamType;
import com.brilarix.airtunes.android.dlna.DlnaContentDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Manager for connections to chromecast devices and media playback
 */
public final class CastSessionManager {

    /**
     * Public and concurrent, so it can be read without taking the manager's lock.
     */
    public final Map<String, CastDeviceController> sessions = new ConcurrentHashMap<>();

    private final Context context;
    private final Logger log = Loggers.getLogger(getClass());
    private final SpeakerDiscovery speakerRegistry;
    private final DlnaContentDirectory mediaServer;

    public CastSessionManager(Context context, SpeakerDiscovery speakerRegistry, DlnaContentDirectory mediaServer) {
        this.context = context;
        this.speakerRegistry = speakerRegistry;
        this.mediaServer = mediaServer;
    }

    public synchronized List<String> listSpeakerIds() {
        // Returns a copy, so callers can iterate over it while sessions change.
        return new ArrayList<>(sessions.keySet());
    }

    public synchronized void disconnect(String id) {
        final CastDeviceController session = sessions.remove(id);
        if (session != null) {
            session.disconnect();
        }
    }

    public synchronized void connect(String deviceId, double volume) throws CastException {
        // The registry entry for a CAST key is cast to CastSpeaker to reach its CastDevice.
        CastSpeaker sd = (CastSpeaker) speakerRegistry.getSpeaker(new SpeakerKey(StreamType.CAST, deviceId));

        CastDeviceController session = new CastDeviceController(context, sd.device, mediaServer, volume);
        // Blocks up to 30 seconds; if it throws, nothing is stored and the controller has already
        // disconnected itself.
        session.connect();

        sessions.put(deviceId, session);
    }

    public synchronized void disconnectAll() {
        for (CastDeviceController ctrl : sessions.values()) {
            ctrl.disconnect();
        }

        sessions.clear();
    }

    public synchronized void setVolume(String deviceId, double volume) {
        final CastDeviceController session = sessions.get(deviceId);
        if (session != null) {
            session.setVolume(volume);
        }
    }
}
