package com.brilarix.airtunes.android;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Browses mDNS on the local address for RAOP services and reports each one as an AirPlay speaker
 * keyed by "host:port", named by the part of the service name after '@'.
 */
public enum AirPlayDiscovery implements CompletionListener {
    INSTANCE;

    private static final String RAOP_TYPE = "_raop._tcp.local.";

    private final Logger log = Loggers.getLogger(AirPlayDiscovery.class);
    /** Keys of the resolved services by service name, to report a service that leaves. */
    private final Map<String, SpeakerKey> keys = new ConcurrentHashMap<String, SpeakerKey>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory("AirPlayDiscovery", true));
    private JmDNS jmdns;
    private volatile SpeakerDiscovery.SpeakerListener listener;

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1000);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            SpeakerKey key = keys.remove(event.getName());
            SpeakerDiscovery.SpeakerListener current = listener;
            if (key != null && current != null) {
                current.onSpeakerLost(key);
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            SpeakerInfo speaker = toSpeaker(event.getInfo());
            SpeakerDiscovery.SpeakerListener current = listener;
            if (speaker != null && current != null) {
                keys.put(event.getName(), speaker.key);
                current.onSpeakerFound(speaker);
            }
        }
    };

    /**
     * TXT "et" lists the encryption types, 1 being RSA; "pw" is "true" when the speaker wants a
     * password; "sr" is the sample rate.
     */
    static SpeakerInfo toSpeaker(ServiceInfo info) {
        if (info.getInet4Addresses().length == 0) {
            return null;
        }
        String host = info.getInet4Addresses()[0].getHostAddress();
        String name = info.getName().substring(info.getName().indexOf('@') + 1);
        String et = info.getPropertyString("et");
        boolean encrypted = et != null && et.matches("(.*,)?\\s*1\\s*(,.*)?");
        boolean password = "true".equalsIgnoreCase(info.getPropertyString("pw"));
        int sampleRate = 44100;
        try {
            sampleRate = Integer.parseInt(info.getPropertyString("sr"));
        } catch (NumberFormatException e) {
            // Keep the default rate
        }
        return new SpeakerInfo(new SpeakerKey(StreamType.AIRPLAY, host + ":" + info.getPort()), name, encrypted, password, info.getPort(), sampleRate);
    }

    /**
     * Starts browsing. Opening and closing mDNS take a while, so they run on one background
     * thread, in the order they were asked for.
     */
    public void start(final SpeakerDiscovery.SpeakerListener listener) {
        this.listener = listener;
        worker.submit(new Runnable() {
            @Override
            public void run() {
                InetAddress address = NetworkUtils.getLocalAddress();
                if (jmdns == null && address != null) {
                    try {
                        jmdns = JmDNS.create(address);
                        jmdns.addServiceListener(RAOP_TYPE, serviceListener);
                    } catch (IOException e) {
                        log.error("Unable to start AirPlay discovery on {}", address, e);
                    }
                }
            }
        });
    }

    /**
     * Stops browsing; closing mDNS waits for its goodbyes.
     */
    @Override
    public void onComplete() {
        listener = null;
        keys.clear();
        worker.submit(new Runnable() {
            @Override
            public void run() {
                IOUtils.closeQuietly(jmdns);
                jmdns = null;
            }
        });
    }
}
